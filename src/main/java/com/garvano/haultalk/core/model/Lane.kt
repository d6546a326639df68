package com.garvano.haultalk.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Lane information. Every field is optional when decoding and falls back to
 * its default.
 */
@Serializable
data class Lane(
    val valid: Boolean = false,

    val active: Boolean? = null,

    val indications: List<String> = emptyList(),

    @SerialName("valid_indication")
    val validIndication: String? = null,
)

/*
 * Holds a banner's text, optional type, modifier, degrees, driving side and components for kotlinx
 * serialization.
 */
package com.garvano.haultalk.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with keys missing.
 */
@Serializable
data class BannerContent(
    val text: String = "",
    val type: String? = null,
    val modifier: String? = null,
    val degrees: Double? = null,
    @SerialName("driving_side") val drivingSide: String? = null,
    val components: List<BannerComponent> = emptyList()
)

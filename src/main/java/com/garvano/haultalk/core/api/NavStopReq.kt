/*
 * Serializable stop request: latitude, longitude and an optional label.
 */
package com.garvano.haultalk.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing label decodes as an empty string.
 */
@Serializable
data class NavStopReq(
    val lat: Double,
    val lng: Double,
    @SerialName("label") val label: String = "",
)

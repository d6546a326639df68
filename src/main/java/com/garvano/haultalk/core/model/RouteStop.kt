/*
 * Serializable route stop; every field has a default, so any may be omitted when decoding.
 */
package com.garvano.haultalk.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RouteStop(
    val index: Int = 0,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val label: String = "",
    val distanceAlong: Double? = null,
    val mile: Double? = null
)

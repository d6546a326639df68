package com.garvano.haultalk.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A snapped input point of the route. [location] is `[lng, lat]`; kind is "stop" or
 * "destination" under the key "haultalk:kind".
 */
@Serializable
data class NavWaypoint(
    val name: String = "",
    val location: List<Double> = emptyList(),
    @SerialName("haultalk:kind") val kind: String? = null,
)

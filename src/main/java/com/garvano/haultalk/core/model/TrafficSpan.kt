/*
 * Serializable traffic span from one position to another, with optional mile bounds, an integer
 * level, and optional congestion and say text; omitted fields take the shown defaults.
 */
package com.garvano.haultalk.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TrafficSpan(
    val from: Double = 0.0,
    val to: Double = 0.0,
    val fromMile: Double? = null,
    val toMile: Double? = null,
    val level: Int = 0,
    val congestion: String? = null,
    val say: String? = null,
)

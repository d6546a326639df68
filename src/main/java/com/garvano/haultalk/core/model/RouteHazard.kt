/*
 * Models one hazard on a route as a serializable value, with a position and optional measurements,
 * labels and flags.
 */
package com.garvano.haultalk.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes; nullable fields stay null
 * when absent, while the others take fixed fallbacks.
 */
@Serializable
data class RouteHazard(
    val id: Long? = null, val kind: String = "", val lat: Double = 0.0, val lng: Double = 0.0,
    val distanceAlong: Double? = null, val mile: Double? = null, val offRoute: Double? = null,
    val name: String? = null, val road: String? = null,
    val clear: String? = null, val clearIn: Int? = null,
    val danger: Boolean = false, val check: Boolean = false, val alert: String? = null,
    val status: String? = null,
    val say: String? = null,
    val sayAhead: Map<String, String> = emptyMap(),
)

package com.garvano.driver.nav.map

/**
 * A named point on the route, shown on the map as a marker.
 *
 * @property kind free-form marker kind.
 */
data class NavWaypoint(
    val lat: Double,
    val lng: Double,
    val kind: String,
    /** A short human-readable label. */
    val name: String
)

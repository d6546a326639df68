package com.garvano.driver.nav.engine

/** A normalized position fix. */
data class Fix(
    val lat: Double,
    val lng: Double,
    val accM: Double? = 8.0,
    val speedMs: Double? = null,
    val courseDeg: Double? = null,
    val timeMs: Long,
)

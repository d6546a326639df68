package com.garvano.driver.nav.map

/** A run of the route carrying one traffic severity, in along-route metres. [level] runs 1 to 3. */
data class TrafficSpan(
    val fromM: Double,
    val toM: Double,
    val level: Int,
)

package com.garvano.driver.nav.engine

/** Everything a trip ask carries. */
data class TripRequest(
    val toLat: Double,
    val toLng: Double,
    val toLabel: String = "",
    /** Ordered stops. */
    val stops: List<StopsPlan.Stop> = emptyList(),
    /** Trip origin; null when not given. */
    val fromLat: Double? = null,
    val fromLng: Double? = null,
    val avoid: List<String> = emptyList(),
    val lang: String = "en",
    val live: Boolean = false,
)

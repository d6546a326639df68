package com.garvano.driver.nav.engine

/**
 * Immutable snapshot of everything the navigation UI renders.
 */
data class NavUi(
    val active: Boolean = false,
    val phase: String = "idle",
    val lang: String = "en",
    val banner: BannerUi? = null,
    val distToManeuverM: Double = 0.0,          // distance to the current maneuver, in meters
    val nextBanner: NextUi? = null,
    val etaMs: Long? = null,
    val leftS: Double = 0.0,
    val leftM: Double = 0.0,
    val trafficMin: Int? = null,
    val speedMph: Double? = null,
    val limitMph: Int? = null,
    val overLimit: Boolean = false,
    val alert: AlertUi? = null,
    val stops: List<StopUi> = emptyList(),
    val destination: String = "",
    val rows: List<Banners.Row> = emptyList(),
    val rerouting: Boolean = false,
    val offline: Boolean = false,
    val gpsLost: Boolean = false,
    val muted: Boolean = false,
    val stepIdx: Int = 0,
    val progressM: Double = 0.0,
    val routeVersion: Int = 0,
    val restrictionSay: String? = null,
    val error: String? = null,
)

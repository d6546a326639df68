package com.garvano.driver.nav.engine

/**
 * One maneuver banner, shaped for the UI.
 */
data class BannerUi(
    val type: String,
    val modifier: String?,
    val exit: String?,
    val shield: String?,
    val primary: String,
    val secondary: String?,
    val lanes: List<LaneUi>,
    val laneHint: String?,
    val roundaboutExit: Int?,
)

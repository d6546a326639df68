package com.garvano.driver.nav.engine

/** Preview of the maneuver after the next one (see [Banners.nextNext]). */
data class NextUi(
    val type: String,
    val modifier: String?,
    val text: String,
    /** Length of the step before it, in metres. */
    val distM: Double,
)

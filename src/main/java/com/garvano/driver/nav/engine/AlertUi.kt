package com.garvano.driver.nav.engine

/** One alert row for the overlay. */
data class AlertUi(
    /** Alert kind. */
    val kind: String,
    val red: Boolean,
    val title: String,
    val sub: String? = null,
    /** Distance to the alert in metres. */
    val distM: Double? = null,
    /** Minutes elapsed. */
    val minutes: Int? = null,
)

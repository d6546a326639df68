package com.garvano.driver.nav.engine

/** Per-stop readout for the sheet — ETA and remaining distance. */
data class StopUi(val label: String, val etaMs: Long?, val leftM: Double?, val reached: Boolean)

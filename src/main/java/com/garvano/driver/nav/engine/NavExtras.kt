package com.garvano.driver.nav.engine

/** Navigation constants: voice prompt stages and meters per mile. */
object NavExtras {
    /**
     * Stage lists run from farthest to nearest.
     */
    val STAGES_HIGHWAY = listOf("2mi", "1mi", "0.5mi", "now")
    val STAGES_CITY = listOf("0.5mi", "1000ft", "300ft", "now")
    /**
     * International mile in meters, exact.
     */
    const val MI_M = 1609.344
}

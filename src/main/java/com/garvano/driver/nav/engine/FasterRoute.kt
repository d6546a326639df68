package com.garvano.driver.nav.engine

import com.garvano.haultalk.core.nav.LatLng
import com.garvano.haultalk.core.nav.NavCore

/**
 * Mid-drive faster-alternate decision, compared duration against duration in minutes.
 */
object FasterRoute {
    /**
     * Minutes saved by adopting [newS] over [curLeftS] (both in seconds), else 0. No saving is claimed
     * when the new route is not faster or when it shares 80% or more of [curAhead].
     */
    fun minutesSaved(curLeftS: Double, newS: Double, curAhead: List<LatLng>, newLine: List<LatLng>): Int {
        // Both durations go to fasterBy in minutes; a result of zero or less means the new route
        // saves nothing.
        val saved = NavCore.fasterBy(curLeftS / 60.0, newS / 60.0)
        if (saved <= 0) return 0
        return if (NavCore.sameShare(curAhead, newLine, 0.05) < 0.8) saved else 0
    }

}

package com.garvano.driver.nav.engine

import com.garvano.haultalk.core.nav.NavCore

/**
 * Slow, smooth basemap rotation, driven by NavCore.headingStep and
 * rate-limited through NavCore.turnTo.
 */
class HeadingSmoother(
    private val tau: Double = 0.7,
    private val maxRate: Double = 90.0,
) {
    private var st: NavCore.HeadingState? = null
    private var shown: Double? = null
    private var lastMs = 0L

    fun reset() {
        st = null
        shown = null
        // Zero marks that no step has run yet.
        lastMs = 0
    }

    /** Returns the smoothed bearing to point the map at. */
    fun step(
        nowMs: Long,
        course: Double?,
        speed: Double?,
        disp: Double?,
    ): Double? {
        st = NavCore.headingStep(st, NavCore.HeadingFix(course = course, speed = speed, disp = disp))
        // The first step assumes 1 s; later gaps are clamped to 0.05–3 s before going to turnTo.
        val dtf = if (lastMs == 0L) 1.0 else ((nowMs - lastMs) / 1000.0).coerceIn(0.05, 3.0)
        lastMs = nowMs
        shown = NavCore.turnTo(shown, st?.h, dtf, tau, maxRate)
        return shown
    }
}

package com.garvano.driver.nav.engine

import com.garvano.haultalk.core.model.SpeedLimitAt

/** Pure speed-limit watcher: over-limit = speed ≥ limit+5; chime at
 *  most every [everyMs]. */
class SpeedWatch(private val everyMs: Long = 60_000L) {
    // Far in the past without overflowing nowMs - lastChime.
    private var lastChime = Long.MIN_VALUE / 2

    /** Current applicable limit: active step = last with from <= 1 + progressM. */
    fun limitAt(limits: List<SpeedLimitAt>, progressM: Double): Int? {
        // 1 m of slack: a limit starting at 100 is already active at progress 99.
        val at = limits.lastOrNull { it.from <= 1 + progressM }
        return at?.mph
    }

    data class Result(val limit: Int?, val over: Boolean, val chime: Boolean)

    fun step(nowMs: Long, speedMph: Double?, limit: Int?): Result {
        /**
         * With a limit of 55, over starts at 60.0 mph. A null speed or limit is never over.
         */
        val over = limit != null && speedMph != null && speedMph >= limit + 5
        /**
         * lastChime is not reset when the speed drops, so going over again within everyMs stays
         * silent.
         */
        var chime = over && (nowMs - lastChime) >= everyMs
        if (chime) lastChime = nowMs
        return Result(limit, over, chime)
    }
}

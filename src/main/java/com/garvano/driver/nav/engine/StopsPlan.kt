package com.garvano.driver.nav.engine

import com.garvano.haultalk.core.nav.LatLng
import com.garvano.haultalk.core.nav.NavCore

/**
 * Pure stop bookkeeping (no Android, no routing I/O), via NavCore.
 * Insertion is placed by where the stop sits along the route. Up to [MAX] stops.
 */
object StopsPlan {

    const val MAX = 5

    /** A user stop. */
    data class Stop(val lat: Double, val lng: Double, val label: String)

    /**
     * Insert [s] into [stops] only if there's room, positioning every stop along [line].
     * Returns null when already at MAX.
     */
    fun insert(stops: List<Stop>, s: Stop, line: List<LatLng>): List<Stop>? {
        /**
         * A full list is refused before any route work is done, and the caller gets null rather
         * than a trimmed list.
         */
        if (stops.size >= MAX) return null
        /**
         * The cumulative distances are built once here and shared by every locate call below, for
         * the old stops and the new one alike.
         */
        val ds = NavCore.cumOf(line)
        /**
         * Existing stops are placed again against the current line on every insert, so a stop that
         * cannot be placed goes in with a null position.
         */
        val r = NavCore.stopsInsert(
            stops.map { NavCore.NavStop(it.label, it.lat, it.lng, insertMi(line, ds, it)) },
            NavCore.NavStop(s.label, s.lat, s.lng),
            insertMi(line, ds, s),
        )
        return r.map { Stop(it.lat!!, it.lng!!, it.label) }
    }

    // Position of the stop along [line]; null for a line with fewer than two
    // points or when the stop lies more than 5 off the line.
    private fun insertMi(line: List<LatLng>, ds: DoubleArray, s: Stop): Double? {
        if (line.size < 2) return null
        val near = NavCore.locate(line, ds, s.lat, s.lng)
        if (near.off > 5.0) return null
        return near.at
    }

    /** Remove at index [k]. No re-sort — relative order preserved. */
    fun remove(stops: List<Stop>, k: Int): List<Stop> = stops.filterIndexed { i, _ -> i != k }

    /** ETA at every stop, computed by NavCore in miles and hours. */
    fun etas(
        atM: List<Double?>,
        progressM: Double,
        totalM: Double,
        secondsLeft: Double,
        nowMs: Long,
    ): List<Long> = NavCore.stopEtas(
        atM.map { it?.let { m -> m / NavExtras.MI_M } },
        progressM / NavExtras.MI_M,
        totalM / NavExtras.MI_M,
        secondsLeft / 3600.0,
        nowMs,
    ).map { it.toLong() }
}

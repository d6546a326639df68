package com.garvano.haultalk.core.nav

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure navigation core (no Android): distances along a route line, heading smoothing, incident
 * prompts and stops. Distances are miles (1609.344 m) unless a parameter says metres.
 */
object NavCore {
    private const val MI_M = 1609.344
    /** Mean Earth radius, metres. */
    private const val R_M = 6_371_008.8
    private const val R_MI = R_M / MI_M
    private const val RAD = PI / 180.0

    /** Where a point falls on a line: [at] miles along it, [off] miles away from it. */
    data class Located(val at: Double, val off: Double)

    /** One position update for [headingStep]: course and displacement bearing in degrees, speed in m/s. */
    data class HeadingFix(val course: Double?, val speed: Double?, val disp: Double?)

    /** The heading [headingStep] settled on, degrees from north. */
    data class HeadingState(val h: Double)

    data class Incident(val type: String, val crit: String?)

    /** Which prompts of one incident were already spoken. */
    data class IncSaid(val first: Boolean = false, val now: Boolean = false)

    /** FIRST is the heads-up from afar, NOW the one just before the incident. */
    enum class IncPrompt { FIRST, NOW }

    /** A stop with its position along the route, [at] in miles; null when it is not placed. */
    data class NavStop(val label: String, val lat: Double?, val lng: Double?, val at: Double? = null)

    /** Great-circle (haversine) distance in miles. */
    fun dist(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dp = (lat2 - lat1) * RAD
        val dl = (lng2 - lng1) * RAD
        val h = sin(dp / 2).let { it * it } + cos(lat1 * RAD) * cos(lat2 * RAD) * sin(dl / 2).let { it * it }
        return R_MI * 2 * atan2(sqrt(h), sqrt(1 - h))
    }

    /** Initial great-circle bearing, degrees from north in 0 ..< 360. */
    fun brg(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val p1 = lat1 * RAD
        val p2 = lat2 * RAD
        val dl = (lng2 - lng1) * RAD
        val y = sin(dl) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        return norm(atan2(y, x) / RAD)
    }

    /** Signed turn from [a] to [b] in -180 ..< 180; positive is clockwise, so angD(350, 10) is 20. */
    fun angD(a: Double, b: Double): Double = ((b - a) % 360 + 540) % 360 - 180

    private fun norm(d: Double) = (d % 360 + 360) % 360

    /** Miles from the start of [line] to each of its points. */
    fun cumOf(line: List<LatLng>): DoubleArray {
        val c = DoubleArray(line.size)
        for (i in 1 until line.size) c[i] = c[i - 1] + dist(line[i - 1].lat, line[i - 1].lng, line[i].lat, line[i].lng)
        return c
    }

    /**
     * Nearest point of [line] to (lat, lng). Each segment is projected in a flat frame around the
     * point, where a degree of longitude shrinks with cos(lat); on a tie the earlier segment wins.
     * An empty line is infinitely far off.
     */
    fun locate(line: List<LatLng>, cum: DoubleArray, lat: Double, lng: Double): Located {
        if (line.isEmpty()) return Located(0.0, Double.POSITIVE_INFINITY)
        if (line.size == 1) return Located(0.0, dist(lat, lng, line[0].lat, line[0].lng))
        val kx = cos(lat * RAD)
        var best = Double.MAX_VALUE
        var bi = 0
        var bt = 0.0
        for (i in 0 until line.size - 1) {
            val ax = (line[i].lng - lng) * kx; val ay = line[i].lat - lat
            val vx = (line[i + 1].lng - lng) * kx - ax; val vy = line[i + 1].lat - lat - ay
            val len2 = vx * vx + vy * vy
            val t = if (len2 > 0) (-(ax * vx + ay * vy) / len2).coerceIn(0.0, 1.0) else 0.0
            val cx = ax + vx * t; val cy = ay + vy * t
            val d2 = cx * cx + cy * cy
            if (d2 < best) { best = d2; bi = i; bt = t }
        }
        val a = line[bi]; val b = line[bi + 1]
        val off = dist(lat, lng, a.lat + (b.lat - a.lat) * bt, a.lng + (b.lng - a.lng) * bt)
        return Located(cum[bi] + (cum[bi + 1] - cum[bi]) * bt, off)
    }

    /** The point [mi] miles along [line], clamped to its ends; (0, 0) for an empty line. */
    fun pointAt(line: List<LatLng>, cum: DoubleArray, mi: Double): LatLng {
        if (line.isEmpty()) return LatLng(0.0, 0.0)
        if (line.size == 1 || mi <= 0) return line[0]
        if (mi >= cum[cum.size - 1]) return line[line.size - 1]
        var lo = 0
        var hi = line.size - 1
        // Holds cum[lo] <= mi < cum[hi] until hi == lo + 1.
        while (hi - lo > 1) {
            val mid = (lo + hi) ushr 1
            if (cum[mid] <= mi) lo = mid else hi = mid
        }
        val span = cum[hi] - cum[lo]
        val t = if (span > 0) (mi - cum[lo]) / span else 0.0
        return LatLng(line[lo].lat + (line[hi].lat - line[lo].lat) * t, line[lo].lng + (line[hi].lng - line[lo].lng) * t)
    }

    /** [p] moved [m] metres towards bearing [brgDeg] on the sphere. */
    fun offset(p: LatLng, m: Double, brgDeg: Double): LatLng {
        val d = m / R_M
        val th = brgDeg * RAD
        val p1 = p.lat * RAD
        val p2 = asin(sin(p1) * cos(d) + cos(p1) * sin(d) * cos(th))
        val l2 = p.lng * RAD + atan2(sin(th) * sin(d) * cos(p1), cos(d) - sin(p1) * sin(p2))
        return LatLng(p2 / RAD, (l2 / RAD + 540) % 360 - 180)
    }

    /**
     * Miles ahead to aim the route bearing at: 30 m plus 3 s of travel, at most 150 m, so a fast
     * truck looks past the small kinks of the line and a slow one still follows tight turns.
     */
    fun lookAhead(speedMs: Double?): Double = (30.0 + 3.0 * max(0.0, speedMs ?: 0.0)).coerceAtMost(150.0) / MI_M

    /**
     * Bearing from the point [atMi] along [line] to the point [aheadMi] further on; null when the
     * line has no segment or both points coincide (at its end).
     */
    fun routeBearing(line: List<LatLng>, cum: DoubleArray, atMi: Double, aheadMi: Double): Double? {
        if (line.size < 2) return null
        val a = pointAt(line, cum, atMi)
        val b = pointAt(line, cum, atMi + aheadMi)
        if (a == b) return null
        return brg(a.lat, a.lng, b.lat, b.lng)
    }

    /**
     * Share (0..1) of line [a] lying within [tolMi] of line [b], from points sampled evenly along
     * [a]: every [tolMi], but no more than about 200 samples on a long line.
     */
    fun sameShare(a: List<LatLng>, b: List<LatLng>, tolMi: Double): Double {
        if (a.isEmpty()) return 0.0
        val ca = cumOf(a); val cb = cumOf(b)
        val len = ca[ca.size - 1]
        val step = max(tolMi, len / 200)
        val n = if (step > 0) (len / step).toInt() + 1 else 1
        var near = 0
        for (k in 0 until n) {
            val p = pointAt(a, ca, k * step)
            if (locate(b, cb, p.lat, p.lng).off <= tolMi) near++
        }
        return near.toDouble() / n
    }

    /** Whole minutes a route of [newMin] saves over [curMin]; zero or less when it saves nothing. */
    fun fasterBy(curMin: Double, newMin: Double): Int = jsRound(curMin - newMin).toInt()

    /**
     * Distance text: "12 mi" from 10 mi up, "0.3 mi" from 0.1 mi up, below that feet to the
     * nearest 50 ("500 ft").
     */
    fun fmtDist(mi: Double): String = when {
        mi >= 10 -> jsNum(jsRound(mi)) + " mi"
        mi >= 0.1 -> jsToFixed1(mi) + " mi"
        else -> jsNum(jsRound(mi * 5280 / 50) * 50) + " ft"
    }

    /**
     * Picks the heading to rotate the map to. Below 1.6 m/s a course is GPS noise, so only the
     * bearing between fixes far enough apart ([HeadingFix.disp]) moves the heading; until there is
     * a heading, any course seeds it. With nothing usable the last heading stays.
     */
    fun headingStep(st: HeadingState?, fix: HeadingFix): HeadingState? {
        val moving = (fix.speed ?: 0.0) > 1.6
        val pick = (if (moving || st == null) fix.course else null) ?: fix.disp ?: return st
        return HeadingState(norm(pick))
    }

    /**
     * Turns [shown] towards [target] the short way round: an exponential approach with time
     * constant [tau] s over [dt] s, at most [maxRate] degrees per second. The first target is
     * taken at once; a null target leaves [shown] as it is.
     */
    fun turnTo(shown: Double?, target: Double?, dt: Double, tau: Double, maxRate: Double): Double? {
        if (target == null) return shown
        if (shown == null) return norm(target)
        val step = (angD(shown, target) * (1 - exp(-dt / tau))).coerceIn(-maxRate * dt, maxRate * dt)
        return norm(shown + step)
    }

    /**
     * The prompt due for [inc] [aheadMi] miles ahead, or null. FIRST within 2 mi on highways (1 mi
     * elsewhere), NOW within 0.5 mi (0.25 mi elsewhere); each is spoken once, and a FIRST never
     * follows a NOW. Passed incidents get nothing.
     */
    fun incDecide(inc: Incident, aheadMi: Double, highway: Boolean, said: IncSaid?): IncPrompt? {
        if (aheadMi < 0) return null
        val nowMi = if (highway) 0.5 else 0.25
        val firstMi = if (highway) 2.0 else 1.0
        return when {
            aheadMi <= nowMi -> if (said?.now == true) null else IncPrompt.NOW
            aheadMi <= firstMi -> if (said?.first == true || said?.now == true) null else IncPrompt.FIRST
            else -> null
        }
    }

    /**
     * [stops] with [s] placed at [atMi]: before the first stop that lies further along the route.
     * The others keep their order; an unplaced new stop goes last.
     */
    fun stopsInsert(stops: List<NavStop>, s: NavStop, atMi: Double?): List<NavStop> {
        val ns = s.copy(at = atMi)
        val i = if (atMi == null) -1 else stops.indexOfFirst { it.at != null && it.at > atMi }
        return if (i < 0) stops + ns else stops.take(i) + ns + stops.drop(i)
    }

    /**
     * Epoch ms at each stop: the [hoursLeft] to the end shared out by the stop's part of the miles
     * left. A stop without a position, or one already behind, is timed at the end or now.
     */
    fun stopEtas(atMi: List<Double?>, progMi: Double, totalMi: Double, hoursLeft: Double, nowMs: Long): List<Double> {
        val left = totalMi - progMi
        return atMi.map { a ->
            val share = if (a == null || left <= 0) 1.0 else ((a - progMi) / left).coerceIn(0.0, 1.0)
            nowMs + share * hoursLeft * 3_600_000.0
        }
    }
}

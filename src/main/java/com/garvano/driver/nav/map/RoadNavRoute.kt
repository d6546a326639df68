package com.garvano.driver.nav.map

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * A parsed route alternative, immutable once built.
 *
 * Carries its shape plus the cumulative metres from the start, so points,
 * bearings and slices along the route come from the shape alone.
 */
class RoadNavRoute(
    /** Position of the route in the response's `routes` array. */
    val index: Int,
    /** Latitudes, one per shape point. Size-matched to [lng]/[cum]. */
    val lat: DoubleArray,
    /** Longitudes. See [lat]. */
    val lng: DoubleArray,
    /** Cumulative haversine distance from the start, metres. `cum[last] == length`. */
    val cum: DoubleArray,
    val distance: Double,
    val duration: Double,
    val recommended: Boolean,
    /** Traffic in along-route metres. See [TrafficSpan]. */
    val traffic: List<TrafficSpan>,
    val hazards: List<NavHazard>,
) {
    /** Number of shape points. */
    val size: Int get() = lat.size

    /** Haversine length of the decoded shape, metres. */
    val length: Double get() = if (cum.isEmpty()) 0.0 else cum[cum.size - 1]

    /** `(minLat, minLng, maxLat, maxLng)` over the shape — for fitting the camera. */
    fun bounds(): DoubleArray {
        // Seeds sit past the opposite extremes so the first point replaces them; an empty shape
        // returns them unchanged, with min above max.
        var minLat = 90.0; var minLng = 180.0; var maxLat = -90.0; var maxLng = -180.0
        for (i in 0 until size) {
            minLat = minOf(minLat, lat[i]); maxLat = maxOf(maxLat, lat[i])
            minLng = minOf(minLng, lng[i]); maxLng = maxOf(maxLng, lng[i])
        }
        return doubleArrayOf(minLat, minLng, maxLat, maxLng)
    }

    /**
     * Segment index and the fraction along it at metre [m] — a binary search
     * over [cum].
     */
    private fun seek(m: Double): Pair<Int, Double> {
        // Before the start, or with no segment, the result clamps to the start of the first
        // segment.
        if (size < 2 || m <= 0) return 0 to 0.0
        // Past the end, the result clamps to the end of the last segment, so callers can always
        // read `i + 1`.
        if (m >= length) return (size - 2) to 1.0

        var lo = 0
        var hi = size - 1
        // Holds `cum[lo] <= m < cum[hi]` until `hi == lo + 1`.
        while (hi - lo > 1) {
            val mid = (lo + hi) ushr 1
            if (cum[mid] <= m) lo = mid else hi = mid
        }
        val span = cum[lo + 1] - cum[lo]
        // A repeated point gives a zero-length segment, and `t` falls back to 0 rather than
        // dividing by zero. With cum `[0, 100, 250]` and m 175, lo is 1 and t is 75 / 150 = 0.5.
        val t = if (span > 0) (m - cum[lo]) / span else 0.0
        return lo to t
    }

    /** `[lng, lat]` — a metre along the route, interpolated between vertices. */
    fun pointAt(m: Double): DoubleArray {
        // A shape with no points yields `(0, 0)`.
        if (size == 0) return doubleArrayOf(0.0, 0.0)
        if (size == 1) return doubleArrayOf(lng[0], lat[0])
        val (i, t) = seek(m)
        return doubleArrayOf(
            lng[i] + (lng[i + 1] - lng[i]) * t,
            lat[i] + (lat[i + 1] - lat[i]) * t,
        )
    }

    /** Bearing of travel in degrees from north at a given metre. */
    fun bearingAt(m: Double): Double {
        if (size < 2) return 0.0
        // The segment's own direction is used, so the bearing holds along a segment and jumps at
        // each vertex.
        val i = seek(m).first
        return bearing(lat[i], lng[i], lat[i + 1], lng[i + 1])
    }

    /** The shape between two metres, with the endpoints interpolated in. */
    fun slice(fromM: Double, toM: Double): List<DoubleArray> {
        // The ends are ordered and clamped to `0..length`, so swapped arguments give the same
        // slice.
        val a = max(0.0, min(fromM, toM))
        val b = min(length, max(fromM, toM))
        if (size < 2 || b - a <= 0) return emptyList()

        val out = mutableListOf<DoubleArray>()
        out += pointAt(a)
        for (i in 0 until size) {
            // The comparisons are strict, so a vertex exactly at an end isn't repeated beside the
            // interpolated endpoint.
            if (cum[i] > a && cum[i] < b) out += doubleArrayOf(lng[i], lat[i])
        }
        out += pointAt(b)
        return out
    }

    companion object {
        /** Precision of the encoded `geometry` polyline. */
        const val PRECISION = 6

        fun parse(index: Int, r: JSONObject): RoadNavRoute? {
            val (lat, lng) = Polyline.decode(r.optString("geometry", ""), PRECISION)
            // With fewer than two points there is no segment to measure, so the route is dropped.
            if (lat.size < 2) return null

            val n = lat.size
            val cum = DoubleArray(n)
            for (i in 1 until n) {
                cum[i] = cum[i - 1] + haversine(lat[i - 1], lng[i - 1], lat[i], lng[i])
            }

            val length = cum[n - 1]
            // Planner metres are scaled onto the decoded shape's length; the shape's own length
            // stands in when the planner gives no positive distance.
            val total = r.optDouble("distance", length).takeIf { it > 0 } ?: length
            // A shape of 1000 m against a planner distance of 1010 m gives a scale of about 0.990,
            // so planner metre 505 lands at shape metre 500.
            val scale = if (total > 0) length / total else 1.0

            // `haultalk:traffic` first; the legs' congestion annotations are the fallback.
            var traffic = trafficFromExtras(r.optJSONArray("haultalk:traffic"), scale)
            // The fallback rescales by its own annotation total, not by `scale`.
            if (traffic.isEmpty()) traffic = trafficFromCongestion(r.optJSONArray("legs"), length)

            // Placing a hazard needs the shape its metre points at, so a bare route is built
            // before the hazards are placed against it.
            val route = RoadNavRoute(
                index = index,
                lat = lat,
                lng = lng,
                cum = cum,
                distance = 0.0, duration = 0.0, recommended = false, // placeholder, set below
                traffic = emptyList(), hazards = emptyList(),
            )

            // A hazard that `NavHazard.place` can't place is dropped.
            val hazards = r.optJSONArray("haultalk:hazards").objects().mapNotNull { h ->
                val at = NavHazard.place(h, route) ?: return@mapNotNull null
                NavHazard(
                    id = h.optString("id", ""),
                    kind = h.optString("kind", "other"),
                    lat = at[1], lng = at[0], alongM = NavHazard.num(h, "distanceAlong"),
                    severity = NavHazard.severityOf(h.optString("alert", "")),
                    label = NavHazard.badgeOf(
                        h.optString("kind", "other"),
                        if (h.isNull("clear")) null else h.optString("clear", ""),
                        if (h.isNull("status")) null else h.optString("status", ""),
                    ),
                    name = h.optString("name", ""), mile = NavHazard.num(h, "mile"),
                )
            }

            return RoadNavRoute(
                index = index,
                lat = lat,
                lng = lng,
                cum = cum,
                distance = r.optDouble("distance", length),
                duration = r.optDouble("duration", 0.0),
                recommended = r.optBoolean("haultalk:recommended", index == 0),
                traffic = traffic,
                hazards = hazards,
            )
        }

        /** Spans from `haultalk:traffic`, scaled onto the decoded shape by [scale]. */
        fun trafficFromExtras(rows: JSONArray?, scale: Double): List<TrafficSpan> {
            val ranges = rows.objects().mapNotNull { o ->
                val level = o.optInt("level", 0)
                val from = o.optDouble("from", Double.NaN)
                val to = o.optDouble("to", Double.NaN)
                // Missing bounds, empty or reversed spans and levels below 1 are dropped; levels
                // above 3 are capped at 3.
                if (level < 1 || from.isNaN() || to.isNaN() || to <= from) return@mapNotNull null
                TrafficSpan(fromM = from * scale, toM = to * scale, level = min(level, 3))
            }
            // Ascending by start metre.
            return ranges.sortedBy { it.fromM }
        }

        /** Spans from the legs' per-segment congestion annotations, scaled to [total] metres. */
        fun trafficFromCongestion(legs: JSONArray?, total: Double): List<TrafficSpan> {
            val out = mutableListOf<TrafficSpan>()
            var cursor = 0.0
            for (leg in legs.objects()) {
                val annotation = leg.optJSONObject("annotation") ?: continue
                val distances = annotation.optJSONArray("distance") ?: continue
                val congestion = annotation.optJSONArray("congestion")
                for (i in 0 until distances.length()) {
                    val d = distances.optDouble(i, 0.0)
                    // Unknown or missing labels count as level 0, so they add no span but still
                    // advance the cursor.
                    val level = when (congestion?.optString(i, "")) {
                        "moderate" -> 1; "heavy" -> 2; "severe" -> 3; else -> 0
                    }
                    if (level > 0 && d > 0) {
                        val last = out.lastOrNull()
                        // The 0.5 m tolerance absorbs floating drift in the summed distances when
                        // deciding contiguity.
                        if (last != null && last.level == level && abs(last.toM - cursor) < 0.5) {
                            out[out.size - 1] = last.copy(toM = cursor + d) // same level, contiguous — extend it
                        } else {
                            out += TrafficSpan(fromM = cursor, toM = cursor + d, level = level)
                        }
                    }
                    cursor += d
                }
            }
            if (out.isEmpty() || cursor <= 0) return out
            // Annotations summing to 2000 m on a 1900 m shape give 0.95, so a 1000–1200 span
            // becomes 950–1140.
            val scale = total / cursor
            return out.map { TrafficSpan(it.fromM * scale, it.toM * scale, it.level) }
        }

        /** Great-circle distance in metres, by the haversine formula. */
        fun haversine(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
            // Mean Earth radius, metres.
            val r = 6_371_008.8
            val p1 = la1 * (Math.PI / 180.0)
            val p2 = la2 * (Math.PI / 180.0)
            val dp = (la2 - la1) * (Math.PI / 180.0)
            val dl = (lo2 - lo1) * (Math.PI / 180.0)
            val h = sin(dp / 2).let { it * it } + cos(p1) * cos(p2) * sin(dl / 2).let { it * it }
            return r * 2 * atan2(sqrt(h), sqrt(1 - h))
        }

        /** Bearing in degrees from north, `0 ..< 360`. */
        fun bearing(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
            val p1 = la1 * (Math.PI / 180.0)
            val p2 = la2 * (Math.PI / 180.0)
            val dl = (lo2 - lo1) * (Math.PI / 180.0)
            val y = sin(dl) * cos(p2)
            val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
            // `atan2` returns −180..180; adding 360 and taking the remainder maps −90 to 270.
            return (Math.toDegrees(atan2(y, x)) + 360) % 360
        }
    }
}

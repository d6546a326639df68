package com.garvano.driver.nav.map

import java.util.Locale
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * GeoJSON payloads built from the already parsed navigation data.
 * No network: a chosen/alternate route geometry is already in memory.
 */
object MapGeo {
    val EMPTY = """{"type":"FeatureCollection","features":[]}"""

    /**
     * GeoJSON positions are [longitude, latitude], so p must hold lng at 0 and lat at 1.
     */
    private fun lngLat(p: DoubleArray) = "[${num(p[0])},${num(p[1])}]"
    private fun str(v: String) = JSONObject.quote(v)
    /**
     * Locale.US keeps the decimal point a dot in any locale. Six decimals, then trailing zeros are
     * trimmed: 13.4 becomes "13.4" and 5.0 becomes "5".
     */
    private fun num(x: Double): String = "%.6f".format(Locale.US, x).trimEnd('0').trimEnd('.')

    private fun line(pts: List<DoubleArray>, props: String = "{}"): String =
        """{"type":"Feature","properties":$props,"geometry":{"type":"LineString","coordinates":[${pts.joinToString(",") { lngLat(it) }}]}}"""

    private fun fc(features: List<String>) = """{"type":"FeatureCollection","features":[${features.joinToString(",")}]}"""

    /**
     * Pairs lat and lng by index, so both arrays must be at least as long as lat.
     */
    private fun coords(r: RoadNavRoute): List<DoubleArray> = (r.lat.indices).map { doubleArrayOf(r.lng[it], r.lat[it]) }

    /** Alternates + the chosen route. Culls alternates that retrace the chosen. */
    fun routes(resp: RoadNavResponse?, chosen: Int): String {
        if (resp == null) return EMPTY
        val all = resp.routes
        // If the chosen index is missing, the alternates are dropped too.
        val main = all.firstOrNull { it.index == chosen } ?: return EMPTY
        val feats = mutableListOf<String>()
        for (r in all) {
            if (r.index == chosen) continue
            if (!distinctFrom(r, main)) continue
            feats += line(coords(r), """{"alt":true,"i":${r.index}}""")
        }
        feats += line(coords(main), """{"alt":false,"i":${main.index}}""")
        return fc(feats)
    }

    fun distinctFrom(a: RoadNavRoute, b: RoadNavRoute): Boolean {
        // Routes shorter than 200 m, or a b with under two points, never count as distinct, so
        // they are culled.
        if (a.length < 200 || b.size < 2) return false
        // Samples about 80 points along a, at least 25 m apart. For 4000 m the step is 50 m,
        // giving 81 samples.
        val step = (a.length / 80).coerceAtLeast(25.0)
        var far = 0
        var n = 0
        var d = 0.0
        while (d <= a.length) {
            val p = a.pointAt(d); n++
            if (nearestM(b, p[1], p[0]) > 60) far++
            d += step
        }
        // Distinct when at least 15% of the samples lie more than 60 m from b. For 81 samples that
        // is 13 or more.
        return far >= n * 0.15
    }

    private fun nearestM(r: RoadNavRoute, lat: Double, lng: Double): Double {
        // Flat local projection to metres around the query point. A degree of longitude shrinks
        // with cos(lat).
        val kx = 111_320.0 * cos(Math.toRadians(lat))
        val ky = 110_540.0
        var best = Double.MAX_VALUE
        for (i in 0 until r.size - 1) {
            val ax = (r.lng[i] - lng) * kx; val ay = (r.lat[i] - lat) * ky
            val bx = (r.lng[i + 1] - lng) * kx; val by = (r.lat[i + 1] - lat) * ky
            val vx = bx - ax; val vy = by - ay
            val len2 = vx * vx + vy * vy
            // Clamps the foot of the perpendicular to the segment. A zero-length segment falls
            // back to its first endpoint.
            val tt = if (len2 > 0) (-(ax * vx + ay * vy) / len2).coerceIn(0.0, 1.0) else 0.0
            val cx = ax + vx * tt; val cy = ay + vy * tt
            best = minOf(best, cx * cx + cy * cy)
        }
        return sqrt(best)
    }

    /** Per-span traffic lines from [fromM] to the route end (segment-ahead). */
    fun traffic(r: RoadNavRoute?, fromM: Double = 0.0): String {
        if (r == null) return EMPTY
        // Spans ending at or before fromM are dropped. A span that straddles fromM is clipped to
        // start there.
        val feats = r.traffic.filter { it.toM > fromM }.mapNotNull { t ->
            val pts = r.slice(max(t.fromM, fromM), t.toM)
            // A GeoJSON LineString needs at least two positions.
            if (pts.size < 2) null else line(pts, """{"level":${t.level}}""")
        }
        return fc(feats)
    }

    /** The already-driven part of the chosen route up to [m]. */
    fun traveled(r: RoadNavRoute?, m: Double): String {
        if (r == null || m <= 1.0) return EMPTY
        val pts = r.slice(0.0, m)
        if (pts.size < 2) return EMPTY
        return fc(listOf(line(pts)))
    }

    private fun rank(s: String?) = when (s) { "crit" -> 2; "warn" -> 1; else -> 0 }

    /**
     * Merge only *near-identical* hazards: same styleKind within 200 m along-route. The key includes
     * the KIND so a camera is never folded into a police icon behind it. Keep the most-severe of each
     * cluster. Hazards without [alongM] are kept as-is.
     */
    fun dedupe(list: List<NavHazard>): List<NavHazard> {
        val keyed = list.filter { it.alongM != null }.sortedBy { it.alongM }
        val kept = mutableListOf<NavHazard>()
        for (h in keyed) {
            // Merges only with the latest kept hazard of the same kind. A replacement moves that
            // anchor forward, so a cluster can stretch past 200 m overall.
            val idx = kept.indexOfLast { it.styleKind == h.styleKind && kotlin.math.abs(it.alongM!! - h.alongM!!) <= 200.0 }
            // On equal severity the earlier hazard stays.
            if (idx < 0) kept += h else if (rank(h.severity) > rank(kept[idx].severity)) kept[idx] = h
        }
        return kept + list.filter { it.alongM == null }
    }

    /** Hazards as points; only near-duplicates merged. */
    fun hazards(list: List<NavHazard>) = fc(dedupe(list).map {
        val badge = it.label?.takeIf(String::isNotBlank)?.let { b -> ",\"badge\":${str(b)}" }.orEmpty()
        point(it.lng, it.lat, """{"kind":${str(it.styleKind)},"sev":${str(it.styleSev)}$badge}""")
    })

    /** Incident glyphs along the route. */
    fun incidents(list: List<NavIncident>) = fc(list.map { point(it.lng, it.lat, """{"kind":${str(it.styleKind)},"sev":${str(it.styleSev)}}""") })

    private fun point(lng: Double, lat: Double, props: String) =
        """{"type":"Feature","properties":$props,"geometry":{"type":"Point","coordinates":[${num(lng)},${num(lat)}]}}"""

    /** The waypoints after the origin, each with a role and a running number. */
    fun stopsList(resp: RoadNavResponse?): List<Pair<DoubleArray, JSONObject>> {
        if (resp == null) return emptyList()
        val wl = resp.waypoints
        return (1 until wl.size).map { i ->
            val kind = when {
                // The last waypoint is always a destination, whatever its kind.
                wl[i].kind == "destination" || i == wl.size - 1 -> "destination"
                else -> "stop"
            }
            doubleArrayOf(wl[i].lng, wl[i].lat) to JSONObject().put("kind", kind).put("n", i)
        }
    }

    fun stops(resp: RoadNavResponse?) = fc(stopsList(resp).map { (p, m) -> point(p[0], p[1], """{"kind":${str(m.getString("kind"))},"n":${m.getInt("n")}}""") })
}

/*
 * Turns hazards and incidents near or ahead of the driver's progress into map markers, chooses
 * which of them stay visible on screen, and writes them out as GeoJSON FeatureCollection strings,
 * one per source layer. The usual order is markers, then declutterMarkers with a screen
 * projection, then slot, which takes the kept keys and the moved positions. golden builds one JSON
 * snapshot from a route response: a route summary, the raw marker layers, stops, the puck and demo
 * POIs. The remaining functions are geometry helpers: a haversine distance, a flat-earth offset,
 * nearest-point-on-route and square tiling.
 */
package com.garvano.driver.nav.map

import java.util.Locale
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object NavSlots {
    /**
     * Meters per international mile, the mean Earth radius in meters, and the factor that turns
     * degrees into radians.
     */
    private const val MI = 1609.344
    private const val R = 6_371_008.8
    private const val RAD = Math.PI / 180.0

    /**
     * Keeps items whose value is at least progressM - 50, so items up to 50 m behind still show;
     * items with a null value are always kept. With progress 1000, 960 is kept and 940 is dropped.
     */
    fun <T> hazardsAhead(
        list: List<T>,
        progressM: Double,
        along: (T) -> Double?,
    ): List<T> = list.filter { (along(it) ?: return@filter true) >= progressM - 50 }

    fun markers(
        route: RoadNavRoute?, hazards: List<NavHazard>,
        incidents: List<NavIncident>, progressM: Double,
    ): List<Marker> = buildList {
        // Keys come from the index within the filtered list, so a key can point to a different
        // hazard once earlier ones fall behind. A blank label becomes no badge, and the position
        // falls back from alongM to a projection onto the route, then to 0 when there is no route.
        hazardsAhead(hazards, progressM) { it.aheadM }.forEachIndexed { i, h ->
            add(Marker("h$i", "ht-hazards", h.styleKind, h.styleSev, h.label?.takeIf { it.isNotBlank() },
                h.lng, h.lat, h.alongM ?: route?.let { nearestAlong(it, h.lng, h.lat) } ?: 0.0, mile = h.mile))
        }
        // Incident markers never carry a badge.
        hazardsAhead(incidents, progressM) { it.aheadM }.forEachIndexed { i, n ->
            add(Marker("i$i", "ht-incidents", n.styleKind, n.styleSev, null, n.lng, n.lat,
                n.alongM ?: route?.let { nearestAlong(it, n.lng, n.lat) } ?: 0.0, mile = n.mile))
        }
    }

    /** Distance along [r] of the route point closest to (lng, lat), using a local flat projection. */
    fun nearestAlong(r: RoadNavRoute, lng: Double, lat: Double): Double {
        // kx and ky are meters per degree of longitude at this latitude and meters per degree of
        // latitude. The query point becomes the origin of a local plane in meters.
        val kx = 111_320.0 * cos(lat * RAD)
        val ky = 110_540.0
        var best = Double.MAX_VALUE
        var along = 0.0
        // With fewer than two route points the loop never runs and the result is 0.
        for (i in 0 until r.size - 1) {
            val ax = (r.lng[i] - lng) * kx
            val ay = (r.lat[i] - lat) * ky
            val bx = (r.lng[i + 1] - lng) * kx
            val by = (r.lat[i + 1] - lat) * ky
            val dx = bx - ax
            val dy = by - ay
            val seg = dx * dx + dy * dy
            // t is where the origin projects onto the segment, clamped to the segment's two ends;
            // a zero-length segment uses its start point.
            val t = if (seg > 0) (-(ax * dx + ay * dy) / seg).coerceIn(0.0, 1.0) else 0.0
            val px = ax + dx * t
            val py = ay + dy * t
            val d = px * px + py * py
            // Squared distances are compared, which gives the same order without sqrt. The along
            // value interpolates the cumulative distance r.cum by t.
            if (d < best) { best = d; along = r.cum[i] + (r.cum[i + 1] - r.cum[i]) * t }
        }
        return along
    }

    /**
     * Picks which markers stay visible in screen space. Markers are placed by severity and then by
     * distance along the route; red markers may slide back along the route to get clear of stop pins.
     */
    fun declutterMarkers(
        markers: List<Marker>, stops: List<DoubleArray>, puck: DoubleArray?,
        project: (DoubleArray) -> DoubleArray, w: Double, h: Double, minGap: Double, pinLift: Double,
        along: ((Double) -> DoubleArray)? = null, pinGap: Double = minGap,
    ): Declutter {
        // Pins are lifted pinLift pixels up, with screen y decreasing. Pins and the puck block
        // non-red markers; pins alone trigger the red slide.
        val pins = stops.map { val p = project(it); doubleArrayOf(p[0], p[1] - pinLift) }
        val obstacles = ArrayList(pins)
        if (puck != null) obstacles.add(project(puck))
        // The off-screen tolerance grows with minGap: a minGap of 34 gives an 80 px margin.
        val margin = minGap / 34.0 * 80.0

        fun onScreen(p: DoubleArray): Boolean =
            p[0] >= -margin && p[0] <= w + margin && p[1] >= -margin && p[1] <= h + margin

        fun near(a: DoubleArray, b: DoubleArray): Boolean = hypot(a[0] - b[0], a[1] - b[1]) < minGap

        fun nearPin(a: DoubleArray, b: DoubleArray): Boolean = hypot(a[0] - b[0], a[1] - b[1]) < pinGap

        val placed = ArrayList<Pair<DoubleArray, Marker>>()
        val moved = HashMap<String, DoubleArray>()
        // Red markers are placed first, then amber, then the rest, and within each band the
        // nearest along the route goes first. Earlier markers win conflicts.
        for (m in markers.sortedWith(compareBy<Marker>({ it.rank }, { it.alongM }))) {
            val projected = project(doubleArrayOf(m.lng, m.lat))
            var at = projected
            // Off-screen markers are always kept, and they still count as placed neighbours for
            // later markers.
            if (!onScreen(projected)) {
                placed.add(at to m)
                continue
            }
            if (m.sev == "red") {
                // A red marker is dropped only when an earlier red of the same kind lies within
                // minGap. Other severities and obstacles never hide it.
                if (placed.any { (p, other) -> other.sev == "red" && other.kind == m.kind && near(projected, p) }) {
                    continue
                }
                if (along != null && pins.any { nearPin(projected, it) }) {
                    // Step back along the route until the marker clears every stop pin or reaches the start.
                    var a = m.alongM
                    var tries = 0
                    while (tries < 100_000) {
                        // Each try steps 40 m back and stops at 0. Once a=0 the loop exits even if
                        // a pin is still near.
                        a = max(0.0, a - 40)
                        val c = along(a)
                        val p = project(c)
                        if (pins.any { nearPin(p, it) } && a != 0.0) {
                            tries++
                            continue
                        }
                        // moved keeps the geographic coordinate for output, while at keeps the
                        // screen point used in later proximity checks.
                        moved[m.key] = c
                        at = p
                        break
                    }
                }
                placed.add(at to m)
            } else {
                // A non-red marker is hidden by any earlier placed marker, red ones included, or
                // by any pin or the puck.
                if (placed.any { near(projected, it.first) }) continue
                if (obstacles.any { near(projected, it) }) continue
                placed.add(at to m)
            }
        }
        val kept = placed.map { it.second.key }.toHashSet()
        // Keys come back in input order, not placement order.
        return Declutter(markers.map { it.key }.filter { it in kept }, moved)
    }

    /**
     * Six decimals with trailing zeros removed: 12.5 becomes "12.5" and 3.0 becomes "3".
     */
    private fun num(x: Double): String =
        String.format(Locale.US, "%.6f", x).trimEnd('0').trimEnd('.')

    /**
     * The feature string is concatenated by hand, so coordinates keep the compact num format.
     */
    private fun point(lng: Double, lat: Double, props: JSONObject) =
        """{"type":"Feature","properties":$props,"geometry":""" +
            """{"type":"Point","coordinates":[${num(lng)},${num(lat)}]}}"""

    private fun fc(f: List<String>): String =
        """{"type":"FeatureCollection","features":[${f.joinToString(",")}]}"""

    fun slot(
        source: String, markers: List<Marker>, keep: Collection<String>?,
        moved: Map<String, DoubleArray> = emptyMap(),
    ): String {
        // A null keep list means no key filter, so only the source filter applies.
        val partOf = keep?.toHashSet()
        return fc(
            markers.filter { it.source == source && (partOf == null || it.key in partOf) }
                .map { m ->
                    val at = moved[m.key] ?: doubleArrayOf(m.lng, m.lat)
                    point(at[0], at[1], markerProps(m))
                },
        )
    }

    /**
     * badge and mile are left out when they are null rather than written as null.
     */
    fun markerProps(m: Marker): JSONObject = JSONObject().apply {
        if (m.badge != null) put("badge", m.badge)
        put("kind", m.kind)
        if (m.mile != null) put("mile", m.mile)
        put("sev", m.sev)
    }

    /**
     * Rounds to seven decimals: 12.34567891 becomes 12.3456789.
     */
    fun r7(v: Double): Double = Math.round(v * 1e7) / 1e7

    private fun gPoint(c: DoubleArray, props: JSONObject) = JSONObject()
        .put("type", "Feature")
        .put("geometry", JSONObject().put("type", "Point")
            .put("coordinates", JSONArray().put(r7(c[0])).put(r7(c[1]))))
        .put("properties", props)

    private fun gCollection(a: List<JSONObject>) =
        JSONObject().put("type", "FeatureCollection").put("features", JSONArray(a))

    fun golden(resp: RoadNavResponse, atMi: Double, pois: String?): JSONObject {
        // Only the first route is used, and markers are not decluttered here, so their positions
        // are raw.
        val r = resp.routes[0]
        val at = atMi * MI
        val ms = markers(r, r.hazards, resp.incidents, at)
        val out = JSONObject()
        // lengthM is rounded to one decimal, and alternatives counts the routes after the first.
        out.put("route", JSONObject().put("points", r.size)
            .put("lengthM", Math.round(10 * r.length) / 10.0)
            .put("first", JSONArray().put(r7(r.lng[0])).put(r7(r.lat[0])))
            .put("last", JSONArray().put(r7(r.lng[r.size - 1]))
                .put(r7(r.lat[r.size - 1])))
            .put("alternatives", resp.routes.size - 1))
        listOf("ht-hazards", "ht-incidents").forEach { src ->
            out.put(src, gCollection(ms.filter { it.source == src }
                .map { gPoint(doubleArrayOf(it.lng, it.lat), markerProps(it)) }))
        }
        out.put("ht-stops", gCollection(MapGeo.stopsList(resp).map { (c, p) -> gPoint(c, p) }))
        val p = r.pointAt(at)
        // The puck's properties are taken by parsing puck()'s own output, so the snapshot matches
        // what the map layer receives.
        val puck = JSONObject(NavSlots.puck(p[0], p[1], r.bearingAt(at), true))
            .getJSONArray("features").getJSONObject(0).getJSONObject("properties")
        out.put("ht-puck", gCollection(listOf(gPoint(p, puck))))
        // A null pois leaves the layer empty; "fit" also adds the distant POIs.
        val demo = if (pois == null) JSONArray() else demoPois(r, atMi, fit = pois == "fit")
        val demoSnap = ArrayList<JSONObject>()
        for (i in 0 until demo.length()) {
            val f = demo.getJSONObject(i)
            val c = f.getJSONObject("geometry").getJSONArray("coordinates")
            val props = f.getJSONObject("properties")
            // Copy properties in sorted key order so the snapshot is stable.
            val canon = JSONObject()
            props.keys().asSequence().sorted().forEach { canon.put(it, props.get(it)) }
            demoSnap.add(gPoint(doubleArrayOf(c.getDouble(0), c.getDouble(1)), canon))
        }
        out.put("ht-poi-demo", gCollection(demoSnap))
        return out
    }

    /**
     * The bearing is normalized into 0..360 before rounding, so -90 becomes 270.
     */
    fun puck(
        lng: Double,
        lat: Double,
        bearing: Double,
        moving: Boolean,
        ghost: Boolean = true,
        mode: String = "arrow",
    ): String = fc(
        listOf(
            point(
                lng,
                lat,
                JSONObject()
                    .put("bearing", Math.round((bearing % 360 + 360) % 360).toInt())
                    .put("ghost", ghost)
                    .put("mode", mode)
                    .put("moving", moving),
            ),
        ),
    )

    /** Great-circle distance in meters. */
    fun hav(a: DoubleArray, b: DoubleArray): Double {
        // Haversine on [lng, lat] in degrees.
        val dLat = (b[1] - a[1]) * RAD
        val dLng = (b[0] - a[0]) * RAD
        return asin(
            sqrt(sin(dLat / 2).pow(2.0) + cos(a[1] * RAD) * cos(b[1] * RAD) * sin(dLng / 2).pow(2.0)),
        ) * (2 * R)
    }

    /** Drops POIs that would sit closer than [minPx] screen pixels to any point in [keep] at [zoom]. */
    fun declutterPois(pois: JSONArray, keep: List<DoubleArray>, zoom: Double, minPx: Double = 44.0): JSONArray {
        val out = JSONArray()
        for (i in 0 until pois.length()) {
            // Entries without an object or coordinates are skipped silently.
            val f = pois.optJSONObject(i) ?: continue
            val coords = f.optJSONObject("geometry")?.optJSONArray("coordinates") ?: continue
            val c = doubleArrayOf(coords.optDouble(0), coords.optDouble(1))
            // Meters per screen pixel at this latitude; the value halves with each zoom level.
            val metersPerPx = cos(c[1] * RAD) * 78271.517 / 2.0.pow(zoom)
            if (keep.any { hav(c, it) / metersPerPx < minPx }) continue
            out.put(f)
        }
        return out
    }

    /** Offsets [c] by [m] meters towards bearing [brg]. */
    fun offM(c: DoubleArray, brg: Double, m: Double): DoubleArray {
        // Flat-earth step where bearing 0 is north and 90 is east. Moving 111.32 m north adds
        // 0.001 to latitude.
        val b = brg * RAD
        return doubleArrayOf(c[0] + sin(b) * m / (cos(c[1] * RAD) * 111_320), c[1] + cos(b) * m / 111_320)
    }

    fun demoPois(r: RoadNavRoute, atMi: Double, fit: Boolean): JSONArray {
        val out = JSONArray()

        // side 1 places the POI to the right of the route heading, -1 to the left, offset meters
        // away from the route point at that mile.
        fun add(mi: Double, side: Int, offset: Double, props: JSONObject) {
            val at = mi * MI
            val c = offM(r.pointAt(at), side * 90 + r.bearingAt(at), offset)
            out.put(JSONObject().put("type", "Feature").put("properties", props)
                .put("geometry", JSONObject().put("type", "Point")
                    .put("coordinates", JSONArray().put(c[0]).put(c[1]))))
        }

        // pill and lk are set only when there is a label.
        fun props(icon: String, label: String?, pill: String?, lk: String?, rank: Int): JSONObject {
            val p = JSONObject().put("icon", icon).put("rank", rank)
            if (label != null) p.put("label", label).put("pill", pill).put("lk", lk)
            return p
        }

        // Three fixed POIs at 0.35, 0.8 and 1.3 miles past atMi.
        add(atMi + 0.35, 1, 70.0, props("truckstop", "\$3.59", "white", "price", 1))
        add(0.8 + atMi, -1, 90.0, props("fuel-cheap", "\$3.41", "amber", "price", 2))
        add(1.3 + atMi, 1, 80.0, props("parking-few", "Few", "white", "badge", 3))
        if (fit) {
            // These sit at absolute route miles, whatever atMi is.
            for (mi in listOf(8.0, 18.2, 24.0)) {
                add(mi, 1, 120.0, props(if (mi == 18.2) "scale-open" else "truckstop", null, null, null, 5))
            }
        }
        return out
    }

    /** Covers the rectangle with evenly spaced squares along its longer side; each entry is (cx, cy, side). */
    fun guardSquares(x: Double, y: Double, w: Double, h: Double): List<DoubleArray> {
        if (w <= 0.0 || h <= 0.0) return emptyList()
        val side = min(w, h)
        val longer = max(w, h)
        // The epsilon stops an exact multiple from gaining an extra square. For w=250 and h=100,
        // n=3 and step=75, so centers fall at x+50, x+125 and x+200.
        val n = ceil(longer / side - 1e-9).toInt().coerceAtLeast(1)
        val step = if (n > 1) (longer - side) / (n - 1) else 0.0
        return (0 until n).map { i ->
            val c = side / 2 + i * step
            if (w >= h) doubleArrayOf(x + c, y + h / 2, side) else doubleArrayOf(x + w / 2, y + c, side)
        }
    }

    /**
     * The array's own JSON text becomes the feature list unchanged.
     */
    fun features(a: JSONArray): String = """{"type":"FeatureCollection","features":$a}"""

    /**
     * keys follows the input marker order; moved maps a key to its slid [lng, lat].
     */
    class Declutter(val keys: List<String>, val moved: Map<String, DoubleArray>)

    data class Marker(
        val key: String,
        val source: String,
        val kind: String,
        val sev: String,
        val badge: String?,
        val lng: Double,
        val lat: Double,
        val alongM: Double,
        val mile: Double? = null,
    ) {
        /**
         * red is 0, amber is 1, and any other severity is 2; lower ranks are placed first.
         */
        val rank: Int
            get() = when (sev) {
                "red" -> 0
                "amber" -> 1
                else -> 2
            }
    }
}

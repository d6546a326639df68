// Stands in for the company's server: its road/nav route planner. There is no road network here,
// so each leg runs from its start to its end along a simple path with one turn, timed at a set
// truck speed (slowed by the traffic setting's jams when the request asks for live traffic).
package standin.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.UUID
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

internal class Pt(val lat: Double, val lng: Double, val label: String = "")

internal class NavAsk(
    val points: List<Pt>, // origin, stops, destination
    val live: Boolean, val lang: String, val alts: Boolean, val avo: List<String>,
)

internal class RoadPlanner(private val setting: (String) -> JsonElement?) {
    private class Seg(val a: Pt, val b: Pt, val m: Double, val sec: Double, val level: Int)
    private class Step(val type: String, val modifier: String?, val at: Pt, val before: Double, val after: Double, val segs: List<Seg>)
    private class Leg(val steps: List<Step>, val toward: String) {
        val segs get() = steps.flatMap { it.segs }
    }

    private fun num(key: String, def: Double) = (setting(key) as? JsonPrimitive)?.doubleOrNull ?: def
    private fun list(key: String) = setting(key) as? JsonArray ?: JsonArray(emptyList())
    private val truckKmh get() = num("truckKmh", 88.0)
    private val traffic get() = setting("traffic") as? JsonObject
    private val freeKmh get() = (traffic?.get("kmh") as? JsonPrimitive)?.doubleOrNull ?: truckKmh

    fun answer(ask: NavAsk, incidents: List<JsonObject>): JsonObject {
        // Two shapes per request (north-south first, or east-west first); the quicker one leads.
        val plans = (0..1).map { plan(ask.points, it, ask.live) }
            .sortedWith(compareBy({ p -> p.sumOf { l -> l.segs.sumOf { it.sec } } }, { p -> p.sumOf { l -> l.segs.sumOf { it.m } } }))
        val routes = plans.map { routeJson(it, ask) }.distinctBy { it["geometry"] }
            .let { if (ask.alts) it else it.take(1) }
            .mapIndexed { i, r -> JsonObject(r + mapOf("haultalk:option" to JsonPrimitive(i + 1), "haultalk:recommended" to JsonPrimitive(i == 0))) }
        val first = plans[0].flatMap { it.segs }
        return buildJsonObject {
            put("code", "Ok")
            put("uuid", UUID.randomUUID().toString())
            put("routes", JsonArray(routes))
            putJsonArray("waypoints") {
                ask.points.forEachIndexed { i, p ->
                    add(buildJsonObject {
                        putJsonArray("location") { add(p.lng); add(p.lat) }
                        put("name", p.label)
                        put("haultalk:kind", when (i) { 0 -> "origin"; ask.points.size - 1 -> "destination"; else -> "stop" })
                    })
                }
            }
            putJsonObject("haultalk:meta") {
                put("version", 1); put("lang", ask.lang); put("rtl", ask.lang in setOf("ar", "he", "fa", "ur"))
                put("units", "imperial"); put("live", ask.live)
                put("refreshSec", num("refreshSec", 900.0).toInt())
                putJsonArray("avo") { ask.avo.forEach { add(it) } }
            }
            put("haultalk:incidents", JsonArray(near(first, incidents).map { (o, at, _) -> o + at }.map(::JsonObject)))
        }
    }

    private fun plan(points: List<Pt>, variant: Int, live: Boolean): List<Leg> = points.zipWithNext().mapIndexed { k, (a, b) ->
        val turns = listOf(a) + corners(a, b, variant) + b
        val steps = ArrayList<Step>()
        for (j in 0 until turns.size - 1) {
            val before = if (j == 0) 0.0 else brg(turns[j - 1], turns[j])
            val after = brg(turns[j], turns[j + 1])
            steps += Step(if (j == 0) "depart" else "turn", if (j == 0) null else modifier(after - before),
                turns[j], before, after, segs(turns[j], turns[j + 1], live))
        }
        steps += Step("arrive", null, b, steps.last().after, 0.0, emptyList())
        Leg(steps, b.label.ifEmpty { if (k == points.size - 2) "your destination" else "stop ${k + 1}" })
    }

    private fun corners(a: Pt, b: Pt, variant: Int): List<Pt> {
        val k = cos(rad((a.lat + b.lat) / 2))
        val ns = abs(b.lat - a.lat) * M; val ew = abs(b.lng - a.lng) * M * k
        if (max(ns, ew) < 1) return emptyList()
        if (min(ns, ew) >= 0.05 * max(ns, ew)) return listOf(if (variant == 0) Pt(b.lat, a.lng) else Pt(a.lat, b.lng))
        // Nearly in line: bend once half-way, to one side or the other.
        val side = if (variant == 0) 0.15 else -0.15
        val dy = b.lat - a.lat; val dx = (b.lng - a.lng) * k
        return listOf(Pt((a.lat + b.lat) / 2 + dx * side, (a.lng + b.lng) / 2 - dy * side / k))
    }

    private fun segs(a: Pt, b: Pt, live: Boolean): List<Seg> {
        val n = max(1, ceil(dist(a, b) / 250.0).toInt())
        return (0 until n).map { i ->
            val p = lerp(a, b, i / n.toDouble()); val q = lerp(a, b, (i + 1) / n.toDouble())
            val m = dist(p, q); val mid = lerp(p, q, 0.5)
            val jam = if (!live) null else (traffic?.get("jams") as? JsonArray)?.map { it.jsonObject }
                ?.firstOrNull { j -> pt(j)?.let { dist(mid, it) <= (j.num("radiusM") ?: 1000.0) } == true }
            val kmh = if (live) jam?.num("kmh") ?: freeKmh else truckKmh
            val ratio = kmh / freeKmh
            Seg(p, q, m, m / (kmh / 3.6), if (jam == null) 0 else if (ratio < 0.25) 3 else if (ratio < 0.5) 2 else 1)
        }
    }

    private fun routeJson(legs: List<Leg>, ask: NavAsk): JsonObject {
        val all = legs.flatMap { it.segs }
        val line = listOf(ask.points[0]) + all.map { it.b }
        val cum = all.runningFold(0.0) { s, g -> s + g.m }
        val distance = cum.last(); val duration = all.sumOf { it.sec }
        val hazards = near(all, list("hazards").map { it.jsonObject }).map { (o, at, off) -> JsonObject(o + at + hazardWords(o, off)) }
        return buildJsonObject {
            put("geometry", poly6(line)); put("distance", r1(distance)); put("duration", r1(duration))
            put("weight", r1(duration)); put("weight_name", "duration")
            put("legs", JsonArray(legs.map(::legJson)))
            put("haultalk:router", "standin"); put("haultalk:truckSafe", hazards.none { it.str("alert") == "red" })
            put("haultalk:miles", r1(distance / MI)); put("haultalk:hours", (duration / 36.0).roundToLong() / 100.0)
            if (ask.live) put("haultalk:trafficMin", ((duration - distance / (freeKmh / 3.6)) / 60).roundToInt())
            put("haultalk:hazards", JsonArray(hazards))
            putJsonArray("haultalk:traffic") {
                var i = 0
                while (i < all.size) {
                    var j = i
                    while (j + 1 < all.size && all[j + 1].level == all[i].level) j++
                    if (all[i].level > 0) add(buildJsonObject {
                        put("from", r1(cum[i])); put("to", r1(cum[j + 1]))
                        put("fromMile", r1(cum[i] / MI)); put("toMile", r1(cum[j + 1] / MI))
                        put("level", all[i].level); put("congestion", CONGESTION[all[i].level])
                    })
                    i = j + 1
                }
            }
            (setting("speedLimitMph") as? JsonPrimitive)?.intOrNull?.let { mph ->
                putJsonArray("haultalk:speedLimits") { add(buildJsonObject { put("from", 0.0); put("mile", 0.0); put("mph", mph) }) }
            }
            putJsonArray("haultalk:stops") {
                var at = 0.0
                legs.dropLast(1).forEachIndexed { k, leg ->
                    at += leg.segs.sumOf { it.m }
                    val p = ask.points[k + 1]
                    add(buildJsonObject {
                        put("index", k); put("lat", p.lat); put("lng", p.lng); put("label", p.label)
                        put("distanceAlong", r1(at)); put("mile", r1(at / MI))
                    })
                }
            }
        }
    }

    private fun legJson(leg: Leg) = buildJsonObject {
        val segs = leg.segs
        put("summary", leg.toward)
        put("distance", r1(segs.sumOf { it.m })); put("duration", r1(segs.sumOf { it.sec })); put("weight", r1(segs.sumOf { it.sec }))
        put("steps", JsonArray(leg.steps.mapIndexed { i, s -> stepJson(s, leg.steps.getOrNull(i + 1), leg.toward) }))
        putJsonObject("annotation") {
            putJsonArray("distance") { segs.forEach { add(r1(it.m)) } }
            putJsonArray("duration") { segs.forEach { add(r1(it.sec)) } }
            putJsonArray("congestion") { segs.forEach { add(CONGESTION[it.level]) } }
        }
    }

    private fun stepJson(s: Step, next: Step?, toward: String) = buildJsonObject {
        val d = s.segs.sumOf { it.m }
        val loc = buildJsonArray { add(s.at.lng); add(s.at.lat) }
        put("geometry", poly6(if (s.segs.isEmpty()) listOf(s.at, s.at) else listOf(s.at) + s.segs.map { it.b }))
        put("distance", r1(d)); put("duration", r1(s.segs.sumOf { it.sec })); put("weight", r1(s.segs.sumOf { it.sec }))
        put("name", ""); put("destinations", toward); put("mode", "driving"); put("driving_side", "right")
        putJsonObject("maneuver") {
            put("location", loc); put("bearing_before", s.before.roundToInt()); put("bearing_after", s.after.roundToInt())
            put("type", s.type); s.modifier?.let { put("modifier", it) }
            put("instruction", words(s, toward, s.after))
        }
        putJsonArray("intersections") {
            add(buildJsonObject { put("location", loc); putJsonArray("bearings") { add(s.after.roundToInt()) }; putJsonArray("entry") { add(true) }; put("out", 0) })
        }
        // Banners and voice cues of a step tell of the maneuver at its end.
        val shown = next ?: s
        putJsonArray("bannerInstructions") {
            add(buildJsonObject {
                put("distanceAlongGeometry", r1(d))
                putJsonObject("primary") {
                    put("text", toward); put("type", shown.type); shown.modifier?.let { put("modifier", it) }
                    putJsonArray("components") { add(buildJsonObject { put("type", "text"); put("text", toward) }) }
                }
            })
        }
        putJsonArray("voiceInstructions") {
            if (next == null) return@putJsonArray
            fun cue(at: Double, stage: String, text: String) = add(buildJsonObject {
                put("distanceAlongGeometry", r1(at)); put("announcement", text)
                put("ssmlAnnouncement", "<speak>$text</speak>"); put("haultalk:stage", stage)
            })
            if (s.type == "depart") cue(d, "depart", words(s, toward, s.after))
            for ((at, stage, lead) in listOf(Triple(2 * MI, "2mi", "In 2 miles, "), Triple(MI, "1mi", "In 1 mile, "), Triple(MI / 2, "half", "In half a mile, ")))
                if (at < d - 100) cue(at, stage, lead + words(next, toward, next.after).replaceFirstChar { it.lowercase() })
            cue(min(60.0, d), "now", words(next, toward, next.after))
        }
    }

    private fun words(s: Step, toward: String, after: Double) = when (s.type) {
        "depart" -> "Head ${COMPASS[((after + 22.5) / 45).toInt() % 8]} toward $toward."
        "arrive" -> "Arrive at $toward."
        else -> when (s.modifier) {
            "straight" -> "Continue straight toward $toward."
            "uturn" -> "Make a U-turn toward $toward."
            else -> "Turn ${s.modifier} toward $toward."
        }
    }

    private fun hazardWords(h: JsonObject, off: Double): Map<String, JsonElement> {
        val clearIn = h.num("clearIn")?.toInt()
        val body = when (h.str("kind")) {
            "low" -> "Low bridge" + (if (clearIn != null) ", ${clearIn / 12} feet ${clearIn % 12} inches" else "")
            "scale" -> "Weigh station"; "weight" -> "Weight-limited bridge"; "closed" -> "Closed bridge"
            else -> h.str("name") ?: "Hazard"
        }
        return mapOf(
            "offRoute" to JsonPrimitive(r1(off)),
            "say" to (h["say"] ?: JsonPrimitive("$body ahead.")),
            "sayAhead" to buildJsonObject { put("1609", "$body ahead in 1 mile."); put("805", "$body ahead in half a mile."); put("402", "$body ahead in a quarter mile.") },
        )
    }

    /** Rows (hazards, incidents) lying within the `nearM` setting of the route, with where along it they lie. */
    private fun near(route: List<Seg>, rows: List<JsonObject>): List<Triple<JsonObject, Map<String, JsonElement>, Double>> {
        val limit = num("nearM", 150.0)
        return rows.mapNotNull { o ->
            val p = pt(o) ?: return@mapNotNull null
            var best = Double.MAX_VALUE; var along = 0.0; var acc = 0.0
            for (g in route) {
                val (off, t) = foot(p, g.a, g.b)
                if (off < best) { best = off; along = acc + t * g.m }
                acc += g.m
            }
            if (best > limit) null
            else Triple(o, mapOf("distanceAlong" to JsonPrimitive(r1(along)), "mile" to JsonPrimitive(r1(along / MI))), best)
        }.sortedBy { (it.second["distanceAlong"] as JsonPrimitive).doubleOrNull }
    }

    companion object {
        const val MI = 1609.344
        private const val R = 6_371_008.8
        private const val M = R * PI / 180 // metres per degree of latitude
        private val CONGESTION = listOf("low", "moderate", "heavy", "severe")
        private val COMPASS = listOf("north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest")

        fun JsonObject.num(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
        fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
        private fun pt(o: JsonObject): Pt? { val la = o.num("lat"); val lo = o.num("lng") ?: o.num("lon"); return if (la == null || lo == null) null else Pt(la, lo) }
        private fun rad(d: Double) = d * PI / 180
        private fun r1(v: Double) = (v * 10).roundToLong() / 10.0
        private fun lerp(a: Pt, b: Pt, t: Double) = Pt(a.lat + (b.lat - a.lat) * t, a.lng + (b.lng - a.lng) * t)

        fun dist(a: Pt, b: Pt): Double {
            val h = sin(rad(b.lat - a.lat) / 2).let { it * it } + cos(rad(a.lat)) * cos(rad(b.lat)) * sin(rad(b.lng - a.lng) / 2).let { it * it }
            return R * 2 * atan2(sqrt(h), sqrt(1 - h))
        }

        fun brg(a: Pt, b: Pt): Double {
            val y = sin(rad(b.lng - a.lng)) * cos(rad(b.lat))
            val x = cos(rad(a.lat)) * sin(rad(b.lat)) - sin(rad(a.lat)) * cos(rad(b.lat)) * cos(rad(b.lng - a.lng))
            return (Math.toDegrees(atan2(y, x)) + 360) % 360
        }

        private fun modifier(turn: Double): String {
            val d = ((turn % 360) + 540) % 360 - 180
            val side = if (d > 0) "right" else "left"
            return when {
                abs(d) < 10 -> "straight"; abs(d) < 45 -> "slight $side"; abs(d) < 135 -> side
                abs(d) < 170 -> "sharp $side"; else -> "uturn"
            }
        }

        /** Metres from [p] to segment [a]-[b] and the fraction along it of the nearest point (flat, local). */
        private fun foot(p: Pt, a: Pt, b: Pt): Pair<Double, Double> {
            val k = cos(rad(p.lat)) * M
            val ax = (a.lng - p.lng) * k; val ay = (a.lat - p.lat) * M
            val dx = (b.lng - p.lng) * k - ax; val dy = (b.lat - p.lat) * M - ay
            val l2 = dx * dx + dy * dy
            val t = if (l2 == 0.0) 0.0 else (-(ax * dx + ay * dy) / l2).coerceIn(0.0, 1.0)
            val x = ax + dx * t; val y = ay + dy * t
            return sqrt(x * x + y * y) to t
        }

        fun poly6(pts: List<Pt>): String {
            val sb = StringBuilder(); var pla = 0L; var plo = 0L
            fun enc(v: Long) { var x = if (v < 0) (v shl 1).inv() else v shl 1
                while (x >= 0x20) { sb.append(((0x20 or (x and 0x1f).toInt()) + 63).toChar()); x = x shr 5 }
                sb.append((x + 63).toInt().toChar()) }
            for (p in pts) {
                val la = (p.lat * 1e6).roundToLong(); val lo = (p.lng * 1e6).roundToLong()
                enc(la - pla); enc(lo - plo); pla = la; plo = lo
            }
            return sb.toString()
        }
    }
}

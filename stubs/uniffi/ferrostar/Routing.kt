// Stands in for Ferrostar's native core and bindings: OSRM route parsing, polyline coding and the
// Valhalla request generator.
package uniffi.ferrostar

import kotlin.math.pow
import kotlin.math.roundToLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Decodes and encodes polylines in 5-bit chunks, with the sign folded into the low bit, at a
 * power-of-ten precision, and reads OSRM-format JSON into routes, steps and instructions; parsing
 * turns any failure into a ParsingException. A route without its own geometry takes its steps'
 * geometries joined, and every route of a response gets the response's waypoints as BREAK
 * waypoints. ValhallaRequestGenerator parses its options once, throwing an InstantiationException
 * if they are not a JSON object. Each request then lists the user's position first, followed by
 * each waypoint, whose own coordinates and kind overwrite any of its properties with the same
 * keys, and the options overwrite the default body keys.
 */
internal fun decodePolyline(polyline: String, precision: UInt): List<GeographicCoordinate> {
    val factor = 10.0.pow(precision.toInt())
    val out = ArrayList<GeographicCoordinate>()
    var i = 0
    var lat = 0L
    var lng = 0L
    fun next(): Long {
        var result = 0L
        var shift = 0
        var b: Int
        do {
            require(i < polyline.length) { "polyline ends inside a value" }
            b = polyline[i++].code - 63
            require(b in 0..63) { "bad polyline character at ${i - 1}" }
            result = result or ((b and 0x1f).toLong() shl shift)
            shift += 5
        } while (b >= 0x20)
        return if (result and 1L != 0L) (result shr 1).inv() else result shr 1
    }
    while (i < polyline.length) {
        lat += next()
        lng += next()
        out += GeographicCoordinate(lat / factor, lng / factor)
    }
    return out
}

internal fun encodePolyline(points: List<GeographicCoordinate>, precision: UInt): String {
    val factor = 10.0.pow(precision.toInt())
    val sb = StringBuilder()
    fun put(delta: Long) {
        var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
        while (v >= 0x20) {
            sb.append(((0x20 or (v and 0x1f).toInt()) + 63).toChar())
            v = v shr 5
        }
        sb.append((v.toInt() + 63).toChar())
    }
    var lat = 0L
    var lng = 0L
    for (p in points) {
        val la = (p.lat * factor).roundToLong()
        val lo = (p.lng * factor).roundToLong()
        put(la - lat)
        put(lo - lng)
        lat = la
        lng = lo
    }
    return sb.toString()
}

internal fun jsonOf(bytes: ByteArray) = parsing { Json.parseToJsonElement(bytes.decodeToString()) }

/** Any failure to read a route body becomes a ParsingException. */
internal inline fun <T> parsing(block: () -> T): T =
    try {
        block()
    } catch (e: ParsingException) {
        throw e
    } catch (e: Exception) {
        throw ParsingException(e.message ?: e.toString())
    }

private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.num(key: String) = (this[key] as? JsonPrimitive)?.doubleOrNull
private fun JsonObject.list(key: String) = (this[key] as? JsonArray).orEmpty().map { it.jsonObject }

/** An encoded polyline at [precision], or a GeoJSON LineString; null when absent. */
private fun geometryOf(e: JsonElement?, precision: UInt): List<GeographicCoordinate>? = when (e) {
    null, JsonNull -> null
    is JsonPrimitive -> decodePolyline(e.content, precision)
    else -> e.jsonObject.getValue("coordinates").jsonArray.map { p ->
        GeographicCoordinate(p.jsonArray[1].jsonPrimitive.content.toDouble(), p.jsonArray[0].jsonPrimitive.content.toDouble())
    }
}

internal fun osrmWaypoints(a: JsonArray) = parsing {
    a.map { w ->
        val loc = w.jsonObject.getValue("location").jsonArray
        Waypoint(GeographicCoordinate(loc[1].jsonPrimitive.content.toDouble(), loc[0].jsonPrimitive.content.toDouble()), WaypointKind.BREAK)
    }
}

internal fun osrmWaypointsFrom(data: ByteArray) = parsing { osrmWaypoints(jsonOf(data).jsonArray) }

internal fun osrmRouteFrom(routeData: ByteArray, waypoints: List<Waypoint>, precision: UInt) =
    parsing { osrmRoute(jsonOf(routeData).jsonObject, waypoints, precision) }

private fun osrmRoute(o: JsonObject, waypoints: List<Waypoint>, precision: UInt): Route {
    val steps = o.list("legs").flatMap { it.list("steps") }.map { osrmStep(it, precision) }
    return Route(
        geometryOf(o["geometry"], precision) ?: steps.flatMap { it.geometry },
        o.num("distance") ?: 0.0, o.num("duration") ?: 0.0, waypoints, steps,
    )
}

private fun osrmStep(o: JsonObject, precision: UInt): RouteStep {
    val m = o["maneuver"] as? JsonObject
    val banners = o.list("bannerInstructions").map { b ->
        VisualInstruction(
            content(b.getValue("primary").jsonObject), (b["secondary"] as? JsonObject)?.let(::content),
            (b["sub"] as? JsonObject)?.let(::content), b.num("distanceAlongGeometry") ?: 0.0,
        )
    }
    return RouteStep(
        geometryOf(o["geometry"], precision) ?: emptyList(),
        o.num("distance") ?: 0.0, o.num("duration") ?: 0.0,
        o.str("name")?.ifEmpty { null },
        m?.str("instruction") ?: banners.firstOrNull()?.primaryContent?.text ?: "",
        ManeuverType.of(m?.str("type")), ManeuverModifier.of(m?.str("modifier")),
        banners,
        o.list("voiceInstructions").map { v ->
            SpokenInstruction(v.str("announcement") ?: "", v.str("ssmlAnnouncement"), v.num("distanceAlongGeometry") ?: 0.0)
        },
    )
}

private fun content(o: JsonObject): VisualInstructionContent {
    val parts = o.list("components")
    return VisualInstructionContent(
        o.str("text") ?: "", ManeuverType.of(o.str("type")), ManeuverModifier.of(o.str("modifier")),
        o.num("degrees")?.toInt()?.toUShort(),
        parts.filter { it.str("type") == "lane" }.map { l ->
            LaneInfo(
                (l["active"] as? JsonPrimitive)?.booleanOrNull ?: false,
                (l["directions"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }, l.str("active_direction"),
            )
        }.ifEmpty { null },
        parts.filter { it.str("type") == "exit-number" }.map { it.str("text") ?: "" },
    )
}

/** Reads an OSRM-format response: every route, each with the response's waypoints. */
internal class OsrmResponseParser(private val precision: UInt) : RouteResponseParser {
    override fun parseResponse(response: ByteArray): List<Route> = parsing {
        val o = jsonOf(response).jsonObject
        val code = o.str("code")
        if (code != null && code != "Ok") throw ParsingException(o.str("message") ?: code)
        val waypoints = osrmWaypoints((o["waypoints"] as? JsonArray) ?: JsonArray(emptyList()))
        o.getValue("routes").jsonArray.map { osrmRoute(it.jsonObject, waypoints, precision) }
    }
}

internal fun ValhallaWaypointProperties.toJson() = buildJsonObject {
    heading?.let { put("heading", it.toInt()) }
    headingTolerance?.let { put("heading_tolerance", it.toInt()) }
    radius?.let { put("radius", it.toInt()) }
    preferredSide?.let { put("preferred_side", it) }
}.toString().toByteArray()

/** Builds Valhalla route requests that ask for an OSRM-format answer with banner and voice instructions. */
internal class ValhallaRequestGenerator(
    private val endpointUrl: String, private val profile: String, optionsJson: String?,
) : RouteRequestGenerator {
    private val options: JsonObject = try {
        optionsJson?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
    } catch (e: Exception) {
        throw InstantiationException("options are not a JSON object: ${e.message}")
    }

    override fun generateRequest(userLocation: UserLocation, waypoints: List<Waypoint>): RouteRequest {
        val start = buildJsonObject {
            put("lat", userLocation.coordinates.lat)
            put("lon", userLocation.coordinates.lng)
            userLocation.courseOverGround?.let { put("heading", it.degrees.toInt()) }
            put("type", "break")
        }
        val stops = waypoints.map { w ->
            val extra = w.properties?.let { jsonOf(it).jsonObject } ?: JsonObject(emptyMap())
            JsonObject(extra + buildJsonObject {
                put("lat", w.coordinate.lat)
                put("lon", w.coordinate.lng)
                put("type", if (w.kind == WaypointKind.VIA) "via" else "break")
            })
        }
        val body = JsonObject(
            mapOf(
                "locations" to JsonArray(listOf(start) + stops), "costing" to JsonPrimitive(profile),
                "format" to JsonPrimitive("osrm"), "banner_instructions" to JsonPrimitive(true),
                "voice_instructions" to JsonPrimitive(true),
            ) + options,
        )
        return RouteRequest.HttpPost(endpointUrl, mapOf("Content-Type" to "application/json"), body.toString().toByteArray())
    }
}

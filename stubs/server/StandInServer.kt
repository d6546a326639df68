// Stands in for the company's server (native/flags, road/nav, road/suggest, road/incidents,
// road/ping, the map styles): an HTTPS server on this machine's loopback that answers from what it
// is asked, from settings.json (flags, tokens, speeds, traffic) and road.json (places, hazards,
// incidents). Its certificate (standin.p12) is trusted by the app's clients only through the JVM's
// javax.net.ssl.trustStore setting.
package standin.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import standin.server.RoadPlanner.Companion.num
import standin.server.RoadPlanner.Companion.str
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Loads road.json and then settings.json into one concurrent map, so a key found in both takes its
 * value from settings.json, and set() can change any key while the server runs. start() loads the
 * PKCS12 key, binds HTTPS on the loopback address with a pool of daemon threads, and sends every
 * request through handle, which turns any exception into a 500 JSON error and always closes the
 * exchange. A road call needs a path token listed under "tokens", and when an od_t cookie is sent,
 * the cookie must name that same token. Each token's last ping supplies the route origin when nav
 * gets no fa/fo, and each reported incident with a place joins the incidents of later routes. The
 * flagsStatus and navStatus settings force those calls to answer with that status.
 */
class StandInServer(private val dir: File = File("stubs/server"), val port: Int = 18443) {
    private val settings = ConcurrentHashMap<String, JsonElement>()
    /** Last position each token pinged: the origin of a route asked without fa/fo. */
    private val pings = ConcurrentHashMap<String, Pt>()
    private val reported = CopyOnWriteArrayList<JsonObject>()
    private val planner = RoadPlanner { settings[it] }
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null

    val origin: String get() = "https://localhost:$port"
    /** The first token the settings accept. */
    val token: String get() = tokens().first()

    init {
        for (f in listOf("road.json", "settings.json"))
            Json.parseToJsonElement(File(dir, f).readText()).jsonObject.forEach { (k, v) -> settings[k] = v }
    }

    /** Changes one setting (a key of settings.json or road.json) while running. */
    fun set(key: String, value: Any?) { settings[key] = json(value) }

    fun start(): StandInServer {
        val ks = KeyStore.getInstance("PKCS12").apply { File(dir, "standin.p12").inputStream().use { load(it, PASS) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        pool = Executors.newCachedThreadPool { r -> Thread(r, "standin-server").apply { isDaemon = true } }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex ->
                try { handle(ex) } catch (e: Exception) { send(ex, 500, err("Error", e.toString())) } finally { ex.close() }
            }
            executor = pool
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val q = form(ex.requestURI.rawQuery)
        val seg = path.split('/').drop(1).map { URLDecoder.decode(it, "UTF-8") }
        val get = ex.requestMethod == "GET"
        when {
            get && path == "/native/flags" -> flags(ex)
            get && path == "/tiles/style.json" -> style(ex, q["theme"] == "night")
            // No map data here: every mirrored tile is empty.
            get && TILE.matches(path) -> send(ex, 204, null)
            seg.size == 4 && seg[0] == "d" && seg[2] == "road" -> road(ex, seg[1], seg[3], q)
            else -> send(ex, 404, err("NotFound", "No such path: $path"))
        }
    }

    private fun flags(ex: HttpExchange) {
        val status = int("flagsStatus") ?: 200
        if (status != 200) return send(ex, status, buildJsonObject { put("ok", false) })
        send(ex, 200, buildJsonObject {
            put("ok", true)
            for (k in listOf("nativeMap", "minNativeVersion", "ownTiles")) put(k, settings[k] ?: JsonNull)
            // A style path in the settings is served here, so it becomes a URL on this origin.
            for (k in listOf("styleUrl", "styleUrlNight"))
                put(k, settings[k]?.let { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
                    ?.let { if (it.startsWith("/")) origin + it else it })
            putJsonObject("nav") { put("path", "/road/nav"); put("format", "osrm-v5"); put("polyline", 6); put("version", 1) }
            put("ttlSec", int("ttlSec") ?: 300)
        })
    }

    private fun style(ex: HttpExchange, night: Boolean) {
        val theme = if (night) "night" else "day"
        val f = File(File(dir, (settings["styleDir"] as? JsonPrimitive)?.content ?: "."), "style-$theme.json")
        // The app takes only a style whose sprite is its own; the images are never fetched here.
        if (f.isFile) return send(ex, 200, JsonObject(Json.parseToJsonElement(f.readText()).jsonObject +
            ("sprite" to JsonPrimitive("$origin/tiles/sprite/haultalk"))))
        // No bundled style to hand: a plain background of the theme's colour.
        send(ex, 200, Json.parseToJsonElement("""{"version":8,"name":"stand-in $theme","sources":{},"layers":[
            {"id":"background","type":"background","paint":{"background-color":"${if (night) "#1B1F27" else "#F2EFE9"}"}}]}"""))
    }

    private fun road(ex: HttpExchange, tok: String, what: String, q: Map<String, String>) {
        if (tok !in tokens()) return send(ex, 401, err("Unauthorized", "Unknown token"))
        val cookie = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("od_t=") }?.removePrefix("od_t=")
        if (cookie != null && cookie != tok) return send(ex, 403, err("Forbidden", "Cookie and path name different sessions"))
        when ("${ex.requestMethod} $what") {
            "GET nav" -> nav(ex, tok, q)
            "GET suggest" -> suggest(ex, q)
            "POST incidents" -> incident(ex, form(ex.requestBody.readBytes().decodeToString()))
            "POST ping" -> ping(ex, tok, form(ex.requestBody.readBytes().decodeToString()))
            else -> send(ex, 404, err("NotFound", "No such road call: ${ex.requestMethod} $what"))
        }
    }

    private fun nav(ex: HttpExchange, tok: String, q: Map<String, String>) {
        val status = int("navStatus") ?: 200
        if (status != 200) return send(ex, status, err(if (status == 429) "TooManyRequests" else "Error",
            if (status == 429) "Too many route requests" else "Route service unavailable"))
        fun bad(msg: String) = send(ex, 200, err("InvalidQuery", msg))
        val to = pt(q["ta"], q["to"], q["tl"]) ?: return bad("Destination ta/to is not a latitude and longitude")
        val from = if ("fa" in q || "fo" in q) pt(q["fa"], q["fo"], q["fl"]) ?: return bad("Origin fa/fo is not a latitude and longitude")
            else pings[tok] ?: return bad("No origin: send fa/fo or ping a position first")
        val stops = q["stops"]?.let { raw ->
            runCatching {
                Json.parseToJsonElement(raw).jsonArray.map { s ->
                    val o = s.jsonObject
                    pt(o.num("lat")?.toString(), o.num("lng")?.toString(), o.str("label") ?: o.values.firstNotNullOfOrNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content })
                }
            }.getOrNull() ?: return bad("stops is not a JSON list of {lat,lng,label}")
        } ?: emptyList()
        if (stops.any { it == null }) return bad("A stop is not a latitude and longitude")
        if (stops.size > 5) return bad("At most 5 stops")
        val lang = q["lang"]?.takeIf { Regex("^[a-z]{2}$").matches(it) } ?: "en"
        val ask = NavAsk(listOf(from) + stops.filterNotNull() + to, q["live"] == "1", lang, q["alts"] != "0",
            q["avo"]?.split(',')?.filter { it.isNotBlank() } ?: emptyList())
        send(ex, 200, planner.answer(ask, list("incidents") + reported))
    }

    private fun suggest(ex: HttpExchange, q: Map<String, String>) {
        val text = q["q"]?.trim()?.lowercase().orEmpty()
        val near = pt(q["lat"], q["lng"])
        val items = if (text.isEmpty()) emptyList() else list("places")
            .filter { p -> listOfNotNull(p.str("title"), p.str("sub")).any { it.lowercase().contains(text) } }
            .sortedBy { p -> near?.let { n -> pt(p.num("lat")?.toString(), p.num("lng")?.toString())?.let { RoadPlanner.dist(n, it) } } ?: 0.0 }
            .take(8)
        send(ex, 200, buildJsonObject { put("items", JsonArray(items)) })
    }

    private fun incident(ex: HttpExchange, f: Map<String, String>) {
        val id = "r${reported.size + 1}"
        val at = pt(f["lat"], f["lng"] ?: f["lon"])
        // A report with a place goes on the map of later routes.
        if (at != null) reported += buildJsonObject {
            put("id", id); put("type", f["type"] ?: "other"); put("lat", at.lat); put("lng", at.lng)
            put("closed", f["closed"] == "1" || f["closed"] == "true"); f["crit"]?.let { put("crit", it) }
        }
        send(ex, 200, buildJsonObject {
            put("ok", true); put("id", id); put("listed", at != null)
            put("received", JsonObject(f.mapValues { JsonPrimitive(it.value) }))
        })
    }

    private fun ping(ex: HttpExchange, tok: String, f: Map<String, String>) {
        val at = pt(f["lat"], f["lng"]) ?: return send(ex, 400, buildJsonObject { put("ok", false); put("message", "lat and lng are required") })
        pings[tok] = at
        send(ex, 200, buildJsonObject {
            put("ok", true); put("lat", at.lat); put("lng", at.lng)
            f["done"]?.toLongOrNull()?.let { put("done", it) }
            put("at", System.currentTimeMillis())
        })
    }

    private fun tokens() = (settings["tokens"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
    private fun int(key: String) = (settings[key] as? JsonPrimitive)?.intOrNull
    private fun list(key: String) = (settings[key] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

    private fun send(ex: HttpExchange, status: Int, body: JsonElement?) {
        if (body == null) return ex.sendResponseHeaders(status, -1)
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val PASS = "standin".toCharArray()
        private val TILE = Regex("^/tiles/\\d{1,2}/\\d{1,8}/\\d{1,8}\\.pbf$")

        private fun err(code: String, message: String) = buildJsonObject { put("code", code); put("message", message) }

        private fun form(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            val k = if (i < 0) it else it.substring(0, i)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(if (i < 0) "" else it.substring(i + 1), "UTF-8")
        }

        private fun pt(la: String?, lo: String?, label: String? = null): Pt? {
            val lat = la?.toDoubleOrNull(); val lng = lo?.toDoubleOrNull()
            if (lat == null || lng == null || !lat.isFinite() || !lng.isFinite() || lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
            return Pt(lat, lng, label.orEmpty())
        }

        private fun json(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is Boolean -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is String -> JsonPrimitive(v)
            is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to json(x) })
            is Iterable<*> -> JsonArray(v.map(::json))
            is Array<*> -> JsonArray(v.map(::json))
            else -> JsonPrimitive(v.toString())
        }
    }
}

/** Starts the stand-in and keeps it running: `StandInMain [dir] [port]`. */
object StandInMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = StandInServer(File(args.getOrNull(0) ?: "stubs/server"), args.getOrNull(1)?.toInt() ?: 18443).start()
        println("Stand-in server at ${server.origin} (token ${server.token})")
        Thread.currentThread().join()
    }
}

package com.garvano.driver.nav.map

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.module.http.HttpRequestUtil

/**
 * HTTP bridge for MapLibre's requests.
 *
 * Two adaptations:
 *  1. Cookie headers, taken from the WebView cookie store for the request URL,
 *     on requests to our own server ([cookieFor]).
 *  2. Optional tile offload: OpenFreeMap vector tiles are fetched from the
 *     server's `GET /tiles/{z}/{x}/{y}.pbf` mirror instead, falling back to the
 *     original URL when the mirror doesn't answer with 200 or 204.
 *
 * The cookie is attached only to requests bound for our server (direct requests
 * to its host or the rewritten `/tiles` requests), never to other hosts.
 */
object HtMapHttp {
    private const val TAG = "HTNav"

    @Volatile private var installed = false
    @Volatile private var client: OkHttpClient? = null

    /** The admitted server origin (https only, no trailing slash), or null. */
    @Volatile private var serverBase: String? = null
    /** Whether the OpenFreeMap vector tile → server mirror rewrite is active.
     *  Only true when a server is also configured. */
    @Volatile private var ownTiles = false

    fun install(ctx: Context, server: String?, useOwnTiles: Boolean) {
        // Only an https origin is kept. Anything else leaves no server, which turns off both the
        // Cookie header and the tile mirror. Trailing slashes are dropped so the mirror URL has no
        // double slash.
        serverBase = server?.trimEnd('/')?.takeIf { it.startsWith("https://") }
        ownTiles = useOwnTiles && serverBase != null
        // Server settings are refreshed on every call, but the client is built only once.
        if (installed) return
        installed = true
        // The application context keeps the MapLibre singleton from holding an Activity.
        MapLibre.getInstance(ctx.applicationContext)
        val c = OkHttpClient.Builder()
            // Raise OkHttp's default of 5 requests per host so parallel
            // sprite and tile fetches don't queue behind each other.
            .dispatcher(Dispatcher().apply { maxRequestsPerHost = 20 })
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            // No cookie jar: Cookie headers come only from [cookieFor] in [intercept].
            .addInterceptor(::intercept)
            .build()
        client = c
        // Route MapLibre's HTTP requests through this client.
        HttpRequestUtil.setOkHttpClient(c)
    }

    /**
     * Synchronous GET of a JSON object, bounded by a per-call timeout of [budgetMs]
     * on a client derived from the shared one. Null on a non-200 answer or any
     * failure, so the caller can use its fallback.
     */
    fun fetchJson(ctx: Context, url: String, budgetMs: Long): JSONObject? {
        // Called before install, the client runs with no server, so there is no Cookie header and
        // no tile mirror.
        if (!installed) install(ctx, null, false)
        val shared = client ?: return null
        return try {
            // The derived client shares the interceptor and connection pool. callTimeout bounds
            // the whole call, including the body read.
            shared.newBuilder().callTimeout(budgetMs, TimeUnit.MILLISECONDS).build().newCall(
                Request.Builder().url(url).header("Accept", "application/json").build(),
            ).execute().use { resp ->
                if (resp.code != 200) null else JSONObject(resp.body.string())
            }
        } catch (e: Exception) {
            // Only the exception class is logged, not its message.
            Log.i(TAG, "style fetch failed: ${e.javaClass.simpleName}")
            null
        }
    }

    private fun ourHost(): String? = serverBase?.let { it.toHttpUrlOrNull()?.host }

    /**
     * Matches an OpenFreeMap vector tile URL
     * (`https://tiles.openfreemap.org/planet/{version}/{z}/{x}/{y}.pbf`) and captures
     * z, x and y; anything else (sprites, glyphs) falls through untouched.
     */
    private val OFM_TILE = Regex("^https://tiles\\.openfreemap\\.org/planet/[^/]+/(\\d{1,2})/(\\d{1,8})/(\\d{1,8})\\.pbf$")

    /**
     * Any CookieManager failure counts as no cookie, so the request still goes out.
     */
    private fun cookieFor(url: String): String? =
        try { CookieManager.getInstance().getCookie(url) } catch (_: Exception) { null }

    private fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        // The host is read per request, so a later install call changes routing without rebuilding
        // the client.
        val host = ourHost()

        // Branch 1: our server → add its Cookie header.
        if (host != null && req.url.isHttps && req.url.host.equals(host, ignoreCase = true)) {
            val cookie = cookieFor(req.url.toString())
            return chain.proceed(
                if (cookie.isNullOrEmpty()) req
                else req.newBuilder().header("Cookie", cookie).build(),
            )
        }

        // Branch 2: OpenFreeMap vector tile → server mirror.
        val tile = if (ownTiles) OFM_TILE.matchEntire(req.url.toString()) else null
        val base = serverBase
        if (tile != null && base != null) {
            // z=14, x=8800, y=5370 becomes $base/tiles/14/8800/5370.pbf.
            val mirror = "$base/tiles/" +
                "${tile.groupValues[1]}/${tile.groupValues[2]}/${tile.groupValues[3]}.pbf"
            try {
                val b = req.newBuilder().url(mirror)
                cookieFor(mirror)?.takeIf { it.isNotEmpty() }?.let { b.header("Cookie", it) }
                val resp = chain.proceed(b.build())
                // 200 and 204 are served as they are; anything else falls back
                // to the original tile URL.
                if (resp.code == 200 || resp.code == 204) return resp
                // The mirror response must be closed before proceeding again on the same chain.
                resp.close()
            } catch (e: Exception) {
                // A mirror timeout or connection error also falls back to the original URL.
                Log.i(TAG, "own tile failed: ${e.javaClass.simpleName}")
            }
        }
        // Non-tile requests and failed mirror attempts go out unchanged, with no Cookie header.
        return chain.proceed(req)
    }
}

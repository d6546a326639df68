/*
 * Fetches driving routes and place suggestions from the server's road endpoints over OkHttp,
 * authenticating each request with an od_t token. The constructor reduces the server URL to an
 * origin, and both fetch and suggest build their URLs under that origin with the token as a path
 * segment. Each call resolves the token first and reports a failure straight away when none is
 * available. Responses come back asynchronously through callbacks, and every error is reported to
 * the caller rather than thrown.
 */
package com.garvano.driver.nav.engine

import android.net.Uri
import android.webkit.CookieManager
import com.garvano.haultalk.core.api.NavStopReq
import com.garvano.haultalk.core.api.OdToken
import com.garvano.haultalk.core.api.haulTalkJson
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Native route client: calls the server's road endpoints with the od_t token,
 * taken from the override if given, else from the WebView's CookieManager.
 */
class RoadNavHttp(
    serverUrl: String,
    private val tokenOverride: (() -> String?)? = null,
) : RouteSource {
    private val origin: String
    /**
     * With redirects disabled, a 3xx reply reaches the callbacks unchanged, and fetch reports it
     * as an "http" failure.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    init {
        val u = Uri.parse(serverUrl)
        origin = u.scheme + "://" + u.host + (if (u.port > 0) ":" + u.port else "")
    }

    // Override token first; otherwise the od_t cookie, only for https origins.
    private fun token(): OdToken? {
        // When an override is supplied, the cookie is never consulted, even if the override yields
        // no usable token.
        tokenOverride?.let { return OdToken.parse(it()) }
        if (!origin.startsWith("https://")) return null
        return try {
            // Any exception from reading the cookie is treated the same as having no token.
            OdToken.fromCookieHeader(CookieManager.getInstance().getCookie(origin))
        } catch (_: Exception) {
            null
        }
    }

    private fun req(url: String, tok: OdToken): Request = Request.Builder()
        .url(url)
        .header("Accept", "application/json")
        .header("User-Agent", "HaulTalkNative/p12 GarvaNoDriverApp/1.0")
        .header("Cookie", "od_t=" + tok.value)
        .build()

    /**
     * The token is URL-encoded as a path segment, and each optional trip field is sent only when
     * it is present or non-empty.
     */
    fun navUrl(tok: String, r: TripRequest): String {
        val u = Uri.parse("$origin/d/${Uri.encode(tok)}/road/nav").buildUpon()
        if (r.fromLat != null && r.fromLng != null) {
            u.appendQueryParameter("fa", fmt(r.fromLat))
            u.appendQueryParameter("fo", fmt(r.fromLng))
        }
        u.appendQueryParameter("ta", fmt(r.toLat))
        u.appendQueryParameter("to", fmt(r.toLng))
        if (r.toLabel.isNotEmpty()) u.appendQueryParameter("tl", r.toLabel.take(160))
        if (r.stops.isNotEmpty()) {
            // "stops": JSON list of {lat,lng,label}, at most 5
            val stops = r.stops.take(5)
                .map { NavStopReq(it.lat, it.lng, it.label.take(160)) }
            // The stop list travels as one JSON-encoded string inside a single query parameter.
            u.appendQueryParameter("stops", haulTalkJson.encodeToString(ListSerializer(NavStopReq.serializer()), stops))
        }
        // Up to three avoid values are sent, joined with commas.
        if (r.avoid.isNotEmpty()) u.appendQueryParameter("avo", r.avoid.take(3).joinToString(","))
        if (r.live) u.appendQueryParameter("live", "1")
        if (NavLang.norm(r.lang) != null) u.appendQueryParameter("lang", NavLang.norm(r.lang))
        u.appendQueryParameter("alts", "0")
        return u.build().toString()
    }

    /**
     * Locale.US keeps a dot as the decimal separator on any device locale, so 41.5 becomes
     * "41.500000".
     */
    private fun fmt(n: Double) = String.format(Locale.US, "%.6f", n)

    override fun fetch(req: TripRequest, cb: (RouteResult) -> Unit) {
        val tok = token()
        // Without a token, the callback runs synchronously on the caller's thread; otherwise it
        // runs on an OkHttp callback thread.
        if (tok == null) return cb(RouteResult.Fail("no-token", message = "Not signed in"))
        http.newCall(req(navUrl(tok.value, req), tok)).enqueue(object : Callback {
            // Any IOException, including a timeout, is reported as an offline network failure.
            override fun onFailure(call: Call, e: IOException) = cb(RouteResult.Fail("network", offline = true))
            override fun onResponse(call: Call, resp: Response) {
                // The body and status are read before close, because the body cannot be read
                // afterwards.
                val body = try { resp.body?.string() ?: "" } catch (_: Exception) { "" }
                val status = resp.code; resp.close()
                if (status == 429) return cb(RouteResult.Fail("rate", status = status, message = "Too many route checks. Try again in a few minutes."))
                if (status !in 200..299) return cb(RouteResult.Fail("http", status = status, message = "Could not plan the route right now. Try again in a minute."))
                val code = try { JSONObject(body).optString("code", "") } catch (_: Exception) { "" }
                // The reason is the body's code, or "bad" when it is missing or the body is not
                // JSON; the message is taken only if non-empty.
                if (code != "Ok") return cb(RouteResult.Fail(code.ifEmpty { "bad" }, status = status, message = try { JSONObject(body).optString("message").ifEmpty { null } } catch (_: Exception) { null }))
                cb(RouteResult.Ok(body))
            }
        })
    }

    /** Typeahead suggestion: title, subtitle and coordinates. */
    data class Place(val title: String, val sub: String, val lat: Double, val lng: Double)

    /**
     * The returned Call lets the caller cancel a stale typeahead request; it is null when no token
     * exists, after cb(null) has already run.
     */
    fun suggest(q: String, near: Pair<Double, Double>?, cb: (List<Place>?) -> Unit): Call? {
        val tok = token() ?: run {
            cb(null)
            return null
        }
        val u = Uri.parse("$origin/d/${Uri.encode(tok.value)}/road/suggest").buildUpon()
            .appendQueryParameter("q", q.take(120))
        if (near != null) {
            // Three decimals make the bias coarser, so 41.87654 is sent as "41.877".
            u.appendQueryParameter("lat", String.format(Locale.US, "%.3f", near.first))
            u.appendQueryParameter("lng", String.format(Locale.US, "%.3f", near.second))
        }
        val call = http.newCall(req(u.build().toString(), tok))
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = cb(null)
            override fun onResponse(call: Call, resp: Response) {
                var places: List<Place>? = null
                try {
                    // A missing body or invalid JSON leaves places null, while a missing items
                    // array gives an empty list.
                    val items = JSONObject(resp.body!!.string()).optJSONArray("items")
                    places = (0 until (items?.length() ?: 0)).mapNotNull { i ->
                        val o = items!!.optJSONObject(i) ?: return@mapNotNull null
                        val lat = o.optDouble("lat"); val lng = o.optDouble("lng")
                        // optDouble returns NaN for absent or non-numeric fields, so such entries
                        // are dropped.
                        if (lat.isNaN() || lng.isNaN()) null else Place(o.optString("title"), o.optString("sub"), lat, lng)
                    }
                } catch (_: Exception) {
                } finally { resp.close() }
                cb(places)
            }
        })
        return call
    }
}

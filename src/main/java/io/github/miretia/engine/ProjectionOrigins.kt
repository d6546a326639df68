package io.github.miretia.engine

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/** The page origins a projection talks to. */
internal object ProjectionOrigins {
    // Capacitor and Cordova serve their bundled pages from https://localhost unless configured
    // otherwise.
    val defaults = setOf("https://localhost")

    /** The origin Capacitor serves the app from: server.url, else androidScheme and hostname. */
    fun configured(context: Context): Set<String> {
        val server = try {
            context.assets.open("capacitor.config.json").bufferedReader().use { JSONObject(it.readText()) }
                .optJSONObject("server")
        } catch (_: Exception) {
            null
        } ?: return defaults
        val url = Uri.parse(server.optString("url").ifEmpty {
            "${server.optString("androidScheme", "https")}://${server.optString("hostname", "localhost")}"
        })
        if (url.scheme == null || url.host == null) return defaults
        // location.origin names a port only when the URL gives one.
        return setOf("${url.scheme}://${url.host}" + if (url.port != -1) ":${url.port}" else "")
    }
}

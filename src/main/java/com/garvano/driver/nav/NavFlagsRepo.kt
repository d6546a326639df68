/*
 * Fetches server-driven navigation flags over HTTPS and keeps the latest both in memory and in
 * shared preferences. The cached body is parsed at construction, so flags exist before any network
 * call. refresh checks the URL and queues fetch on one shared background thread. fetch updates
 * current and the cache, then always calls onDone with whatever current holds.
 */
package com.garvano.driver.nav

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * `GET {host}/native/flags?v&p&id` — the server-driven flags. Cached in prefs; a 404/410 resolves to
 * [NavFlags.OFF], any other failure keeps the cached flags. Fetched on the executor, only for
 * an https URL.
 */
internal class NavFlagsRepo(context: Context, private val appVersion: String) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Stable per-install id (not a device serial), created once + persisted. */
    private val installId: String =
        prefs.getString(KEY_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_ID, it).apply()
        }

    @Volatile var current: NavFlags = NavFlags.parse(prefs.getString(KEY_BODY, null), appVersion)
        private set
    /**
     * Set true only on a 200, 404 or 410 response and never set back to false.
     */
    @Volatile var lastFetchOk: Boolean = false
        private set

    fun refresh(serverUrl: String?, onDone: ((NavFlags) -> Unit)? = null) {
        val base = serverUrl?.trimEnd('/')
        // With no URL or a non-https URL there is no fetch, and onDone runs at once on the
        // caller's thread.
        if (base == null || !base.startsWith("https://")) { onDone?.invoke(current); return }
        fetchExecutor.execute { fetch(base, onDone) }
    }

    private fun fetch(base: String, onDone: ((NavFlags) -> Unit)?) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("$base/native/flags?v=${enc(appVersion)}&p=android&id=${enc(installId)}")
                .openConnection() as HttpURLConnection).apply {
                // Redirects are not followed, so a 3xx lands in the else branch and keeps the
                // cached flags.
                connectTimeout = 4000; readTimeout = 4000; instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-HaulTalk-Native", "android/$appVersion")
            }
            when (conn.responseCode) {
                200 -> {
                    // The body is cut to 16,384 characters, and that same cut text is both parsed
                    // and cached.
                    val body = conn.inputStream.bufferedReader().use { it.readText() }.take(16_384)
                    current = NavFlags.parse(body, appVersion)
                    prefs.edit().putString(KEY_BODY, body).apply()
                    lastFetchOk = true
                }
                // Removing the stored body means the next construction parses a null body.
                404, 410 -> { current = NavFlags.OFF; prefs.edit().remove(KEY_BODY).apply(); lastFetchOk = true }
                else -> { /* transient → keep the cached flags */ }
            }
        } catch (e: Exception) {
            Log.i(TAG, "flags fetch failed: ${e.javaClass.simpleName}")   // type only
        } finally {
            conn?.disconnect()
        }
        // Runs on the executor thread after every outcome, including exceptions.
        onDone?.invoke(current)
    }

    companion object {
        private const val PREFS = "ht_nav_flags"
        private const val KEY_BODY = "body"
        private const val KEY_ID = "install_id"
        private const val TAG = "HTNav"
        /**
         * A single thread runs fetches one at a time in submit order, and as a daemon thread it
         * does not keep the JVM alive.
         */
        private val fetchExecutor: ExecutorService =
            Executors.newSingleThreadExecutor { r -> Thread(r, "ht-nav-flags").apply { isDaemon = true } }
        private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
    }
}

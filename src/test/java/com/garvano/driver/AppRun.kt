package com.garvano.driver

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.CookieManager
import com.getcapacitor.MessageHandler
import com.getcapacitor.Plugin
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import standin.server.StandInServer
import java.time.Duration

/**
 * The app as its web page drives it: the server stand-in, the od_t cookie the web login sets, then
 * MainActivity; calls and listeners go in as the page posts them and answers come back as the
 * `window.Capacitor.fromNative(...)` scripts the bridge evaluates.
 */
class AppRun(configure: (StandInServer) -> Unit = {}) : AutoCloseable {
    val server = StandInServer().also(configure).start()
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private var ids = 0

    init {
        RecordingWebView.scripts.clear()
        // The device's WebView, as Capacitor checks its version.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "135.0.0.0" })
        CookieManager.getInstance().setCookie(server.origin, "od_t=${server.token}")
        controller = try {
            Robolectric.buildActivity(MainActivity::class.java).create()
        } catch (e: Throwable) {
            server.stop()
            throw e
        }
    }

    fun plugin(id: String = "HTNav"): Plugin = activity.bridge.getPlugin(id).instance

    /** Posts one call; returns its callback id. */
    fun post(method: String, options: JSONObject = JSONObject(), plugin: String = "HTNav"): String {
        val id = "$method-${++ids}"
        val msg = JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", options)
        (shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(msg.toString())
        return id
    }

    /** The answer to one call: {success, data} or {success:false, error}. */
    fun call(method: String, options: JSONObject = JSONObject(), plugin: String = "HTNav"): JSONObject {
        val id = post(method, options, plugin)
        return await("answer to $method") { answers(id).firstOrNull() }
    }

    /** Registers a listener as the page's addListener does; [events] then reads what it got. */
    fun listen(event: String, plugin: String = "HTNav"): String {
        val id = post("addListener", JSONObject().put("eventName", event), plugin)
        val has = Plugin::class.java.getDeclaredMethod("hasListeners", String::class.java).apply { isAccessible = true }
        await("listener $event") { (has.invoke(plugin(plugin), event) as Boolean).takeIf { it } }
        return id
    }

    fun events(listener: String): List<JSONObject> = answers(listener).map { it.optJSONObject("data") ?: JSONObject() }

    /** Waits for the next event on [listener] that [match] accepts. */
    fun awaitEvent(listener: String, what: String, match: (JSONObject) -> Boolean = { true }): JSONObject =
        await(what) { events(listener).lastOrNull(match) }

    fun answers(callbackId: String): List<JSONObject> = RecordingWebView.scripts.toList()
        .filter { it.startsWith(PREFIX) }
        .map { JSONObject(it.substring(PREFIX.length, it.length - 1)) }
        .filter { it.optString("callbackId") == callbackId }

    /** Runs the main looper until [get] gives a value (background threads go on by themselves). */
    fun <T : Any> await(what: String, seconds: Int = 60, get: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** As [await], with the main looper's clock running on: Compose draws on frames and the map's work is delayed. */
    fun until(what: String, ok: () -> Boolean) = await(what) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        ok().takeIf { it }
    }

    /** A call whose answer waits on such delayed work. */
    fun slowCall(method: String, options: JSONObject): JSONObject {
        val id = post(method, options)
        until("answer to $method") { answers(id).isNotEmpty() }
        return answers(id).first()
    }

    override fun close() {
        runCatching { controller.pause().stop().destroy() }
        server.stop()
    }

    companion object {
        private const val PREFIX = "window.Capacitor.fromNative("
    }
}

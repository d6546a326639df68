package com.garvano.driver

import android.location.Location
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.webkit.CookieManager
import com.garvano.driver.nav.NavEngineHost
import com.garvano.driver.nav.NavService
import com.garvano.driver.nav.engine.NavVoice
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The navigate call as the page starts it, driven by location fixes to the end of the trip. */
@RunWith(RobolectricTestRunner::class)
class NavigateAppTest {

    private fun fix(lat: Double, lng: Double) = NavService.fixOf(Location("gps").apply {
        latitude = lat; longitude = lng; accuracy = 5f; speed = 20f; time = System.currentTimeMillis()
    })

    @Test
    fun navigateReroutesThenPassesTheLowBridgeAndTheStopToArrival(): Unit = AppRun().use { app ->
        // the engine outlives activities; its events go to this run's plug-in
        NavEngineHost.events = null
        val flags = app.listen("flags")
        val state = app.listen("navState"); val reroute = app.listen("reroute"); val hazard = app.listen("hazard")
        val arrived = app.listen("arrived"); val maneuver = app.listen("maneuver")
        app.controller.start().resume().visible()
        app.awaitEvent(flags, "flags") { it.optBoolean("fetched") }
        // the web login, after Capacitor's start has dropped session cookies
        CookieManager.getInstance().setCookie(app.server.origin, "od_t=${app.server.token}")
        app.call("setProfile", JSONObject().put("heightIn", 164))
        val go = app.call("navigate", JSONObject()
            .put("from", JSONObject().put("lat", 32.755).put("lng", -97.20))
            .put("to", JSONObject().put("lat", 32.79).put("lng", -97.18).put("label", "Yard"))
            .put("stops", JSONArray().put(JSONObject().put("lat", 32.765).put("lng", -97.20).put("label", "Dock"))))
        assertTrue(go.getBoolean("success"))
        app.awaitEvent(state, "trip start") { it.optString("state") == "start" }
        val engine = NavEngineHost.engine(app.activity)
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val tts = NavVoice::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(NavEngineHost.voice)
        shadowOf(tts as TextToSpeech).onInitListener.onInit(TextToSpeech.SUCCESS)

        // a kilometre east of the route: a new one from there
        repeat(3) { engine.onFix(fix(32.755, -97.19)) }
        app.awaitEvent(reroute, "reroute") { it.optString("state") == "done" }
        assertEquals(-97.19, engine.trip!!.line.first().lng, 1e-6)

        val line = engine.trip!!.line
        for ((a, b) in line.zipWithNext()) {
            // a fix about every 35 m, as GPS gives them at highway speed: one lands on the stop, the next well past it
            val n = maxOf(1, (Math.hypot(b.lat - a.lat, b.lng - a.lng) * 111_000 / 35).toInt())
            for (i in 0 until n) engine.onFix(fix(a.lat + (b.lat - a.lat) * i / n, a.lng + (b.lng - a.lng) * i / n))
            shadowOf(Looper.getMainLooper()).idle()
        }
        repeat(3) { engine.onFix(fix(line.last().lat, line.last().lng)) }
        app.awaitEvent(state, "arrival") { it.optString("state") == "arrive" }

        assertTrue(app.events(maneuver).map { it.getInt("stepIdx") }.distinct().size > 3)
        val bridge = app.events(hazard).first()
        assertTrue(bridge.getBoolean("red"))
        assertEquals(162, bridge.getInt("clearIn"))
        // the stop is reached once and passed without an off-route reroute
        val stops = app.events(arrived)
        assertEquals(listOf(false, true), stops.map { it.getBoolean("final") })
        assertEquals(1, app.events(reroute).count { it.optString("state") == "start" })
        val said = NavEngineHost.voice!!.log
        assertTrue(said.contains("Rerouting") && said.any { it.startsWith("Turn ") } && said.any { it.startsWith("Low bridge") })
    }
}

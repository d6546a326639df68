package com.garvano.driver

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.webkit.CookieManager
import com.garvano.driver.nav.NavEngineHost
import com.garvano.driver.nav.NavRoot
import com.garvano.driver.nav.NavService
import com.garvano.driver.nav.NavSession
import com.garvano.driver.nav.engine.NavVoice
import com.garvano.driver.nav.ui.NavLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import java.util.Locale

/** The calls the page makes during a trip (stops, state, end), the trip's service, and the debug entry points. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TripCallsTest {

    /**
     * Builds the place object that the calls take. If no label is given, an empty one is sent.
     */
    private fun place(lat: Double, lng: Double, label: String = "") = JSONObject().put("lat", lat).put("lng", lng).put("label", label)
    /**
     * Reads the error code of a failed answer. On a successful answer getJSONObject throws, which
     * fails the test.
     */
    private fun code(answer: JSONObject) = answer.getJSONObject("error").getString("code")

    /** The app up with fresh flags and the web login's cookie; engine events go to this run's plug-in. */
    private fun started(app: AppRun) {
        // NavEngineHost is static and outlives activities. Dropping its event sink lets this run's
        // plug-in take the events, and any mute left by an earlier test is lifted.
        NavEngineHost.events = null
        NavEngineHost.setRouteOverride(null)   // a debugNav of an earlier run routes no trip of this one
        NavEngineHost.engineOrNull()?.setMuted(false)
        val flags = app.listen("flags")
        app.controller.start().resume().visible()
        app.awaitEvent(flags, "flags") { it.optBoolean("fetched") }
        // The cookie is set again after start, because Capacitor's start drops session cookies.
        CookieManager.getInstance().setCookie(app.server.origin, "od_t=${app.server.token}")
    }

    private fun navigate(app: AppRun, state: String, stops: JSONArray = JSONArray()) {
        // Events already on the listener are counted and skipped, so a start from an earlier trip
        // cannot satisfy the wait.
        val before = app.events(state).size
        assertTrue(app.call("navigate", JSONObject().put("from", place(32.755, -97.20))
            .put("to", place(32.79, -97.18, "Yard")).put("stops", stops)).getBoolean("success"))
        app.await("trip start") { app.events(state).drop(before).firstOrNull { it.optString("state") == "start" } }
    }

    @Test
    fun stopsAndStateDuringATripAndTheirErrors(): Unit = AppRun().use { app ->
        started(app)
        val state = app.listen("navState")
        // With no trip, state reports inactive, with a null destination, maneuver and miles, and
        // no stops.
        val idle = app.call("state").getJSONObject("data")
        assertFalse(idle.getBoolean("active"))
        assertTrue(idle.isNull("to") && idle.isNull("nextManeuver") && idle.isNull("milesLeft"))
        assertEquals(0, idle.getJSONArray("stops").length())
        assertTrue(idle.getBoolean("nativeMap"))
        // Bad arguments are rejected before the trip is checked. A latitude of 95 and a missing
        // index give BAD_ARGS, while valid arguments without a trip give NOT_ACTIVE.
        assertEquals("BAD_ARGS", code(app.call("addStop", JSONObject().put("lat", 95).put("lng", 0))))
        assertEquals("BAD_ARGS", code(app.call("removeStop")))
        assertEquals("NOT_ACTIVE", code(app.call("addStop", place(32.77, -97.20))))
        assertEquals("NOT_ACTIVE", code(app.call("removeStop", JSONObject().put("index", 0))))
        // end without a trip succeeds but reports ended false.
        assertFalse(app.call("end").getJSONObject("data").getBoolean("ended"))

        // Four stops go north along lng -97.20, at lat 32.761, 32.767, 32.773 and 32.779, labelled
        // S1 to S4.
        val four = JSONArray(); for (i in 1..4) four.put(place(32.755 + i * 0.006, -97.20, "S$i"))
        navigate(app, state, four)
        val engine = NavEngineHost.engine(app.activity)
        val first = engine.trip
        // Adding a fifth stop replans: the trip object is replaced and the answer lists all five
        // stops.
        val added = app.call("addStop", place(32.785, -97.185, "Fuel")).getJSONObject("data")
        assertEquals(5, added.getJSONArray("stops").length())
        assertTrue(engine.currentStops.any { it.label == "Fuel" })
        assertNotSame(first, engine.trip)
        val planned = engine.trip
        // With five stops, a sixth is refused as MAX_STOPS.
        assertEquals("MAX_STOPS", code(app.call("addStop", place(32.786, -97.184))))
        // An index past the end of the list gives ROUTE_FAILED. So does a removal whose new route
        // the server refuses with 503.
        assertEquals("ROUTE_FAILED", code(app.call("removeStop", JSONObject().put("index", 7))))
        app.server.set("navStatus", 503)
        assertEquals("ROUTE_FAILED", code(app.call("removeStop", JSONObject().put("index", 0))))
        // The failed removal leaves both the stops and the planned trip untouched.
        assertEquals(5, engine.currentStops.size)
        assertSame(planned, engine.trip)
        app.server.set("navStatus", 200)
        // With the server answering again, index 0 removes S1.
        assertTrue(app.call("removeStop", JSONObject().put("index", 0)).getBoolean("success"))

        val trip = app.call("state").getJSONObject("data")
        assertTrue(trip.getBoolean("active") && trip.getBoolean("mapVisible"))
        assertEquals("Yard", trip.getJSONObject("to").getString("label"))
        val left = List(trip.getJSONArray("stops").length()) { trip.getJSONArray("stops").getJSONObject(it).getString("label") }
        // Four stops remain, Fuel among them and S1 gone. The list itself is the failure message.
        assertTrue(left.toString(), left.size == 4 && "Fuel" in left && "S1" !in left)

        // end reports ended true, sends a navState end event and leaves state inactive.
        assertTrue(app.call("end").getJSONObject("data").getBoolean("ended"))
        app.awaitEvent(state, "trip end") { it.optString("state") == "end" }
        assertFalse(app.call("state").getJSONObject("data").getBoolean("active"))
    }

    @Test
    fun navServiceFollowsTheTripFeedsFixesAndItsEndActionAndTaskRemovalEndIt(): Unit = AppRun().use { app ->
        val shadowApp = shadowOf(app.activity.application)
        // Fine location is granted before the trip starts, and the service's fixes below come from
        // this LocationManager.
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.activity.getSystemService(LocationManager::class.java)
        started(app)
        val state = app.listen("navState")
        navigate(app, state)
        val engine = NavEngineHost.engine(app.activity)
        // Robolectric records a started service without running it. The test therefore builds
        // NavService from the recorded intent and calls its startCommand itself.
        val start = app.await("NavService started") { shadowApp.nextStartedService }
        assertEquals(NavService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(NavService::class.java, start).create().startCommand(0, 1)

        // Each fix sits on the trip's own line point at index at, so it lands on the route.
        fun fix(provider: String, at: Int) = Location(provider).apply {
            val p = engine.trip!!.line[at]
            latitude = p.lat; longitude = p.lng; accuracy = 5f; speed = 15f; time = System.currentTimeMillis()
        }
        // Three GPS fixes fall on line points 1 to 3. The looper is idled after each one, so they
        // are handled in order.
        for (i in 1..3) { shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, i)); shadowOf(Looper.getMainLooper()).idle() }
        // a network fix while GPS is fresh does not move the trip
        val progress = engine.ui.value.progressM
        assertTrue(progress > 0)
        // A network fix near the end of the line must not move progress while GPS fixes are
        // recent. The comparison allows no difference at all.
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, engine.trip!!.line.size - 2))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(progress, engine.ui.value.progressM, 0.0)
        val snap = app.call("state").getJSONObject("data")
        val next = snap.getJSONObject("nextManeuver")
        assertTrue(snap.getDouble("milesLeft") > 0 && snap.getLong("etaEpoch") > System.currentTimeMillis())

        val nm = app.activity.getSystemService(NotificationManager::class.java)
        // The notification is polled until its text names the next maneuver that state reported.
        val note = app.await("notification with the maneuver") {
            shadowOf(nm).getNotification(NavService.ID)?.takeIf {
                it.extras.getCharSequence(Notification.EXTRA_TEXT)?.contains(next.getString("text")) == true
            }
        }
        // The notification's only action carries ACTION_END. Delivering that intent to
        // onStartCommand ends the trip, and the service stops itself.
        val endAction = note.actions.single()
        assertEquals(NavService.ACTION_END, shadowOf(endAction.actionIntent).savedIntent.action)
        service.get().onStartCommand(shadowOf(endAction.actionIntent).savedIntent, 0, 2)
        app.awaitEvent(state, "trip end") { it.optString("state") == "end" }
        assertFalse(engine.isActive)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(NavService::class.java.name, shadowApp.nextStoppedService.component!!.className)

        // swiping the task away ends the next trip the same way
        navigate(app, state)
        val again = Robolectric.buildService(NavService::class.java, app.await("NavService again") { shadowApp.nextStartedService })
            .create().startCommand(0, 3)
        // Task removal ends the trip right away: isActive is checked without waiting.
        again.get().onTaskRemoved(null)
        assertFalse(engine.isActive)
        assertTrue(shadowOf(again.get()).isStoppedBySelf)
    }

    @Test
    fun debugEntryPointsDriveTheEngineAndMapOnADebuggableBuildOnly(): Unit = AppRun().use { app ->
        started(app)
        val reroute = app.listen("reroute")
        val state = app.listen("navState")
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        // The voice log's length before the run is kept, or 0 if there is no voice yet, so its
        // growth can be checked later.
        val said = NavEngineHost.voice?.log?.size ?: 0
        val fixture = app.activity.assets.open("roadnav/nav-here-en.json").reader().readText()
        val legs = JSONObject(fixture).getJSONArray("routes").getJSONObject(0).getJSONArray("legs")
        // broken route JSON, read once the map's style is up, is rejected
        assertEquals("SCENE", code(app.slowCall("debugNav", JSONObject().put("json", "{\"waypoints\": 7"))))
        // One debugNav call sets the language, theme, height, layout, panel and sheet. It also
        // starts a replay at 29 m/s from mile 1 that runs 300 m off the route between mile 1 and
        // mile 3.
        val go = app.slowCall("debugNav", JSONObject().put("json", fixture).put("label", "Depot")
            .put("lang", "es").put("theme", "night").put("heightIn", 150).put("layout", "tablet").put("panel", true).put("sheet", "stops")
            .put("atMi", 1.0).put("replay", JSONObject().put("mps", 29).put("offM", 300).put("offFromMi", 1.0).put("offToMi", 3.0)))
        assertTrue(go.toString(), go.getBoolean("success"))
        // The answer's steps count every step of every leg in the fixture's first route.
        assertEquals((0 until legs.length()).sumOf { legs.getJSONObject(it).getJSONArray("steps").length() }, go.getJSONObject("data").getInt("steps"))
        assertEquals(NavLayout.TABLET, NavRoot.debugLayout.value)
        assertEquals(true, NavRoot.debugPanel.value)
        assertEquals(150.0, NavSession.profile.heightIn!!, 0.0)
        assertTrue(NavEngineHost.replaying)
        // The TextToSpeech init is completed by hand through the private tts field so the voice
        // can speak during the replay.
        val tts = NavVoice::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(NavEngineHost.voice)
        shadowOf(tts as TextToSpeech).onInitListener.onInit(TextToSpeech.SUCCESS)

        // the replay leaves the route 300 m to the side: the engine reroutes
        app.await("off-route reroute") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            app.events(reroute).firstOrNull { it.optString("reason").startsWith("off-route") }
        }
        // The log shows new voice lines, the Depot label and the es language that the debug call
        // set.
        val log = app.call("debugNavLog").getJSONObject("data")
        assertTrue(log.getJSONArray("voice").length() > said)
        assertEquals("Depot", log.getJSONObject("state").getJSONObject("to").getString("label"))
        assertEquals("es", NavEngineHost.engine(app.activity).currentRequest!!.lang)

        // end also stops the replay.
        val ended = app.call("end").getJSONObject("data")
        assertTrue(ended.getBoolean("ended"))
        assertFalse(NavEngineHost.replaying)
        app.awaitEvent(state, "trip end") { it.optString("state") == "end" }

        // debugPerf starts sampling. After three seconds of clock, run false returns at least two
        // samples with one fps value each.
        assertTrue(app.call("debugPerf").getBoolean("success"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val perf = app.call("debugPerf", JSONObject().put("run", false)).getJSONObject("data")
        assertTrue(perf.getInt("samples") >= 2)
        assertEquals(perf.getInt("samples"), perf.getJSONArray("fps").length())
        assertEquals("SCENE", code(app.slowCall("debugScene", JSONObject().put("scene", "nowhere"))))
        // The language goes back to en for later tests, since the engine is static.
        app.call("setLang", JSONObject().put("lang", "en"))

        val info = app.activity.applicationInfo
        // Clearing FLAG_DEBUGGABLE on the live ApplicationInfo makes every debug call refuse with
        // the same message, so the check is made on each call.
        info.flags = info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        for (m in listOf("debugNav", "debugNavLog", "debugScene", "debugPerf")) {
            val no = app.call(m)
            assertFalse(m, no.getBoolean("success"))
            assertEquals("debug builds only", no.getJSONObject("error").getString("message"))
        }
    }
}

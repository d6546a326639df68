/*
 * Exposes native navigation to the web layer through Capacitor: feature flags come from
 * NavFlagsRepo, the native map is shown or hidden on the activity's NavRoot, and guidance calls
 * are forwarded to the shared engine held by NavEngineHost. Flags are fetched on load and on every
 * resume and broadcast as a "flags" event; a flag turned off hides the map unless it was
 * force-opened. Map views and trip operations are touched inside runOnUiThread blocks, and
 * wireRoot and wireEngine attach the callbacks that push map-visibility and engine events back to
 * the web through notifyListeners. Settings go to NavSession, and shouldOverrideLoad sends road
 * pages on the app's own HTTPS host to the native map instead of the WebView.
 */
package com.garvano.driver.nav

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.garvano.driver.nav.engine.NavExtras
import com.garvano.driver.nav.engine.RouteResult
import com.garvano.driver.nav.engine.StopsPlan
import com.garvano.driver.nav.engine.TripRequest
import com.garvano.driver.nav.map.NavMapController
import com.garvano.driver.nav.ui.NavLayout
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Capacitor bridge for the native navigation map and the guidance engine.
 *
 * Covers the feature flags, showing and hiding the native map, the guidance calls
 * (navigate, stops, end), the session settings, debug entry points and the
 * shouldOverrideLoad intercept of road pages.
 */
@CapacitorPlugin(name = "HTNav")
class HTNavPlugin : Plugin() {
    companion object {
        private const val TAG = "HTNav"
    }

    /**
     * Assigned in load(); handleOnResume checks isInitialized first, while every other reader
     * assumes load() has already run.
     */
    private lateinit var flagsRepo: NavFlagsRepo
    // True when showMap was forced open on a flags-off build (debuggable builds only) —
    // a flags refresh must then not auto-dismiss that map.
    @Volatile private var forcedOpen = false
    // position events are forwarded at most once per 5 s, and only while the web
    // listens for them.
    private var lastPositionAt = 0L

    override fun load() {
        // versionName can be null and getPackageInfo can throw, so both cases fall back to "0" and
        // NavFlagsRepo always gets a string.
        val ver = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
        } catch (_: Exception) { "0" }
        flagsRepo = NavFlagsRepo(context, ver)
        // The engine uses the same server origin as the flags fetch.
        NavEngineHost.setServer(bridge?.serverUrl)
        // Initial fetch with no call to resolve, so the result is only broadcast as a "flags"
        // event.
        refresh(null)
    }

    /** The activity's native nav root, if there is one. */
    private fun root(): NavRoot? = NavRoot.from(activity)

    // Re-check the flags when the app comes back to the foreground.
    override fun handleOnResume() {
        super.handleOnResume()
        // Reading an unassigned lateinit throws, so the refresh is skipped until load() has
        // created the repo.
        if (::flagsRepo.isInitialized) refresh(null)
    }

    // ── flags ───────────────────────────────────────────────────────────────
    private fun wireRoot(r: NavRoot) {
        // The callback is installed only once per NavRoot, so repeated show requests don't replace
        // it; each visibility change reaches the web as a "mapVisibility" event.
        if (r.onVisibilityChanged == null) {
            r.onVisibilityChanged = { visible ->
                notifyListeners("mapVisibility", JSObject().put("visible", visible))
            }
        }
    }

    /**
     * Fetches against the current server URL; the callback adds "fetched" from lastFetchOk and
     * resolves the call only when one was passed (refreshFlags), while load and resume pass null
     * and just broadcast.
     */
    private fun refresh(call: PluginCall?) {
        flagsRepo.refresh(bridge?.serverUrl) { f ->
            val obj = JSObject.fromJSONObject(f.toJson()).put("fetched", flagsRepo.lastFetchOk)
            notifyListeners("flags", obj)
            call?.resolve(obj)
            // Flag switched off while the map is up → hide it, unless it was forced open.
            if (!f.nativeMap) {
                // View code runs only on the UI thread.
                activity?.runOnUiThread {
                    // The map is hidden only when it is visible and forcedOpen is false, so a map
                    // forced open on a flags-off build survives later refreshes.
                    root()?.takeIf { it.isMapVisible && !forcedOpen }?.hideMap()
                }
            }
        }
    }

    // ── Capacitor methods ────────────────────────────────────────────────────
    @PluginMethod
    fun flags(call: PluginCall) {
        // Answers from the cached flags without fetching; "fetched" tells whether the last fetch
        // succeeded.
        val obj = JSObject.fromJSONObject(flagsRepo.current.toJson()).put("fetched", flagsRepo.lastFetchOk)
        call.resolve(obj)
    }

    @PluginMethod
    fun refreshFlags(call: PluginCall) = refresh(call)

    @PluginMethod
    fun showMap(call: PluginCall) {
        // force counts only when the caller sets it and NavRoot.isDebuggable is true; otherwise it
        // is false even if requested.
        val force = call.getBoolean("force", false) == true &&
            NavRoot.isDebuggable(activity)
        val f = flagsRepo.current
        // Refusals resolve rather than reject, with shown=false and a reason string, so the web
        // can fall back without handling an error.
        if (!f.nativeMap && !force) { call.resolve(JSObject().put("shown", false).put("reason", "flag-off")); return }
        if (!FerrostarRoutes.supported) { call.resolve(JSObject().put("shown", false).put("reason", "os-too-old")); return }
        activity.runOnUiThread {
            val r = root() ?: run {
                call.resolve(JSObject().put("shown", false).put("reason", "no-native-root"))
                return@runOnUiThread
            }
            wireRoot(r)
            // forcedOpen is true only when force was what got past the flag check; with the flag
            // on, a forced call leaves it false so a later flag-off refresh can still hide the
            // map.
            forcedOpen = force && !f.nativeMap
            r.showMap(f, bridge?.serverUrl)
            call.resolve(JSObject().put("shown", true))
        }
    }

    @PluginMethod
    fun hideMap(call: PluginCall) {
        // hidden reports the state before hiding, so a call with no root or an already hidden map
        // resolves hidden=false.
        activity.runOnUiThread {
            val r = root()
            val wasVisible = r?.isMapVisible == true
            r?.hideMap()
            // Clearing forcedOpen restores flag-driven hiding for this session.
            forcedOpen = false
            call.resolve(JSObject().put("hidden", wasVisible))
        }
    }

    @PluginMethod
    fun state(call: PluginCall) {
        // Reads the engine on the UI thread, like every other trip access.
        activity.runOnUiThread {
            val r = root()
            val engine = NavEngineHost.engineOrNull()
            // Without an engine, a fallback object with the same keys (inactive, null destination
            // and ETA fields, empty stops) keeps the reply shape the same for the web.
            val engineState = engine?.stateJson()
                ?: JSONObject().put("active", false)
                    .put("to", JSONObject.NULL).put("stops", JSONArray())
                    .put("nextManeuver", JSONObject.NULL).put("etaEpoch", JSONObject.NULL)
                    .put("milesLeft", JSONObject.NULL).put("offline", false)
            call.resolve(
                JSObject.fromJSONObject(engineState)
                    .put("mapVisible", r?.isMapVisible == true)
                    .put("nativeMap", flagsRepo.current.nativeMap)
                    .put("platform", "android")
                    .put("stage", "P1.2"),
            )
        }
    }

    @PluginMethod
    fun debugScene(call: PluginCall) {
        // Debug-only fixture entry point.
        if (!NavRoot.isDebuggable(activity)) { call.reject("debug builds only", "UNAVAILABLE"); return }
        // Unlike showMap, these refusals reject with UNAVAILABLE.
        if (!FerrostarRoutes.supported) { call.reject("Android 7.1+ only", "UNAVAILABLE"); return }
        // The theme is applied before the map opens.
        call.getString("theme")?.let { NavSession.setTheme(it) }
        activity.runOnUiThread {
            val r = root() ?: run { call.reject("no native root", "UNAVAILABLE"); return@runOnUiThread }
            wireRoot(r)
            // Set unconditionally so a flag refresh does not hide the scene's map.
            forcedOpen = true
            r.showMap(flagsRepo.current, bridge?.serverUrl)
            // DebugScenes receives a style-ready controller from whenMapReady; any exception it
            // throws becomes a SCENE rejection.
            whenMapReady(r, 0) { ctl ->
                try {
                    call.resolve(DebugScenes.run(activity, ctl, call))
                } catch (e: Exception) {
                    call.reject("scene failed: ${e.javaClass.simpleName}: ${e.message}", "SCENE")
                }
            }
        }
    }

    @PluginMethod
    fun debugPerf(call: PluginCall) {
        // Frame-rate sampler: run:true → start sampling; run:false → return the samples + stats.
        if (!NavRoot.isDebuggable(activity)) { call.reject("debug builds only", "UNAVAILABLE"); return }
        activity.runOnUiThread {
            // Sampling lives on the controller, so the call rejects when the map has never been
            // opened.
            val ctl = root()?.controller
                ?: run { call.reject("map not open", "UNAVAILABLE"); return@runOnUiThread }
            // run defaults to true, so a call without arguments starts sampling.
            if (call.getBoolean("run", true) == true) {
                ctl.startPerf()
                call.resolve(ok())
            } else {
                val fps = ctl.stopPerf()
                // median takes the element at size/2 of the sorted samples: [30,45,60,58] sorts to
                // [30,45,58,60] and index 2 gives 58; with no samples, median and min are both 0.
                val sorted = fps.sorted()
                call.resolve(
                    JSObject()
                        .put("fps", JSArray(fps))
                        .put("median", sorted.getOrNull(sorted.size / 2) ?: 0)
                        .put("min", sorted.firstOrNull() ?: 0)
                        .put("samples", fps.size),
                )
            }
        }
    }

    @PluginMethod
    fun debugNav(call: PluginCall) {
        // Debug guidance: starts the engine on a supplied or bundled route JSON and
        // feeds or replays positions along it. Every failure rejects.
        if (!NavRoot.isDebuggable(activity)) { call.reject("debug builds only", "UNAVAILABLE"); return }
        if (!FerrostarRoutes.supported) { call.reject("Android 7.1+ only", "UNAVAILABLE"); return }
        call.getString("lang")?.let { NavSession.setLang(it) }
        call.getString("theme")?.let { NavSession.setTheme(it) }
        call.getDouble("heightIn")?.let { NavSession.setProfile(NavSession.profile.copy(heightIn = it)) }
        // Any unknown or missing layout clears the debug override to null.
        NavRoot.debugLayout.value = when (call.getString("layout")) {
            "tablet" -> NavLayout.TABLET
            "phoneLand" -> NavLayout.PHONE_LAND
            "phone" -> NavLayout.PHONE
            else -> null
        }
        // panel and sheet are stored as given, null when absent.
        NavRoot.debugPanel.value = call.getBoolean("panel")
        NavRoot.debugSheet.value = call.getString("sheet")
        activity.runOnUiThread {
            try {
                // Inline json wins; otherwise a file from the roadnav/ assets folder is read,
                // defaulting to nav-here-en.json, with every slash removed so the name is read as
                // a single entry in that folder.
                val json = call.getString("json")
                    ?: activity.assets.open("roadnav/" + (call.getString("file") ?: "nav-here-en.json").replace("/", ""))
                        .use { String(it.readBytes(), Charsets.UTF_8) }
                // Engine events are wired before the trip starts so its first navState and
                // position events are forwarded.
                wireEngine()
                val r = root() ?: run { call.reject("no native root", "UNAVAILABLE"); return@runOnUiThread }
                wireRoot(r)
                forcedOpen = true
                // "bundled" switches to the OpenFreeMap Liberty style.
                val flags = if (call.getString("style") == "bundled")
                    // The flags copy only changes the style fields; the same object goes to
                    // showMap and setStyle.
                    flagsRepo.current.copy(
                        mapStyle = "https://tiles.openfreemap.org/styles/liberty",
                        mapStyleNight = null,
                        ownTiles = false,
                    )
                else flagsRepo.current
                // Pill first, then the map.
                r.ensurePill { r.showMap(flags, bridge?.serverUrl) }
                r.showMap(flags, bridge?.serverUrl)
                // Applies the chosen flags' style, including the bundled override, to the open
                // map.
                r.setStyle(flags)
                // The engine starts only once the map style is ready, or after whenMapReady gives
                // up waiting.
                whenMapReady(r, 0) { _ ->
                    try {
                        // The override answers any route request with the same JSON as an Ok
                        // result, so routing for this trip resolves to the supplied fixture.
                        NavEngineHost.setRouteOverride { _, report -> report(RouteResult.Ok(json)) }
                        val engine = NavEngineHost.engine(context)
                        // Waypoints derived from the SAME JSON: the final point is the
                        // destination, any haultalk:kind=stop waypoints are our stops.
                        val wps = JSONObject(json).optJSONArray("waypoints")
                        // Locations are read as [lng, lat]: index 1 is latitude and index 0
                        // longitude, both here and for stops.
                        val last = wps?.optJSONObject(wps.length() - 1)?.optJSONArray("location")
                        val stops = ArrayList<JSONObject>()
                        if (wps != null) for (i in 0 until wps.length()) {
                            val wp = wps.optJSONObject(i)
                            // Only waypoints whose kind field equals "stop" become stops; the last
                            // waypoint is the destination and is a stop only if marked so.
                            if (wp != null && wp.optString("haultalk:kind") == "stop") stops += wp
                        }
                        val waypoints = stops.map { s ->
                            val loc = s.getJSONArray("location")
                            // StopsPlan.Stop takes latitude before longitude; a stop without a
                            // name is labelled "Stop".
                            StopsPlan.Stop(loc.getDouble(1), loc.getDouble(0), s.optString("name", "Stop"))
                        }
                        // With no waypoints array the destination falls back to 0.0, 0.0.
                        val dlat = last?.optDouble(1) ?: 0.0
                        val dlng = last?.optDouble(0) ?: 0.0
                        // Label defaults to the fixture's destination; other files pass it explicitly.
                        val dlabel = call.getString("label", "Fort Worth, TX") ?: ""
                        // Runs after the engine has started the trip from the fixture JSON.
                        engine.startAsync(json, TripRequest(dlat, dlng, dlabel, waypoints, lang = NavSession.lang)) {
                            val replay = call.getObject("replay")
                            // atMi is in miles and is multiplied by NavExtras.MI_M before reaching
                            // the host; for example atMi 2.5 passes 2.5 * MI_M, and a missing atMi
                            // starts at 0.
                            if (replay != null) {
                                // Replay along the route from atMi; the off* fields move the
                                // position off the route over a mile range.
                                NavEngineHost.startReplay(
                                    context, (call.getDouble("atMi") ?: 0.0) * NavExtras.MI_M,
                                    replay.optDouble("mps", 29.0), replay.optLong("periodMs", 1000L),
                                    replay.optDouble("offM", 0.0), replay.optDouble("offFromMi", -1.0) * NavExtras.MI_M,
                                    replay.optDouble("offToMi", -1.0) * NavExtras.MI_M,
                                )
                            } else {
                                // Feed positions up to atMi at the given speed.
                                NavEngineHost.feedTo(context, (call.getDouble("atMi") ?: 0.0) * NavExtras.MI_M,
                                    call.getDouble("mps") ?: 29.0)
                            }
                            // Only the exact value "faster" triggers engine.debugOffer(7).
                            if (call.getString("alert") == "faster") engine.debugOffer(7)
                            // Moving, non-overview cells switch the map to driving + follow mode
                            // after a short delay.
                            if (replay == null && (call.getDouble("mps") ?: 29.0) > 2.0 &&
                                call.getString("sheet") != "overview"
                            ) {
                                // After 1200 ms the map held by NavEngineHost, if any, switches to
                                // demo driving and follow; the condition uses the same 29.0
                                // default as feedTo, so a call without mps qualifies, while mps
                                // 1.5 does not.
                                Handler(Looper.getMainLooper()).postDelayed({
                                    NavEngineHost.map?.let { m -> m.demoDriving(true); m.follow() }
                                }, 1200L)
                            }
                            // steps is 0 when the engine has no trip yet.
                            call.resolve(JSObject().put("ok", true).put("steps", engine.trip?.steps?.size ?: 0))
                        }
                    } catch (e: Exception) {
                        // This inner catch is needed because the map-ready callback runs later,
                        // after the outer try block has already returned.
                        call.reject("debugNav failed: ${e.javaClass.simpleName}: ${e.message}", "SCENE")
                    }
                }
            } catch (e: Exception) {
                call.reject("debugNav failed: ${e.javaClass.simpleName}: ${e.message}", "SCENE")
            }
        }
    }

    @PluginMethod
    fun debugNavLog(call: PluginCall) {
        if (!NavRoot.isDebuggable(activity)) { call.reject("debug builds only", "UNAVAILABLE"); return }
        // Engine reads stay on the UI thread.
        activity.runOnUiThread {
            // Missing voice log or engine yields an empty list and an empty state object rather
            // than a rejection.
            call.resolve(
                JSObject()
                    .put("voice", JSArray(NavEngineHost.voice?.log ?: emptyList<String>()))
                    .put(
                        "state",
                        JSObject.fromJSONObject(NavEngineHost.engineOrNull()?.stateJson() ?: JSONObject()),
                    ),
            )
        }
    }

    // ── guidance ─────────────────────────────────────────────────────────────
    // Every trip mutation runs on the UI thread.

    /// Wire the engine's event fan-out to the Capacitor bus once. position events are
    /// forwarded only while the web listens for them, at most once per 5 s.
    private fun wireEngine() {
        // Server and language are pushed on every call, while the event callback below is
        // installed only once.
        NavEngineHost.setServer(bridge?.serverUrl)
        // Push the current language to the engine.
        NavEngineHost.engine(context).setLang(NavSession.lang)
        if (NavEngineHost.events != null) return
        // Non-position events always pass; position events need a listener and 5 s since the last
        // forwarded one: events at 0 s, 3 s and 6 s forward the first, drop the second (3000 <
        // 5000) and forward the third.
        NavEngineHost.events = { name, data ->
            if (name != "position" || (
                    hasListeners("position") &&
                        SystemClock.elapsedRealtime() - lastPositionAt >= 5000L
                )
            ) {
                if (name == "position") lastPositionAt = SystemClock.elapsedRealtime()
                // Every navState carries a locationOwner decision.
                if (name == "navState") {
                    // locationOwner is "native" only for state "start" and "web" for every other
                    // state.
                    data.put("locationOwner", if (data.optString("state") == "start") "native" else "web")
                }
                notifyListeners(name, JSObject.fromJSONObject(data))
            }
        }
    }

    private fun ok(): JSObject = JSObject().put("ok", true)

    /** Navigation needs the native-map flag (or a forced open on a debuggable build)
     *  and a supported OS. */
    private fun navAllowed(call: PluginCall): Boolean {
        // Unlike showMap, a refusal here rejects, with FLAG_OFF or OS_TOO_OLD, and the caller must
        // return on false.
        val force = call.getBoolean("force", false) == true && NavRoot.isDebuggable(activity)
        if (!flagsRepo.current.nativeMap && !force) { call.reject("native map is off", "FLAG_OFF"); return false }
        if (!FerrostarRoutes.supported) { call.reject("Android 7.1+ only", "OS_TOO_OLD"); return false }
        return true
    }

    /**
     * Returns null for a missing object, a missing or NaN coordinate, or one out of range: {lat:
     * 91, lng: 0} gives null; labels are cut to 160 characters and default to "".
     */
    private fun place(o: JSObject?): Triple<Double, Double, String>? {
        o ?: return null
        val lat = o.optDouble("lat", Double.NaN); val lng = o.optDouble("lng", Double.NaN)
        if (lat.isNaN() || lng.isNaN() || lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        return Triple(lat, lng, o.optString("label", "").take(160))
    }

    @PluginMethod
    fun navigate(call: PluginCall) {
        if (!navAllowed(call)) return
        // PluginCall.reject returns Unit, so returning it both rejects and exits the method.
        val to = place(call.getObject("to")) ?: return call.reject("to {lat,lng} required", "BAD_ARGS")
        val stops = ArrayList<StopsPlan.Stop>()
        call.getArray("stops")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Entries that are not objects or have bad coordinates are skipped silently, so
                // the limit below counts only valid stops.
                place(JSObject.fromJSONObject(arr.optJSONObject(i) ?: continue))?.let {
                    stops += StopsPlan.Stop(it.first, it.second, it.third)
                }
            }
        }
        if (stops.size > 5) return call.reject("max 5 stops", "BAD_ARGS")
        // Unknown avoid values are dropped rather than rejected; a missing array means no
        // avoidances.
        val avoid = call.getArray("avoid")?.let { arr ->
            List(arr.length()) { arr.optString(it) }.filter { it in setOf("tolls", "ferry", "dirt") }
        } ?: emptyList()
        // An invalid or missing from is passed as nulls to TripRequest.
        val from = place(call.getObject("from"))
        activity.runOnUiThread {
            wireEngine()
            val r = root()
            if (r != null) {
                wireRoot(r)
                // The pill's action reopens the map with the current flags; the map is also shown
                // directly once navigation has started.
                r.ensurePill { r.showMap(flagsRepo.current, bridge?.serverUrl) }
            }
            // The engine computes the route itself; the call resolves right away.
            val engine = NavEngineHost.engine(context)
            engine.navigate(
                TripRequest(to.first, to.second, to.third, stops, from?.first, from?.second,
                    avoid = avoid, lang = NavSession.lang),
            )
            if (r != null) r.showMap(flagsRepo.current, bridge?.serverUrl)
            call.resolve(JSObject().put("ok", true))
        }
    }

    @PluginMethod
    fun addStop(call: PluginCall) {
        // Coordinates are read from the top level of the call data, not from a nested object.
        val p = place(call.data) ?: return call.reject("{lat,lng} required", "BAD_ARGS")
        activity.runOnUiThread {
            val engine = NavEngineHost.engineOrNull()
            // Rejects when no engine exists or its trip is inactive, before any stop change is
            // attempted.
            if (engine == null || !engine.isActive) return@runOnUiThread call.reject("not navigating", "NOT_ACTIVE")
            // The engine reports asynchronously; on success the reply carries the updated stops
            // from stateJson, and only the "max-stops" error maps to MAX_STOPS, every other error
            // to ROUTE_FAILED.
            engine.addStop(StopsPlan.Stop(p.first, p.second, p.third)) { ok, err ->
                if (ok) call.resolve(JSObject().put("ok", true).put("stops", engine.stateJson().optJSONArray("stops")))
                else call.reject(err ?: "failed", if (err == "max-stops") "MAX_STOPS" else "ROUTE_FAILED")
            }
        }
    }

    @PluginMethod
    fun removeStop(call: PluginCall) {
        // A missing index rejects here; range handling is left to engine.removeStop.
        val idx = call.getInt("index") ?: return call.reject("index required", "BAD_ARGS")
        activity.runOnUiThread {
            val engine = NavEngineHost.engineOrNull()
            if (engine == null || !engine.isActive) return@runOnUiThread call.reject("not navigating", "NOT_ACTIVE")
            engine.removeStop(idx) { ok, err ->
                if (ok) call.resolve(JSObject().put("ok", true))
                else call.reject(err ?: "failed", "ROUTE_FAILED")
            }
        }
    }

    @PluginMethod
    fun end(call: PluginCall) {
        activity.runOnUiThread {
            // ended is captured before stopping, so it tells whether a trip was active; with
            // nothing active the call still resolves ok with ended=false.
            val ended = NavEngineHost.engineOrNull()?.isActive == true
            // Replay is stopped before the engine ends the trip.
            NavEngineHost.stopReplay()
            NavEngineHost.engineOrNull()?.end()
            call.resolve(JSObject().put("ok", true).put("ended", ended))
        }
    }

    // ── settings ─────────────────────────────────────────────────────────────
    @PluginMethod
    fun setProfile(call: PluginCall) {
        // Builds a whole new profile from the call, so any field left out becomes null, unlike
        // debugNav, which copies the current profile and changes only heightIn.
        NavSession.setProfile(NavSession.TruckProfile(
            heightIn = call.getDouble("heightIn"),
            axles = call.getInt("axles"),
            grossLb = call.getDouble("grossLb"),
            hazmat = call.getBoolean("hazmat"),
        ))
        call.resolve(ok())
    }

    @PluginMethod
    fun setUnits(call: PluginCall) {
        // NavSession.setUnits returns whether the value was accepted, which decides resolve or
        // reject; setLang and setTheme work the same way.
        if (NavSession.setUnits(call.getString("units"))) call.resolve(ok())
        else call.reject("units must be 'imperial' or 'metric'", "BAD_ARGS")
    }

    @PluginMethod
    fun setLang(call: PluginCall) {
        if (NavSession.setLang(call.getString("lang"))) call.resolve(ok())
        else call.reject("lang must be one of ${NavSession.LANGUAGES.sorted()}", "BAD_ARGS")
    }

    @PluginMethod
    fun setTheme(call: PluginCall) {
        if (NavSession.setTheme(call.getString("theme"))) call.resolve(ok())
        else call.reject("theme must be 'day', 'night' or 'auto'", "BAD_ARGS")
    }

    @PluginMethod
    fun setTalkState(call: PluginCall) {
        // Each missing flag counts as false.
        NavSession.setTalkState(
            call.getBoolean("tx", false) == true,
            call.getBoolean("rx", false) == true,
            call.getBoolean("call", false) == true,
        )
        call.resolve(ok())
    }

    /** Runs [then] once the map's style is ready, polling every 150 ms; after 80 tries
     *  it hands over whatever controller exists. */
    private fun whenMapReady(r: NavRoot, tries: Int, then: (NavMapController) -> Unit) {
        // tries starts at 0 and a retry is scheduled through tries 80, so the wait is at most 81
        // delays of 150 ms, about 12.15 s, after which the callback runs only if a controller
        // exists.
        val ctl = r.controller
        if (ctl != null && ctl.ui.styleReady) { then(ctl); return }
        if (tries > 80) { ctl?.let(then); return }  // stop waiting; use whatever controller exists
        Handler(Looper.getMainLooper()).postDelayed({
            whenMapReady(r, tries + 1, then)
        }, 150)
    }

    // ── routing switch ───────────────────────────────────────────────────────
    override fun shouldOverrideLoad(url: Uri): Boolean? {
        // Returning null leaves the load to Capacitor's default handling; returning true stops the
        // WebView from loading the URL.
        val f = flagsRepo.current
        if (!f.nativeMap || !FerrostarRoutes.supported) return null  // WebView renders the road page

        val own = bridge?.serverUrl ?: return null
        val base = Uri.parse(own) ?: return null
        // Only HTTPS URLs whose host matches the server URL's host, ignoring case, are candidates;
        // other schemes or hosts pass through.
        if (url.scheme != "https" || !url.host.equals(base.host, ignoreCase = true)) return null
        if (!NavFlags.isRoadPage(url.path)) return null

        Log.i(TAG, "road page intercepted -> native map")
        // The map is shown on the UI thread after this method has already returned true.
        activity.runOnUiThread {
            root()?.let {
                wireRoot(it)
                it.showMap(flagsRepo.current, bridge?.serverUrl)
            }
        }
        return true
    }
}

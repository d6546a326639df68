/*
 * Keeps one navigation engine for the whole process and wires it to route fetching, voice, the map
 * view and a foreground service. engine() builds it once and hooks its route, puck and event
 * callbacks, so the map follows engine positions and the service runs only while a route is
 * active. startReplay and feedTo drive the engine with synthetic fixes along the trip's first
 * route, and stopReplay cancels them. All scheduling goes through one main-looper handler, so
 * engine posts and replay steps run on the main thread.
 */
package com.garvano.driver.nav

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.garvano.driver.nav.engine.Fix
import com.garvano.driver.nav.engine.NavEngine
import com.garvano.driver.nav.engine.NavVoice
import com.garvano.driver.nav.engine.RoadNavHttp
import com.garvano.driver.nav.engine.RouteResult
import com.garvano.driver.nav.engine.RouteSource
import com.garvano.driver.nav.map.NavMapController
import com.garvano.haultalk.core.nav.LatLng
import com.garvano.haultalk.core.nav.NavCore
import org.json.JSONObject

/** Process-lifetime owner of the [NavEngine]. */
object NavEngineHost {
  /**
   * Assigned in engine() before any callback that reads it is installed.
   */
  private lateinit var appCtx: Context
  private var eng: NavEngine? = null
  var http: RoadNavHttp? = null
    private set
  private var serverUrl: String? = null

  /**
   * Read at every fetch, so setting or clearing it redirects later route requests without
   * rebuilding the engine.
   */
  private var routeOverride: RouteSource? = null
  fun setRouteOverride(s: RouteSource?) { routeOverride = s }
  var voice: NavVoice? = null
    private set
  /** The attached map view; may be null while the engine lives on. Assigning a map
   *  re-attaches the current route. */
  var map: NavMapController? = null
    set(v) {
      field = v
      if (v != null) eng?.trip?.let { v.setRoute(it.map, false) }
    }
  var events: ((String, JSONObject) -> Unit)? = null

  /** True while an offline replay/feed is driving the engine. */
  @Volatile var replaying = false

  private var replay: Runnable? = null
  private val main by lazy { Handler(Looper.getMainLooper()) }

  /**
   * A null url keeps the current client; a new client is built only when the url changes, and the
   * engine's source picks it up on its next fetch.
   */
  fun setServer(url: String?) {
    if (url != null && url != serverUrl) {
      serverUrl = url
      http = RoadNavHttp(url)
    }
  }

  /** Non-creating accessor. */
  fun engineOrNull(): NavEngine? = eng

  /** The one engine, process-lifetime: built on first use against the registered
   *  server + the app context. */
  fun engine(ctx: Context): NavEngine {
    // Later calls return the existing engine and ignore ctx.
    eng?.let { return it }
    appCtx = ctx.applicationContext
    val v = voice ?: NavVoice(appCtx).also { voice = it }
    val source = RouteSource { body, cb ->
      val o = routeOverride ?: http
      if (o != null) o.fetch(body, cb)
      else cb(RouteResult.Fail("no-server", message = "Could not plan the route right now. Try again in a minute."))
    }
    val e = NavEngine(
      source, v,
      post = { r -> main.post(r) },
      postDelayed = { r, ms -> main.postDelayed(r, ms) },
      cancel = { r -> main.removeCallbacks(r) },
    )
    e.heightIn = { NavSession.profile.heightIn }
    e.talk = { Pair(NavSession.talk.tx, NavSession.talk.call) }
    // Last active state seen, so the service is started or stopped only on transitions, not on
    // every route update; onEvent clears it when navigation ends.
    var routeActive = false
    e.onRoute = { t ->
      // Attach the trip's map to the live view if one is up.
      map?.setRoute(t?.map, false)
      val active = e.isActive
      if (active != routeActive) {
        routeActive = active
        // Stopping also hands the map back to its own location source.
        if (active) startService(appCtx) else { NavService.stop(appCtx); map?.useExternalFixes(false) }
      }
    }
    e.onPuck = { lat, lng, brg, spd, prog ->
      map?.let { m ->
        m.useExternalFixes(true)
        // Wraps the engine's position as a platform Location with a fixed 5 m accuracy; bearing
        // and speed are set only when the engine supplies them.
        val loc = Location("ht-nav").apply {
          latitude = lat; longitude = lng; accuracy = 5f
          brg?.let { bearing = it.toFloat() }; spd?.let { speed = it.toFloat() }
          time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        m.pushLocation(loc)
        m.setProgress(prog)
      }
    }
    e.onEvent = { name, ev ->
      if (name == "navState" && ev.optString("state")?.let { it == "end" || it == "error" } == true) {
        if (routeActive) { routeActive = false; NavService.stop(appCtx) }
        map?.useExternalFixes(false)
        replaying = false
      }
      events?.invoke(name, ev)
    }
    eng = e
    return e
  }

  @Suppress("MissingPermission")
  private fun startService(ctx: Context) {
    // Either fine or coarse location permission is enough; with neither, the service is not
    // started.
    val ok = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    if (ok) NavService.start(ctx)
  }

  /**
   * Sim drive: walk the engine up the active route from [startM] at [mps], feeding a
   * real [Fix] every [periodMs] until the end.
   */
  fun startReplay(
    ctx: Context, startM: Double, mps: Double, periodMs: Long = 1000,
    offM: Double = 0.0, offFromM: Double = -1.0, offToM: Double = -1.0,
  ) {
    // Cancels any earlier replay so only one step chain is scheduled.
    stopReplay()
    val e = engine(ctx)
    replaying = true
    var m = startM
    var t = System.currentTimeMillis()
    val step = object : Runnable {
      override fun run() {
        // The chain ends without rescheduling if the trip or route is gone or replaying was
        // cleared.
        val trip = e.trip ?: return
        val rt = trip.map.routes.firstOrNull() ?: return
        if (!replaying) return
        // Position is clamped to the route end, but the bearing is taken at the unclamped
        // distance.
        val pos = rt.pointAt(m.coerceAtMost(rt.length))
        val brg = rt.bearingAt(m)
        // Optional lateral offset: displace the fix sideways between [offFromM] and [offToM].
        var plat = pos[1]; var plng = pos[0]
        // With the default -1 bounds no distance falls in range, so no offset is applied.
        if (offM > 0 && m in offFromM..offToM) {
          val ll = NavCore.offset(LatLng(plat, plng), offM, brg + 90)
          plat = ll.lat; plng = ll.lng
        }
        e.onFix(Fix(plat, plng, 6.0, mps, brg, t))
        // The last fix lands at the route end, then the replay stops itself.
        if (m >= rt.length) { replaying = false; return }
        // Distance grows by mps and timestamps by 1000 ms per step whatever periodMs is, so
        // periodMs 500 at 10 m/s covers 20 m per wall second while fixes stay one second apart.
        m += mps; t += 1000
        main.postDelayed(this, periodMs)
      }
    }
    replay = step
    main.post(step)
  }

  /** Feed six fixes, one second apart, ending at [atM]. */
  fun feedTo(ctx: Context, atM: Double, mps: Double) {
    stopReplay()
    val e = engine(ctx)
    val rt = e.trip?.map?.routes?.firstOrNull() ?: return
    replaying = true
    // Timestamps run from now-6000 to now-1000; for atM 100 and mps 10 the fixes sit at 50, 60 …
    // 100 m, each clamped to the route length.
    val t0 = System.currentTimeMillis() - 6000
    for (i in 5 downTo 0) {
      val at = (atM - i * mps).coerceIn(0.0, rt.length)
      val pos = rt.pointAt(at)
      e.onFix(Fix(pos[1], pos[0], 6.0, mps, rt.bearingAt(at), t0 + (5 - i) * 1000))
    }
  }

  /**
   * Called before each replay or feed to clear any running chain.
   */
  fun stopReplay() {
    replay?.let { main.removeCallbacks(it) }
    replay = null
    replaying = false
  }
}

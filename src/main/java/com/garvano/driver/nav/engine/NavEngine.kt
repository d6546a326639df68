/*
 * Drives turn-by-turn guidance: it takes a route (fetched, or given as JSON) and GPS fixes, and
 * turns them into spoken prompts, events and a published `NavUi`. `pre` parses route JSON into a
 * small shared cache on whatever thread delivers it, then `onFirstRoute` or the reroute, refresh
 * and accept paths call `begin`, which installs a fresh `Navigator` and arms the live-traffic
 * `refresh`. Each `onFix` advances the navigator state, and `onNavigating` derives step, progress,
 * bearing, reached stops, off-route, voice, hazards, incidents and speed before replacing the UI
 * state. The `request` reference acts as a trip token: async results are posted back and dropped
 * when `request` is no longer the same object. The self-reposting `tick` pumps queued prompts,
 * expires alerts and tracks GPS loss while a request exists.
 */
package com.garvano.driver.nav.engine

import com.garvano.haultalk.core.nav.NavCore
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import uniffi.ferrostar.CourseFiltering
import uniffi.ferrostar.GeographicCoordinate
import uniffi.ferrostar.NavState
import uniffi.ferrostar.NavigationControllerConfig
import uniffi.ferrostar.Navigator
import uniffi.ferrostar.Route
import uniffi.ferrostar.RouteDeviationTracking
import uniffi.ferrostar.Speed
import uniffi.ferrostar.TripState
import uniffi.ferrostar.UserLocation
import uniffi.ferrostar.WaypointAdvanceMode
import uniffi.ferrostar.createNavigator
import uniffi.ferrostar.stepAdvanceDistanceEntryAndExit
import uniffi.ferrostar.stepAdvanceDistanceToEndOfStep

/**
 * Turn-by-turn engine. Owns one [Navigator] per route, the stop/hazard/incident/speed-limit
 * watches, prompt gating ([PromptGate]), bearing smoothing ([HeadingSmoother]), reroute
 * debounce/backoff and the live-traffic poll with faster-route offers.
 *
 * [post]/[postDelayed]/[cancel] schedule work on the engine's thread; route fetch results are
 * handed back through [post] and ignored when the request changed in the meantime.
 */
class NavEngine(
  private val routes: RouteSource,
  private val voice: VoiceOut,
  private val post: (Runnable) -> Unit,
  private val postDelayed: (Runnable, Long) -> Unit,
  private val cancel: (Runnable) -> Unit,
  private val clock: () -> Long = System::currentTimeMillis,
) {
  /**
   * Holds the whole screen state: `publish` and `publishNow` copy flags into it, `publishNav`
   * replaces it on every navigating fix, and `endInternal` resets it, keeping only lang and mute.
   */
  private val _ui = MutableStateFlow(NavUi())
  val ui: StateFlow<NavUi> = _ui

  /** Fired whenever the active route changes; null when navigation ends. */
  var onRoute: ((NavTrip?) -> Unit)? = null
  /** (type, data): navState/position/maneuver/hazard/incident/reroute/arrived. */
  var onEvent: ((type: String, data: JSONObject) -> Unit)? = null

  /** Snapped puck position with smoothed bearing: (lat, lng, bearing?, speed m/s?, progressM). */
  var onPuck: ((Double, Double, Double?, Double?, Double) -> Unit)? = null

  /**
   * True from the moment routing starts until `fail` or `endInternal` clears `request`, including
   * the routing and arrived phases.
   */
  val isActive get() = request != null

  // ---- trip lifecycle ----
  private var request: TripRequest? = null
  /**
   * Set only by `begin`; null while the first route is still being fetched.
   */
  var trip: NavTrip? = null
    private set
  private var navigator: Navigator? = null
  private var ferroRoute: Route? = null
  private var state: NavState? = null
  /**
   * `stepIdx` and `progressM` are recomputed on every navigating fix and read by the reroute,
   * refresh and stop paths between fixes.
   */
  private var stepIdx = 0
  private var progressM = 0.0
  /**
   * Remaining-waypoint count at the first navigating fix of the current route; -1 means not yet
   * recorded, and `begin` resets it so stop counting restarts on each route.
   */
  private var wpAtStart = -1
  /**
   * Bumped by every `begin`, so the maneuver key changes on a new route even when `stepIdx` stays
   * the same.
   */
  private var routeVersion = 0
  private var lastFix: Fix? = null
  private var lastFixAt = 0L
  private var lastMoveFix: Fix? = null
  private var stops: List<StopsPlan.Stop> = emptyList()
  /**
   * Number of entries of `stops` already reached on this route; `stops.drop(curReached)` is the
   * list still ahead everywhere in this class.
   */
  private var curReached = 0
  private var error: String? = null
  private var rerouting = false
  /**
   * Set when a caller-less reroute arrives while one is in flight; at most one is remembered and
   * it only runs if still off-route.
   */
  private var reroutePending = false
  private var offline = false
  private var arrivedAt = 0L
  private var alert: AlertUi? = null
  private var alertUntil = 0L
  /**
   * Starts at -1 so the red-alert distance clear cannot fire before `setAlert` has recorded a
   * progress.
   */
  private var progressAtAlert = -1.0
  private var pendingFaster: NavTrip? = null
  private var fasterMin = 0
  private var muted = false
  /**
   * Starts empty so the first navigating fix always emits a `maneuver` event.
   */
  private var lastManeuverKey = ""

  private val picker = VoicePicker()
  private val gate = PromptGate()
  private val hazardWatch = HazardWatch()
  private val speedWatch = SpeedWatch()
  private val offGate = OffRouteGate()
  private val incWatch = IncidentWatch()
  private val heading = HeadingSmoother()

  /** Trips parsed ahead of time, keyed by the raw route JSON; consumed via [tripOf]. */
  private val preparsed = ConcurrentHashMap<String, NavTrip>()

  /**
   * Parses both the `NavTrip` and the Ferrostar `Route` off the engine thread so `begin` needn't
   * parse again; returns `r` unchanged so callers can wrap results inline.
   */
  private fun pre(r: RouteResult): RouteResult {
    if (r is RouteResult.Ok) {
      try {
        // `first()` takes the first parsed route and throws on an empty result, which the catch
        // below absorbs.
        val t = NavTrip.parse(r.raw); t.ferro = FerrostarParse.parse(r.raw.toByteArray()).first()
        // When the size passes 4, one other key is removed; `ConcurrentHashMap` iteration order is
        // not insertion order, so it is not necessarily the oldest entry.
        preparsed[r.raw] = t
        // keep the cache small: evict one entry other than the one just added
        if (preparsed.size > 4) preparsed.keys.firstOrNull { it != r.raw }?.let(preparsed::remove)
      } catch (_: Throwable) {
        // leave unparsed: tripOf() parses it again on the engine thread
      }
    }
    return r
  }

  /**
   * Removing makes each cached trip single-use; a cache miss parses here and leaves `ferro` unset,
   * so `begin` parses the Ferrostar route itself.
   */
  private fun tripOf(raw: String): NavTrip = preparsed.remove(raw) ?: NavTrip.parse(raw)

  /**
   * Half of `Long.MIN_VALUE` keeps `clock() - lastRerouteAt` from overflowing while guaranteeing
   * the first off-route reroute is never debounced.
   */
  private var lastRerouteAt = Long.MIN_VALUE / 2 // for the off-route debounce
  /**
   * `endInternal` doesn't cancel this, but it resets `arrivedAt` to 0, so a pending auto-end does
   * nothing after a trip was ended or replaced.
   */
  private val autoEnd = Runnable { if (arrivedAt != 0L) end() }
  /**
   * Re-checks both conditions at fire time, so a retry after the driver rejoined the route or the
   * trip ended is a no-op.
   */
  private val retryReroute = Runnable { if (offGate.off && request != null) reroute("off-route-retry") }
  private val refresh = Runnable { liveRefresh() }
  /**
   * Reposts itself every 250 ms and stops by returning without reposting once `request` is null;
   * `endInternal` also cancels it.
   */
  private val tick = object : Runnable {
    override fun run() {
      if (request == null) return
      pump()
      val now = clock()
      // gps-lost indicator: no fix for 30 s
      val lost = navigator != null && arrivedAt == 0L && lastFixAt != 0L && now - lastFixAt > 30_000
      if (alert != null && now > alertUntil) {
        // An expiring faster-route alert also withdraws the offer, so `acceptFaster` can't install
        // it afterwards.
        if (alert?.kind == "faster") { pendingFaster = null; fasterMin = 0 }
        alert = null; publishNow()
      }
      // Publishes only when the flag flips, not on every tick.
      if (lost != _ui.value.gpsLost) publishNow()
      postDelayed(this, 250)
    }
  }

  // ============================== lifecycle ==============================

  /** Fetch a route for [req] and start navigating it. */
  fun navigate(req: TripRequest) {
    // No `end` event here, but listeners still get `onRoute(null)` and the previous tick, refresh
    // and retry are cancelled.
    endInternal(emitEnd = false)
    // Only the first five stops are kept; e.g. seven requested stops become five, and the fetch
    // uses that trimmed list.
    request = req; stops = req.stops.take(5); curReached = 0; error = null
    publish("routing")
    // The callback may run on another thread: parsing happens there, then `post` hops back to the
    // engine thread.
    routes.fetch(req.copy(stops = stops)) { r -> val pr = pre(r); post { onFirstRoute(req, pr) } }
    post(tick)
  }

  /** Start navigating a route whose JSON is already at hand. */
  fun start(raw: String, req: TripRequest) {
    endInternal(emitEnd = false)
    request = req; stops = req.stops.take(5); curReached = 0
    // Runs synchronously with `request === req`, so the identity check in `onFirstRoute` passes.
    onFirstRoute(req, RouteResult.Ok(raw))
    post(tick)
  }

  /** Like [start], but parses the route on a background thread first. */
  fun startAsync(raw: String, req: TripRequest, then: () -> Unit) {
    // The thread only warms the cache; `start` then finds the parsed trip through `tripOf`, or
    // parses again if `pre` failed.
    Thread {
      pre(RouteResult.Ok(raw))
      post { start(raw, req); then() }
    }.start()
  }

  private fun onFirstRoute(req: TripRequest, r: RouteResult) {
    // Identity, not equality: any later `navigate`, `start` or end replaces the object even with
    // identical contents.
    if (request !== req) return // ended (or replanned) while routing
    when (r) {
      is RouteResult.Ok -> {
        try {
          begin(tripOf(r.raw), silent = false)
          // Emitted after `begin`, so listeners have already received the trip through `onRoute`.
          emit("navState", JSONObject().put("state", "start").put("to", toJson(req)).put("stops", stopsJson()))
        } catch (e: Exception) { fail(e.message ?: "bad route") }
      }
      is RouteResult.Fail -> fail(r.message ?: r.reason, r.offline)
    }
  }

  private fun fail(msg: String, isOffline: Boolean = false) {
    offline = isOffline; error = msg; publish("idle")
    emit("navState", JSONObject().put("state", "error").put("message", msg).put("offline", isOffline))
    // Clearing `request` stops the tick at its next run and makes late results for this request be
    // dropped.
    request = null
  }

  /** Manual end; emits the `end` navState when a trip was active. */
  fun end() = endInternal(emitEnd = true)

  /**
   * Resets every per-trip field; only mute and UI language survive into the next trip.
   */
  private fun endInternal(emitEnd: Boolean) {
    // Captured before clearing, so the `end` event fires only if a trip or routing was actually in
    // progress.
    val was = request != null
    request = null; trip = null; navigator = null; ferroRoute = null; state = null
    stops = emptyList(); pendingFaster = null; fasterMin = 0; alert = null; error = null
    rerouting = false; reroutePending = false; offline = false; arrivedAt = 0L
    picker.reset(); gate.clear(); hazardWatch.reset(); offGate.reset(); incWatch.reset(); heading.reset()
    cancel(tick); cancel(refresh); cancel(retryReroute); voice.stop()
    _ui.value = NavUi(lang = _ui.value.lang, muted = muted)
    onRoute?.invoke(null)
    if (was && emitEnd) emit("navState", JSONObject().put("state", "end"))
  }

  private fun begin(t: NavTrip, silent: Boolean) {
    // Uses the Ferrostar route parsed by `pre` when present, otherwise parses the raw JSON now; a
    // parse error propagates to the caller's catch.
    val r = t.ferro ?: FerrostarParse.parse(t.raw.toByteArray()).first()
    val cfg = NavigationControllerConfig(
      WaypointAdvanceMode.WaypointWithinRange(120.0),
      stepAdvanceDistanceEntryAndExit(30u, 5u, 50u),
      stepAdvanceDistanceToEndOfStep(20u, 50u),
      RouteDeviationTracking.None, // deviation is handled by OffRouteGate
      CourseFiltering.SNAP_TO_ROUTE,
    )
    trip = t; ferroRoute = r
    // a fresh Navigator per route
    navigator = createNavigator(r, cfg, false)
    // A null state forces `initialState` on the next fix, and the -1 re-baselines stop counting
    // for this route.
    state = null; wpAtStart = -1; routeVersion++
    offGate.reset()
    // silent swap: skip voice for one fix; otherwise reset the voice picker
    if (silent) primeVoice = true else picker.reset()
    offline = false; error = null
    onRoute?.invoke(t)
    // Interval is clamped to 300–1800 s; e.g. `refreshSec` 120 becomes 300 000 ms. Cancelling
    // first keeps a single pending refresh.
    cancel(refresh); postDelayed(refresh, t.refreshSec.coerceIn(300, 1800) * 1000L)
    publish("navigating")
    // Replays the last known fix so position, banner and progress update without waiting for the
    // next GPS fix.
    lastFix?.let(::onFix) // apply the last known fix right away
  }

  private var primeVoice = false

  // ============================== hot GPS path ==============================

  fun onFix(f: Fix) {
    // Stored even without a navigator, so `begin` can replay it and `reroute` and `liveRefresh`
    // can start from it.
    lastFix = f; lastFixAt = clock()
    val nav = navigator ?: return; val t = trip ?: return
    // Missing accuracy defaults to 10 m.
    val u = UserLocation(GeographicCoordinate(f.lat, f.lng), f.accM ?: 10.0,
      null, Instant.ofEpochMilli(f.timeMs),
      f.speedMs?.let { Speed(it, null) })
    val t0 = System.nanoTime()
    val ns = try {
      val cur = state
      // A null update result falls back to re-seeding from this fix.
      if (cur == null) initialState(nav, t, u, f) else (nav.updateUserLocation(u, cur) ?: initialState(nav, t, u, f))
    } catch (_: Exception) { return } // bad fix; keep last state
    lastFerroMs = (System.nanoTime() - t0) / 1_000_000
    state = ns
    when (val ts = ns.tripState) {
      is TripState.Navigating -> onNavigating(t, f, ts)
      is TripState.Complete -> onArrived(t)
      is TripState.Idle -> Unit
    }
  }

  /**
   * Seed the navigator, then advance it to the step containing the current position when the
   * fix lies on the route line.
   */
  private fun initialState(nav: Navigator, t: NavTrip, u: UserLocation, f: Fix): NavState {
    // The navigator starts at the first step; the lines below advance it when the driver begins
    // mid-route.
    var cur = nav.getInitialState(u)
    val loc = NavCore.locate(t.line, t.cumMi, f.lat, f.lng)
    if (loc.off * NavExtras.MI_M > 60.0) return cur // more than 60 m off the line: stay at the first step
    val atM = loc.at * NavExtras.MI_M
    var i = 0
    // Finds the last step starting at least 5 m behind the position; e.g. step starts 0, 400, 900
    // m and 903 m along give i = 1, while 905 m gives i = 2.
    while (i + 1 < t.steps.size && t.stepStartM[i + 1] <= atM - 5) i++
    repeat(i) { cur = nav.advanceToNextStep(cur) }
    if (i > 0) cur = nav.updateUserLocation(u, cur) // re-project on the advanced step
    return cur
  }

  private fun onNavigating(t: NavTrip, f: Fix, ts: TripState.Navigating) {
    val now = clock()
    // Steps consumed so far; e.g. 10 steps with 7 remaining gives index 3, clamped into the valid
    // range.
    stepIdx = (t.steps.size - ts.remainingSteps.size).coerceIn(0, maxOf(0, t.steps.size - 1))
    val dToMan = ts.progress.distanceToNextManeuver
    // E.g. `totalM` 12 000 with 4 500 m remaining gives 7 500 m of progress.
    progressM = (t.totalM - ts.progress.distanceRemaining).coerceIn(0.0, t.totalM)
    val snap = ts.snappedUserLocation.coordinates
    val snapDistM = NavCore.dist(f.lat, f.lng, snap.lat, snap.lng) * NavExtras.MI_M
    val progMi = progressM / NavExtras.MI_M
    val brgToSnapped = NavCore.routeBearing(t.line, t.cumMi, progMi, NavCore.lookAhead(f.speedMs))
    // Speeds above 1.6 m/s count as moving; an unknown speed counts as stopped.
    val moving = (f.speedMs ?: 0.0) > 1.6
    // own movement bearing, from fixes at least 15 m apart
    val moveBrg = lastMoveFix?.let { (NavCore.dist(it.lat, it.lng, f.lat, f.lng) * NavExtras.MI_M >= 15.0)
      .let { m -> if (m) NavCore.brg(it.lat, it.lng, f.lat, f.lng) else null } }
    // The anchor moves only on the first fix or when a movement bearing was produced, so short
    // moves accumulate until 15 m.
    if (lastMoveFix == null || moveBrg != null) lastMoveFix = f
    // prefer the route direction near the line; otherwise the fix course
    val rawBearingPick = if (snapDistM < 30.0 && brgToSnapped != null) brgToSnapped else f.courseDeg
    val bearing = heading.step(now, rawBearingPick, f.speedMs, moveBrg)

    // reached stops
    val wpNow = ts.remainingWaypoints.size
    if (wpAtStart < 0) wpAtStart = wpNow
    // E.g. `wpAtStart` 4 and 2 remaining gives 2 reached, capped at the number of stops.
    val reached = minOf(stops.size, (wpAtStart - wpNow).coerceAtLeast(0))
    if (reached > curReached) {
      curReached = reached
      val sp = Prompt(NavLang.t("You've arrived at stop {n}. Continuing to the next stop.", t.lang, mapOf("n" to "$curReached")),
        lang = t.lang, cat = "info", key = "stop$curReached")
      say(sp); emit("arrived", JSONObject().put("stop", curReached).put("final", false))
    }

    // off-route hysteresis (debounce lives in reroute())
    val brgDiff = if (f.courseDeg != null && brgToSnapped != null && moving) NavFmt.angDiff(f.courseDeg, brgToSnapped) else null
    if (offGate.step(snapDistM, f.accM, brgDiff, moving)) reroute("off-route")
    val off = offGate.off

    // maneuver voice
    val step = t.steps.getOrNull(stepIdx)
    // No maneuver prompts while off-route or rerouting.
    if (step != null && !off && !rerouting) {
      val vi = picker.pick(stepIdx, step.voiceInstructions, dToMan)
      if (vi != null && !primeVoice) {
        val depart = vi.stage == "depart"
        val ui = Banners.forStep(step, dToMan)
        val en = if (depart) "Head out." else EnglishSpeech.stage(vi.stage, vi.distanceAlongGeometry) +
          EnglishSpeech.maneuver(ui?.type ?: step.maneuver.type, ui?.modifier, ui?.exit,
            ui?.let { listOfNotNull(it.shield, it.primary).joinToString(", ") }, ui?.roundaboutExit, vi.stage)
        // Keyed by step and stage, so every announcement stage of every step is a distinct prompt.
        say(Prompt(vi.announcement, cat = if (vi.stage == "now") "now" else "turn", key = "s$stepIdx:${vi.stage}",
          lang = t.lang).withEnglish(en))
      }
      // Cleared on the first fix that reaches this branch, whether or not an instruction was
      // picked.
      primeVoice = false
    }

    // hazards + gated bridge alert
    for (a in hazardWatch.step(progressM, t.hazards, heightIn())) {
      val en = EnglishSpeech.hazard(a.hazard, a.stageM, a.red)
      say(Prompt(a.text, cat = if (a.red) "red" else "hazard", key = "h${a.hazard.id}:${a.stageM}", lang = t.lang, red = a.red).withEnglish(en))
      if (a.red) voice.chime(true)
      // a red alarm replaces any alert; others never replace a red one
      val cur = alert
      // A red hazard always takes the alert slot; a non-red one only when the slot is empty or
      // holds a non-red alert.
      if (a.red || cur == null || !cur.red) {
        val kind = when (a.hazard.kind) { "closed" -> "closed"; else -> "bridge" }
        val titleKey = when (a.hazard.kind) { "low" -> "Low bridge"; "scale" -> "Weigh station"; else -> "Road closed" }
        // append the clearance to the title, bidi-isolated
        val c = a.hazard.clear?.let { prettyClear(it) }.orEmpty()
        // The clearance is wrapped in Unicode directional-isolate marks so it renders correctly
        // inside right-to-left titles.
        val title = NavLang.t(titleKey, t.lang) + (if (c.isNotEmpty()) " \u2066$c\u2069" else "")
        val sub = if (a.red && a.hazard.kind == "low") NavLang.t("Bridge lower than your truck", t.lang) else null
        // A TTL of 0 sets `alertUntil` to `Long.MAX_VALUE`, so red alerts never expire on the
        // tick; they clear by distance below.
        setAlert(AlertUi(kind, a.red, title, sub, a.aheadM), ttlMs = if (a.red) 0 else 12_000)
      }
      emit("hazard", JSONObject().put("kind", a.hazard.kind).put("red", a.red).put("aheadM", a.aheadM.toInt())
        .put("clearIn", a.hazard.clearIn ?: JSONObject.NULL).put("text", a.text))
    }

    // incidents
    for ((inc, ip) in incWatch.step(progressM, t.incidents, t.isHighway(stepIdx))) {
      // An incident without an along-route distance is treated as being at the current position,
      // i.e. 0 m ahead.
      val at = inc.alongM ?: progressM
      val ahead = at - progressM
      val word = incWatch.word(inc.type, inc.closed)
      say(Prompt("${NavLang.t(word, t.lang)}, ${NavFmt.dist(ahead, t.lang)}", cat = "incident", key = "i${inc.id}:$ip", lang = t.lang)
        .withEnglish("$word ahead, in ${NavCore.fmtDist(ahead / NavExtras.MI_M).replace(" mi", " miles").replace(" ft", " feet") }."))
      // Incident alerts never replace a red alert.
      if (alert?.red != true) setAlert(AlertUi("incident", inc.closed, NavLang.t(word, t.lang), null, ahead), ttlMs = 15_000)
      emit("incident", JSONObject().put("id", inc.id).put("type", inc.type).put("aheadM", ahead.toInt()).put("prompt", ip.name.lowercase()))
    }

    // speed limit watch
    val mph = f.speedMs?.times(2.23694)
    val sw = speedWatch.step(now, mph, speedWatch.limitAt(t.route.speedLimits, progressM))
    if (sw.chime && !muted) voice.chime(false)
    // clear a red alert once it is 40 m behind
    alert?.let { a -> a.distM?.let { d -> if (a.red && progressAtAlert >= 0 && progressM > progressAtAlert + d + 40) alert = null } }

    // Combines route version and step, so a new maneuver event fires on step changes and on every
    // new route.
    val mk = "$routeVersion:$stepIdx"
    if (mk != lastManeuverKey) {
      lastManeuverKey = mk; val ui = step?.let { Banners.forStep(it, dToMan) }
      emit("maneuver", JSONObject().put("stepIdx", stepIdx).put("type", ui?.type ?: "").put("modifier", ui?.modifier ?: "")
        .put("text", ui?.primary ?: "").put("exit", ui?.exit ?: JSONObject.NULL).put("distM", dToMan.toInt()))
    }
    // The puck uses the snapped coordinate, not the raw fix.
    onPuck?.invoke(snap.lat, snap.lng, bearing, f.speedMs, progressM)
    emit("position", JSONObject().put("lat", f.lat).put("lng", f.lng).put("speed", f.speedMs ?: JSONObject.NULL)
      .put("bearing", bearing ?: JSONObject.NULL).put("progressM", progressM.toInt()))
    publishNav(t, ts.progress.durationRemaining, ts.progress.distanceRemaining, dToMan, mph, sw)
  }

  private fun setAlert(a: AlertUi, ttlMs: Long) {
    alert = a; progressAtAlert = progressM
    alertUntil = if (ttlMs > 0) clock() + ttlMs else Long.MAX_VALUE
  }

  /** Feet and inch marks become primes; empty when no digit is left. */
  private fun prettyClear(c: String): String {
    // E.g. `13' 6"` becomes `13′ 6″`.
    val s = c.replace(Regex("""'\s*"""), "′ ").replace("\"", "″").trim()
    return if ("""\d""".toRegex().containsMatchIn(s)) s else ""
  }

  private fun onArrived(t: NavTrip) {
    // Runs once per trip, although the navigator keeps reporting `Complete` on later fixes.
    if (arrivedAt != 0L) return
    arrivedAt = clock()
    say(Prompt(NavLang.t("You have arrived", t.lang), lang = t.lang, cat = "now", key = "arrived").withEnglish("You have arrived."))
    emit("arrived", JSONObject().put("final", true).put("to", request?.let { toJson(it) } ?: JSONObject.NULL))
    emit("navState", JSONObject().put("state", "arrive"))
    publish("arrived")
    // Ends the trip 90 s after arrival unless something has reset `arrivedAt` first.
    postDelayed(autoEnd, 90_000) // auto-end
  }

  // ============================== routing verbs ==============================

  /** Force-replan from the last fix (debounced; one in flight; max one queued). [then] = caller result. */
  fun reroute(reason: String, then: ((Boolean) -> Unit)? = null) {
    val req = request ?: return; val fix = lastFix
    // A caller with a callback gets an immediate false with error "busy"; a caller-less request is
    // queued instead.
    if (rerouting) { if (then != null) { error = "busy"; then(false) } else reroutePending = true; return }
    // off-route reroutes run at most once per 8 s
    if (reason.startsWith("off-route") && clock() - lastRerouteAt < 8_000) {
      cancel(retryReroute); postDelayed(retryReroute, 8_000); return
    }
    lastRerouteAt = clock()
    rerouting = true
    if (reason == "off-route") say(Prompt(NavLang.t("Rerouting", req.lang), lang = req.lang, cat = "info", key = "rr").withEnglish("Rerouting."))
    publishNow() // rerouting spinner
    val ahead = stops.drop(curReached)
    // Starts from the last fix, or the original origin when no fix exists, and routes only through
    // stops not yet reached.
    val newReq = req.copy(stops = ahead, fromLat = fix?.lat ?: req.fromLat, fromLng = fix?.lng ?: req.fromLng)
    emit("reroute", JSONObject().put("state", "start").put("reason", reason))
    routes.fetch(newReq) { r ->
      val pr = pre(r)
      post {
      // `replan` updates `request` before calling `reroute`, so `req` here is already the
      // replanned request and still matches.
      if (request !== req) return@post // canceled mid-flight: never install/announce a replaced trip
      rerouting = false
      when (pr) {
        is RouteResult.Ok -> try {
          // The new route starts after the reached stops, so counting restarts at zero.
          val t = tripOf(pr.raw); stops = ahead; curReached = 0
          this.request = req.copy(stops = ahead)
          begin(t, silent = false)
          emit("reroute", JSONObject().put("state", "done").put("reason", reason).put("ok", true))
          then?.invoke(true)
        } catch (e: Exception) { rerouteFailed(reason, false, e.message, then) }
        is RouteResult.Fail -> rerouteFailed(reason, pr.offline, pr.message ?: pr.reason, then)
      }
      // A queued reroute runs only if the gate still reports off-route once this one settles.
      if (reroutePending) { reroutePending = false; if (offGate.off) reroute("off-route-retry") }
      }
    }
  }

  private fun rerouteFailed(reason: String, isOffline: Boolean, msg: String?, then: ((Boolean) -> Unit)?) {
    offline = isOffline; error = msg
    emit("reroute", JSONObject().put("state", "failed").put("reason", reason).put("ok", false).put("offline", isOffline))
    // retry only off-route failures, after 15 s
    if (reason.startsWith("off-route")) { cancel(retryReroute); postDelayed(retryReroute, 15_000) }
    then?.invoke(false); publishNow()
  }

  /** Live-traffic poll: offers a faster route, or swaps silently to a near-identical one. */
  fun liveRefresh() {
    // Needs an active request, a trip and a known fix; it is skipped during reroutes and after
    // arrival.
    val req = request ?: return; val t = trip ?: return; val fix = lastFix ?: return
    if (rerouting || arrivedAt != 0L) return
    val newReq = req.copy(stops = stops.drop(curReached), fromLat = fix.lat, fromLng = fix.lng, live = true)
    routes.fetch(newReq) { r ->
      val pr = pre(r)
      post {
      // Also checks the trip, since a reroute or swap replaces it; those paths arm their own
      // refresh through `begin`.
      if (request !== req || trip !== t) return@post
      postDelayed(refresh, t.refreshSec.coerceIn(300, 1800) * 1000L) // re-arm only on the same trip
      // A failed fetch only updates the offline indicator.
      if (pr !is RouteResult.Ok) { offline = (pr as RouteResult.Fail).offline; publishNow(); return@post } // offline dot
      val nt = runCatching { tripOf(pr.raw) }.getOrElse {
        return@post // unparseable: keep quiet
      }
      offerOrSwap(t, nt)
      }
    }
  }

  fun offerOrSwap(t: NavTrip, nt: NavTrip) {
    val curSecs = _ui.value.leftS
    // Positive minutes saved means an offer; 0 or less falls through to the silent-swap check.
    val minGain = FasterRoute.minutesSaved(curSecs, nt.route.duration, t.lineAhead(progressM), nt.line)
    if (minGain > 0) {
      pendingFaster = nt; fasterMin = minGain
      setAlert(AlertUi("faster", false, NavLang.t("Faster route found", t.lang),
        NavLang.t("Saves {n} min with traffic now", t.lang, mapOf("n" to NavLang.digits("$minGain", t.lang))), null, minGain), ttlMs = 30_000)
      say(Prompt(NavLang.t("Faster route found. It saves {n} minutes.", t.lang, mapOf("n" to "$minGain")),
        lang = t.lang, cat = "info", key = "faster").withEnglish("Faster route found. It saves $minGain minutes."))
      emit("reroute", JSONObject().put("state", "offer")
        .put("minutes", minGain))
      publishNow()
    } else {
      // mostly the same line as ahead: swap silently
      val same = NavCore.sameShare(t.lineAhead(progressM), nt.line, 0.05)
      // Swaps only when at least 80% of the new line matches the line ahead; otherwise the result
      // is discarded.
      if (same >= 0.8) {
        stops = stops.drop(curReached); curReached = 0
        begin(nt, silent = true)
      }
    }
  }

  fun acceptFaster() {
    // The offer is consumed here, so a second call does nothing.
    val nt = pendingFaster ?: return
    pendingFaster = null; alert = null; fasterMin = 0
    stops = stops.drop(curReached); curReached = 0
    begin(nt, silent = false)
    emit("reroute", JSONObject().put("state", "done").put("reason", "faster").put("ok", true))
  }

  /**
   * Dismissing a faster-route alert also withdraws its offer.
   */
  fun dismissAlert() { if (alert?.kind == "faster") { pendingFaster = null; fasterMin = 0 }; alert = null; publishNow() }

  // ============================== stops / replan ==============================

  /** Insert a stop into the remaining ones and replan; cb(true, null) / (false, "max-stops" | msg). */
  fun addStop(s: StopsPlan.Stop, cb: (Boolean, String?) -> Unit) {
    val t = trip ?: return cb(false, "not navigating")
    val ahead = stops.drop(curReached)
    // Insertion is planned against the line ahead; a null result means no room for another stop.
    val ns = StopsPlan.insert(ahead, s, t.lineAhead(progressM)) ?: return cb(false, "max-stops")
    replan(ns, "Stop added. Route updated.", cb)
  }

  fun removeStop(k: Int, cb: (Boolean, String?) -> Unit) {
    val ahead = stops.drop(curReached)
    // `k` indexes the stops still ahead, not the original list.
    if (k !in ahead.indices) return cb(false, "no such stop")
    replan(StopsPlan.remove(ahead, k), "Stop removed. Route updated.", cb)
  }

  private fun replan(ns: List<StopsPlan.Stop>, okWords: String, cb: (Boolean, String?) -> Unit) {
    val req = request ?: return cb(false, "not navigating")
    // The old stops and reached count are kept so a failed reroute can roll back.
    val old = stops; val oldReached = curReached
    stops = ns; curReached = 0
    // `request` must change before `reroute`, which captures it and uses its identity to accept
    // the result.
    req.also { request = it.copy(stops = ns) }
    reroute("stops") { ok ->
      if (ok) { say(Prompt(NavLang.t(okWords, req.lang), lang = req.lang, cat = "info", key = "replan").withEnglish(okWords)); cb(true, null) }
      else { stops = old; curReached = oldReached; request = req; cb(false, error ?: "failed") }
      publishNow()
    }
  }

  // ============================== voice mute / lang ==============================

  fun setMuted(m: Boolean) { muted = m; if (m) { gate.clear(); voice.stop() }; publishNow() }
  fun setLang(l: String) { _ui.value = _ui.value.copy(lang = l) }

  // ============================== internals ==============================

  private fun say(p: Prompt) { if (muted && !p.red) return; gate.offer(p); pump() }

  /**
   * Also called from every tick, so queued prompts are released once the talk state allows.
   */
  private fun pump() {
    val (talking, onCall) = talk()
    gate.next(clock(), talking, onCall)?.let { voice.speak(it) }
  }

  private fun publish(phase: String) {
    val active = request != null
    _ui.value = _ui.value.copy(active = active, phase = phase, destination = request?.toLabel ?: "",
      lang = request?.lang ?: _ui.value.lang, rerouting = rerouting, offline = offline,
      muted = muted, routeVersion = routeVersion, error = error, alert = alert)
  }

  /** Re-publish the flags (alert, reroute, offline, gps, mute) without touching progress. */
  private fun publishNow() {
    val active = request != null; val t = trip
    // Unlike the tick check, this ignores arrival, so a long silence after arrival can still show
    // GPS lost.
    val lost = lastFixAt != 0L && clock() - lastFixAt > 30_000 && navigator != null
    _ui.value = _ui.value.copy(active = active, alert = alert, rerouting = rerouting, offline = offline,
      gpsLost = lost, muted = muted, restrictionSay = t?.route?.let { if (it.restrictionWarning) it.restrictionSay else null },
      error = error)
  }

  private fun publishNav(t: NavTrip, leftS: Double, leftM: Double, toMan: Double, mph: Double?, sw: SpeedWatch.Result) {
    val now = clock(); val step = t.steps.getOrNull(stepIdx)
    val ahead = stops.drop(curReached)
    // use the route's waypoint distances while they line up with the stops; otherwise locate
    // each stop on the line (null when it is off the line)
    val parallel = t.waypointAtM.size == stops.size + 1
    val wpDists = ahead.mapIndexed { j, s ->
      if (parallel) t.waypointAtM.getOrNull(curReached + j)
      else NavCore.locate(t.line, t.cumMi, s.lat, s.lng).takeIf { it.off < 1.0 }?.let { it.at * NavExtras.MI_M }
    }
    // Stops without a distance are treated as at the route's end when estimating ETAs.
    val wpM = wpDists.map { it ?: t.totalM }
    val etas = StopsPlan.etas(wpM, progressM, t.totalM, leftS, now)
    val stopRows = ahead.mapIndexed { j, s -> StopUi(s.label, etas.getOrNull(j), wpDists[j]?.let { it - progressM }, false) }
    val phase = if (arrivedAt != 0L) "arrived" else "navigating"
    val lang = t.lang
    val banner = step?.let { Banners.forStep(it, toMan) }
    // The following maneuver is shown only when the next one is closer than one mile.
    val next = if (toMan < NavExtras.MI_M) Banners.nextNext(t.steps, stepIdx) else null
    val etaMs = now + (leftS * 1000).toLong()
    _ui.value = NavUi(
      active = true, phase = phase, lang = lang, destination = request?.toLabel ?: "",
      banner = banner, distToManeuverM = toMan, nextBanner = next,
      etaMs = etaMs, leftS = leftS, leftM = leftM, trafficMin = t.route.trafficMin, speedMph = mph, offline = offline,
      limitMph = sw.limit, overLimit = sw.over, gpsLost = false,
      alert = alert, stops = stopRows, rows = Banners.rows(t.steps, stepIdx, toMan).take(40),
      rerouting = rerouting, muted = muted, stepIdx = stepIdx, progressM = progressM,
      routeVersion = routeVersion, restrictionSay = t.route.restrictionSay.takeIf { t.route.restrictionWarning }, error = error,
    )
  }

  /** Snapshot of the navigation state as JSON. */
  fun stateJson(): JSONObject {
    // Reads the published UI rather than live fields, so it reflects the last publish.
    val u = _ui.value; val r = request
    return JSONObject()
      .put("active", r != null).put("phase", u.phase)
      .put("to", r?.let { toJson(it) } ?: JSONObject.NULL)
      .put("stops", stopsJson())
      .put("nextManeuver", u.banner?.let {
        JSONObject().put("type", it.type).put("modifier", it.modifier ?: JSONObject.NULL)
          .put("text", it.primary).put("exit", it.exit ?: JSONObject.NULL).put("distM", u.distToManeuverM.toInt())
      } ?: JSONObject.NULL)
      .put("etaEpoch", u.etaMs ?: JSONObject.NULL)
      .put("milesLeft", if (r != null && trip != null) (Math.round(u.leftM / NavExtras.MI_M * 10) / 10.0) else JSONObject.NULL)
      .put("offline", u.offline).put("rerouting", u.rerouting)
  }

  private fun toJson(r: TripRequest) = JSONObject().put("lat", r.toLat).put("lng", r.toLng).put("label", r.toLabel)

  /**
   * Lists only stops still ahead.
   */
  private fun stopsJson() = JSONArray().also { a -> stops.drop(curReached).forEach {
    a.put(JSONObject().put("lat", it.lat).put("lng", it.lng).put("label", it.label)) } }

  private fun emit(type: String, data: JSONObject) = onEvent?.invoke(type, data)

  private fun Prompt.withEnglish(en: String) = copy(english = en)

  val currentStops get() = stops
  val currentRequest get() = request
  var heightIn: () -> Double? = { null } // vehicle height supplier; null when unknown
  var talk: () -> Pair<Boolean, Boolean> = { Pair(false, false) } // talk state handed to the prompt gate
  var lastFerroMs = 0L // duration of the last navigator update in ms
    private set
  fun debugOffer(minutes: Int) {
    // Offers the current trip itself, so accepting restarts the same route; the alert lasts 120 s.
    val t = trip ?: return
    pendingFaster = t; fasterMin = minutes
    setAlert(AlertUi("faster", false, NavLang.t("Faster route found", t.lang),
      NavLang.t("Saves {n} min with traffic now", t.lang, mapOf("n" to NavLang.digits("$minutes", t.lang))), null, minutes), ttlMs = 120_000)
    publishNow()
  }
}

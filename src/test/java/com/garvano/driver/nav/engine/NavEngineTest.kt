/*
 * Tests NavEngine's trip rules on a synthetic straight route, with time driven entirely by the
 * test. The route helper builds response JSON over hand-made points. The engine's post,
 * postDelayed and cancel hooks put runnables on a queue keyed by due time, and the clock hook
 * reads the variable now. advance runs the queued work in time order up to a target time. fix
 * first advances one second and then feeds a GPS fix a given distance north of the start,
 * optionally shifted east, so each fix moves position and time together. The lists spoken, chimes,
 * events and asked record what the engine did, and answer decides the result of every route
 * request.
 */
package com.garvano.driver.nav.engine

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The engine's driving rules, run through NavEngine on a hand-made route and a manual clock. */
class NavEngineTest {

  // ---- fixture: a straight 3 km route north, legs split at the stops ----

  private val lng0 = -97.3
  /**
   * mPerDeg is the length of one degree of latitude on a sphere of radius 6371008.8 m, about
   * 111195 m. north(m) turns metres north into a latitude.
   */
  private val lat0 = 32.7
  private val mPerDeg = 6371008.8 * Math.PI / 180
  private fun north(m: Double) = lat0 + m / mPerDeg

  /**
   * Encodes points in the polyline format at six decimal places, with each latitude and longitude
   * written as a delta from the previous point.
   */
  private fun enc(pts: List<DoubleArray>): String {
    val sb = StringBuilder(); var pa = 0L; var po = 0L
    fun put(v: Long) {
      // Zigzag step: a negative value becomes the inverted left shift, so -1 maps to 1 and 1 maps
      // to 2, and the sign ends up in the lowest bit.
      var x = if (v < 0) (v shl 1).inv() else v shl 1
      // Emits 5-bit groups, lowest first, and sets 0x20 on every group but the last. Adding 63
      // keeps each character printable: a final x of 2 becomes 'A'.
      while (x >= 0x20) { sb.append(((0x20L or (x and 0x1f)) + 63).toInt().toChar()); x = x shr 5 }
      sb.append((x + 63).toInt().toChar())
    }
    // Each point is [lat, lng]. Both are rounded to millionths before their deltas are taken.
    for (p in pts) { val a = Math.round(p[0] * 1e6); val o = Math.round(p[1] * 1e6); put(a - pa); put(o - po); pa = a; po = o }
    return sb.toString()
  }

  /**
   * Haversine distance on the same sphere as mPerDeg, so points built with north() 100 m apart
   * measure 100 m.
   */
  private fun dist(a: DoubleArray, b: DoubleArray): Double {
    val dLat = Math.toRadians(b[0] - a[0]); val dLng = Math.toRadians(b[1] - a[1])
    val h = Math.sin(dLat / 2).let { it * it } +
      Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2).let { it * it }
    return 2 * 6371008.8 * Math.asin(Math.sqrt(h))
  }

  /**
   * Locations are written longitude first.
   */
  private fun loc(p: DoubleArray) = JSONArray().put(p[1]).put(p[0])

  /** Route JSON over [pts] (lat, lng) with a leg ending at each index of [legEnds]. */
  private fun route(pts: List<DoubleArray>, legEnds: List<Int>, dur: Double, extra: JSONObject = JSONObject()): String {
    // The waypoint list opens with Start at the first point. One waypoint follows per leg end.
    val legs = JSONArray(); val wps = JSONArray().put(JSONObject().put("location", loc(pts[0])).put("name", "Start"))
    var from = 0; var total = 0.0
    for ((k, to) in legEnds.withIndex()) {
      // Each leg includes both of its end indices, so consecutive legs share their boundary point.
      val seg = pts.subList(from, to + 1)
      val len = seg.zipWithNext { a, b -> dist(a, b) }.sum()
      // Leg time is the route duration scaled by leg length over 3000 m: a 1500 m leg of a 3000 s
      // route gets 1500 s.
      val d = dur * len / 3000
      // The depart step carries the whole leg geometry. It has two voice instructions, one at the
      // leg's full length and one 60 m before its end, and one banner.
      val depart = JSONObject().put("geometry", enc(seg)).put("distance", len).put("duration", d).put("name", "Main Street")
        .put("maneuver", JSONObject().put("type", "depart").put("location", loc(seg[0])).put("bearing_after", 0))
        .put("voiceInstructions", JSONArray()
          .put(JSONObject().put("distanceAlongGeometry", len).put("announcement", "Head north on Main Street").put("haultalk:stage", "depart"))
          .put(JSONObject().put("distanceAlongGeometry", 60).put("announcement", "You have arrived").put("haultalk:stage", "now")))
        .put("bannerInstructions", JSONArray().put(JSONObject().put("distanceAlongGeometry", len)
          .put("primary", JSONObject().put("text", "Main Street").put("type", "arrive").put("modifier", "straight"))))
      // The arrive step has zero length, its geometry being the last point twice.
      val arrive = JSONObject().put("geometry", enc(listOf(seg.last(), seg.last()))).put("distance", 0).put("duration", 0)
        .put("name", "Main Street").put("maneuver", JSONObject().put("type", "arrive").put("location", loc(seg.last())))
      legs.put(JSONObject().put("steps", JSONArray().put(depart).put(arrive)).put("distance", len).put("duration", d).put("summary", ""))
      // Only the final leg's waypoint is marked destination; earlier ones are stops.
      wps.put(JSONObject().put("location", loc(seg.last())).put("name", "Stop ${k + 1}")
        .put("haultalk:kind", if (k == legEnds.size - 1) "destination" else "stop"))
      // The next leg starts at this leg's end index.
      total += len; from = to
    }
    val r = JSONObject().put("geometry", enc(pts)).put("distance", total).put("duration", dur).put("weight", dur)
      .put("weight_name", "routability").put("legs", legs)
    // Copies each extra key onto the route object. This is how the tests attach hazards and speed
    // limits.
    extra.keys().forEach { r.put(it, extra.get(it)) }
    return JSONObject().put("code", "Ok").put("routes", JSONArray().put(r)).put("waypoints", wps).put("haultalk:incidents", JSONArray())
      .put("haultalk:meta", JSONObject().put("lang", "en").put("refreshSec", 300)).toString()
  }

  /**
   * 31 points, 100 m apart, from 0 to 3000 m north.
   */
  private val line = (0..30).map { doubleArrayOf(north(it * 100.0), lng0) }
  /**
   * A single leg with 3000 s for 3000 m.
   */
  private val plain = route(line, listOf(30), 3000.0)

  // ---- engine harness: manual clock and queue, recording voice and events ----

  private var now = 1_000_000L
  /**
   * Pending runnables paired with their due time on the test clock.
   */
  private val queue = ArrayList<Pair<Long, Runnable>>()
  private val spoken = ArrayList<Prompt>()
  private val chimes = ArrayList<Boolean>()
  private val events = ArrayList<Pair<String, JSONObject>>()
  private val asked = ArrayList<TripRequest>()
  private var answer: (TripRequest) -> RouteResult = { RouteResult.Ok(plain) }

  private val voice = object : VoiceOut {
    override fun speak(p: Prompt) { spoken += p }
    override fun chime(red: Boolean) { chimes += red }
    override fun stop() {}
  }

  /**
   * The route callback records each request and answers at once with answer. cancel removes queued
   * entries by identity, so only that exact runnable is dropped.
   */
  private val engine = NavEngine(
    { req, cb -> asked += req; cb(answer(req)) }, voice,
    post = { r -> queue += now to r },
    postDelayed = { r, ms -> queue += (now + ms) to r },
    cancel = { r -> queue.removeAll { it.second === r } },
    clock = { now },
  ).also { it.onEvent = { type, data -> events += type to data } }

  /**
   * Repeatedly runs the earliest task due by the target time, including tasks posted while this
   * loop is running. Ties run in insertion order because minByOrNull keeps the first minimum.
   */
  private fun advance(ms: Long) {
    val end = now + ms
    while (true) {
      val next = queue.filter { it.first <= end }.minByOrNull { it.first } ?: break
      // now moves to the task's due time before the task runs, so the engine's clock reads
      // correctly inside it. maxOf keeps the clock from going backwards.
      queue.remove(next); now = maxOf(now, next.first); next.second.run()
    }
    // The clock always ends exactly at the target, even when no task fell due.
    now = end
  }

  /**
   * Each fix comes one second after the last, so fixes at 50 m steps imply 50 m/s of travel. The
   * eastward metres are divided by the length of a degree of longitude at lat0, which is mPerDeg
   * times cos(lat0).
   */
  private fun fix(m: Double, mps: Double = 20.0, eastM: Double = 0.0) {
    advance(1000)
    engine.onFix(Fix(north(m), lng0 + eastM / (mPerDeg * Math.cos(Math.toRadians(lat0))), 5.0, mps, 0.0, now))
  }

  /**
   * The destination is always 3000 m north, the end of the line. advance(0) runs anything navigate
   * posted for now.
   */
  private fun start(stops: List<StopsPlan.Stop> = emptyList()) {
    engine.navigate(TripRequest(north(3000.0), lng0, "Depot", stops))
    advance(0)
  }

  private fun events(type: String) = events.filter { it.first == type }.map { it.second }

  // ---- rules ----

  @Test
  fun offRouteReroutesOnceDebouncedAndRetriesAfterFailure() {
    // Two fixes on the line come before any off-route fix.
    start()
    fix(0.0); fix(20.0)
    // three moving fixes 300 m east of the line turn the gate off route; the server is unreachable
    answer = { RouteResult.Fail("network", offline = true) }
    // Two off-route fixes are not enough; only the first route request has been made.
    fix(40.0, eastM = 300.0); fix(60.0, eastM = 300.0)
    assertEquals(1, asked.size)
    // The third off-route fix triggers the reroute. advance(0) runs the posted work.
    fix(80.0, eastM = 300.0); advance(0)
    assertEquals(2, asked.size)
    // The reroute starts from the latest fix.
    assertEquals(north(80.0), asked[1].fromLat!!, 1e-9)
    assertEquals("Rerouting", spoken.last().text)
    assertEquals("failed", events("reroute").last().getString("state"))
    // a failed off-route reroute is retried after 15 s
    answer = { RouteResult.Ok(plain) }
    // The 15 s retry is answered Ok this time.
    advance(15_000)
    assertEquals(3, asked.size)
    assertEquals("done", events("reroute").last().getString("state"))
    // still off the new route: within 8 s of the last one it waits, then retries once
    fix(80.0, eastM = 300.0); fix(80.0, eastM = 300.0)
    // These two fixes come only about 2 s after the last reroute, so no request is sent yet. Eight
    // more seconds bring the count to four.
    assertEquals(3, asked.size)
    advance(8_000)
    assertEquals(4, asked.size)
  }

  @Test
  fun stopsAreReachedThenArrivalEndsTheTripAfter90s() {
    // Two legs split at index 15, so the stop at 1500 m ends the first leg.
    answer = { RouteResult.Ok(route(line, listOf(15, 30), 3000.0)) }
    start(listOf(StopsPlan.Stop(north(1500.0), lng0, "Dock 4")))
    var m = 0.0
    // Moves 50 m per fix and holds at 3000 m, so extra fixes stay on the destination. The loop
    // ends at the first arrive state, or past 3200 m.
    while (m <= 3200.0 && events("navState").none { it.getString("state") == "arrive" }) { fix(minOf(m, 3000.0)); m += 50 }
    val arrived = events("arrived")
    // The first arrived event is stop 1 and not final. The last arrived event is the destination.
    assertEquals(1, arrived.first().getInt("stop"))
    assertFalse(arrived.first().getBoolean("final"))
    assertTrue(arrived.last().getBoolean("final"))
    assertTrue(spoken.any { it.key == "stop1" } && spoken.any { it.key == "arrived" })
    assertEquals("arrived", engine.ui.value.phase)
    // Still active 89 s after arrival; it ends at exactly 90 s.
    advance(89_000)
    assertTrue(engine.isActive)
    advance(1_000)
    assertFalse(engine.isActive)
    assertEquals("end", events("navState").last().getString("state"))
  }

  @Test
  fun lowBridgeBelowTruckIsRedAndIncidentsAreAnnounced() {
    // Two low bridges: one at 900 m with 150 in of clearance, one at 1200 m with 180 in.
    val hazards = JSONArray()
      .put(JSONObject().put("id", 1).put("kind", "low").put("distanceAlong", 900).put("clearIn", 150).put("clear", "12'6\"")
        .put("say", "Low bridge ahead"))
      .put(JSONObject().put("id", 2).put("kind", "low").put("distanceAlong", 1200).put("clearIn", 180).put("say", "Bridge"))
    // The incident sits at 1600 m, which the drive below reaches.
    val raw = JSONObject(route(line, listOf(30), 3000.0, JSONObject().put("haultalk:hazards", hazards)))
      .put("haultalk:incidents", JSONArray().put(JSONObject().put("id", "a1").put("type", "accident").put("distanceAlong", 1600)))
    answer = { RouteResult.Ok(raw.toString()) }
    // The truck is 162 in tall. Only the 150 in bridge is lower than the truck, so every hazard
    // event must be red with clearIn 150, and the 180 in bridge must raise none.
    engine.heightIn = { 162.0 }
    start()
    var m = 0.0
    while (m <= 1600.0) { fix(m); m += 50 }
    val hz = events("hazard")
    assertTrue(hz.isNotEmpty() && hz.all { it.getBoolean("red") && it.getInt("clearIn") == 150 })
    assertTrue(chimes.contains(true))
    assertTrue(spoken.any { it.red && it.text == "Low bridge ahead" })
    assertTrue(events("incident").any { it.getString("id") == "a1" })
    assertTrue(spoken.any { it.cat == "incident" })
  }

  @Test
  fun speedChimeAtMostOncePerMinuteAndNotWhenMuted() {
    // A 55 mph limit from the start of the route.
    val limits = JSONArray().put(JSONObject().put("from", 0).put("mph", 55))
    answer = { RouteResult.Ok(route(line, listOf(30), 3000.0, JSONObject().put("haultalk:speedLimits", limits))) }
    start()
    // 20 m/s is about 44.7 mph, which is under the limit.
    fix(0.0, mps = 20.0)
    assertTrue(chimes.isEmpty())
    // 30 m/s is about 67.1 mph. Two fixes over the limit give a single chime, and false means it
    // is not red.
    fix(30.0, mps = 30.0); fix(60.0, mps = 30.0)
    assertEquals(listOf(false), chimes)
    assertTrue(engine.ui.value.overLimit)
    engine.setMuted(true)
    // A full minute has passed and the speed is still over the limit, so the missing second chime
    // comes from the mute.
    advance(60_000); fix(90.0, mps = 30.0)
    assertEquals(1, chimes.size)
  }

  @Test
  fun fasterRouteIsOfferedOnThePollAndCanBeDismissedOrAccepted() {
    // the alternative leaves the line 500 m east and comes back at the end, in a tenth of the time
    val alt = route(listOf(line[1]) + (1..29).map { doubleArrayOf(north(it * 100.0), lng0 + 0.006) } + listOf(line[30]), listOf(30), 300.0)
    // Only live requests, the polls, get the faster alternative; the first route is the plain one.
    answer = { if (it.live) RouteResult.Ok(alt) else RouteResult.Ok(plain) }
    start()
    fix(100.0)
    // The poll falls due after 300 s, the refreshSec in the route's meta.
    advance(300_000); fix(100.0)
    assertEquals("faster", engine.ui.value.alert?.kind)
    assertEquals("offer", events("reroute").last().getString("state"))
    engine.dismissAlert()
    assertNull(engine.ui.value.alert)
    // With the alert dismissed, accepting does nothing. The last reroute state is still offer.
    engine.acceptFaster()
    assertEquals("offer", events("reroute").last().getString("state"))
    // The next poll offers the alternative again. Accepting it then reroutes for the reason
    // "faster" and makes the alternative the trip.
    advance(300_000); fix(100.0)
    assertNotNull(engine.ui.value.alert)
    engine.acceptFaster()
    assertEquals("faster", events("reroute").last().getString("reason"))
    assertEquals(alt, engine.trip?.raw)
  }

  @Test
  fun promptsWaitWhileTheDriverTalksButRedAlarmsDoNot() {
    // A closed bridge at 1000 m.
    val hazards = JSONArray().put(JSONObject().put("id", 7).put("kind", "closed").put("distanceAlong", 1000).put("say", "Closed bridge"))
    answer = { RouteResult.Ok(route(line, listOf(30), 3000.0, JSONObject().put("haultalk:hazards", hazards))) }
    var talking = true
    // The first element of the pair follows talking. The engine reads it through this hook.
    engine.talk = { talking to false }
    start()
    // On the first fix, only the hazard prompt is spoken while the driver talks; the depart prompt
    // is held.
    fix(0.0)
    assertEquals(listOf("Closed bridge"), spoken.map { it.text })
    talking = false
    // Once talking stops, the held depart prompt is spoken within 250 ms.
    advance(250)
    assertEquals("Head north on Main Street", spoken.last().text)
  }
}

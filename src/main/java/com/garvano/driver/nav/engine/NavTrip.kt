package com.garvano.driver.nav.engine

import com.garvano.driver.nav.map.RoadNavResponse
import com.garvano.haultalk.core.api.haulTalkJson
import com.garvano.haultalk.core.model.NavResponse
import com.garvano.haultalk.core.model.Polyline
import com.garvano.haultalk.core.model.RouteHazard
import com.garvano.haultalk.core.nav.LatLng
import com.garvano.haultalk.core.nav.NavCore
import org.json.JSONObject
import uniffi.ferrostar.Route

/** A route response, parsed once into the pieces navigation needs. */
class NavTrip private constructor(val raw: String, val resp: NavResponse, val map: RoadNavResponse) {
  /**
   * Only built through parse, which requires at least one route.
   */
  val route = resp.routes.first()
  val steps = route.legs.flatMap { it.steps }
  /**
   * Index in steps where each leg begins; legs of 3, 2 and 4 steps give [0, 3, 5].
   */
  val legStart = route.legs.runningFold(0) { a, l -> a + l.steps.size }.dropLast(1).toIntArray()
  val line = Polyline.decode(route.geometry, 6)
  val cumMi = NavCore.cumOf(line)
  val lang = resp.meta?.lang ?: "en"
  val refreshSec = resp.meta?.refreshSec ?: 900
  val incidents = parseIncidents(raw)
  @Volatile var ferro: Route? = null
  /** Metres along the route at which each step starts. */
  val stepStartM = DoubleArray(steps.size).also { a -> var d = 0.0
    // Steps of 100 m and 250 m give [0, 100].
    for (i in steps.indices) { a[i] = d; d += steps[i].distance } }
  /** Metres along the route at which each leg ends. */
  val waypointAtM = route.legs.runningFold(0.0) { a, l -> a + l.distance }.drop(1)
  val totalM: Double get() = route.distance
  val hazards: List<RouteHazard> get() = route.hazards

  /**
   * A step counts as highway if an intersection is classed motorway, it has mile-ahead voice
   * prompts, or its ref/name looks like an interstate, US route, freeway or expressway.
   */
  fun isHighway(stepIdx: Int): Boolean {
    val step = steps.getOrNull(stepIdx) ?: return false
    if (step.intersections.any { (it.classes ?: emptyList()).contains("motorway") }) return true
    val stage = step.voiceInstructions.mapNotNull { it.stage }
    if (stage.any { it == "2mi" || it == "1mi" }) return true
    val nm = (step.ref ?: "") + " " + (step.name ?: "")
    // Matches refs like "I-5" or "US-101".
    return Regex("\\b(I|US)-\\d").containsMatchIn(nm) ||
      nm.contains("Interstate") || nm.contains("Freeway") || nm.contains("Expressway")
  }

  /** Line from [fromM] metres along the route onward: the point there, then the remaining vertices. */
  fun lineAhead(fromM: Double): List<LatLng> {
    // cumMi is in miles, so convert before searching.
    val mi = fromM / NavExtras.MI_M
    // Past the end, keep only the last vertex.
    val i0 = cumMi.indexOfFirst { it >= mi }.let { if (it < 0) line.size - 1 else it }
    return listOf(NavCore.pointAt(line, cumMi, mi)) + line.drop(i0)
  }

  companion object {
    /** Throws IllegalArgumentException with the response's message (or code) unless it is "Ok" with routes. */
    fun parse(raw: String): NavTrip {
      val r = haulTalkJson.decodeFromString(NavResponse.serializer(), raw)
      require(r.code == "Ok" && r.routes.isNotEmpty()) { r.message ?: r.code }
      return NavTrip(raw, r, RoadNavResponse.parse(raw))
    }

    /**
     * Any parse failure yields an empty list. "distanceAlong" is metres and wins over "mile".
     * Non-finite values become null, a missing id becomes "i" plus the index, and an empty "crit"
     * becomes null.
     */
    fun parseIncidents(raw: String): List<IncidentWatch.Inc> = try {
      val arr = JSONObject(raw).optJSONArray("haultalk:incidents")
      (0 until (arr?.length() ?: 0)).mapNotNull { i ->
        val o = arr!!.optJSONObject(i) ?: return@mapNotNull null
        val alongM: Double? = when {
          o.has("distanceAlong") && !o.isNull("distanceAlong") -> o.optDouble("distanceAlong")
          o.has("mile") && !o.isNull("mile") -> o.optDouble("mile") * NavExtras.MI_M
          else -> null
        }
        IncidentWatch.Inc(
          o.optString("id", "i$i"), o.optString("type", "other"),
          o.optString("crit").ifEmpty { null }, o.optBoolean("closed"),
          alongM?.takeIf { it.isFinite() }
        )
      }
    } catch (e: Exception) {
      emptyList()
    }
  }
}

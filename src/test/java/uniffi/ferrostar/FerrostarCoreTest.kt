/*
 * Parses a four-step OSRM route with FerrostarRoutes.parseOsrm and checks its geometry, maneuvers,
 * banner and spoken text and last waypoint, then starts NavEngine on the same JSON and walks the
 * line with generated fixes. NavEngine reports through onEvent as (type, data) pairs; the test
 * records them and checks the maneuver and arrived events. The voice and the post, postDelayed and
 * cancel hooks do nothing, so only the fixes move the engine.
 */
package uniffi.ferrostar

import com.garvano.driver.nav.FerrostarRoutes
import com.garvano.driver.nav.engine.Fix
import com.garvano.driver.nav.engine.NavEngine
import com.garvano.driver.nav.engine.Prompt
import com.garvano.driver.nav.engine.TripRequest
import com.garvano.driver.nav.engine.VoiceOut
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The route core as the guidance engine uses it: OSRM parsing, then snapping and step advance to arrival. */
class FerrostarCoreTest {

  // east 426 m, north 445 m, east 426 m, then the arrive step
  private val json = """{"code":"Ok",
    "waypoints":[{"location":[-75.0,40.0],"name":"Start"},{"location":[-74.99,40.004],"name":"Depot"}],
    "routes":[{"geometry":"__lhkA~js`nC?owH_yF??owH","distance":1296.56,"duration":130,
      "legs":[{"distance":1296.56,"duration":130,"summary":"","steps":[
        {"geometry":"__lhkA~js`nC?owH","distance":425.9,"duration":43,"name":"First Street",
          "maneuver":{"type":"depart","location":[-75.0,40.0],"instruction":"Head east on First Street"},
          "bannerInstructions":[{"distanceAlongGeometry":425.9,"primary":{"text":"Second Avenue","type":"turn","modifier":"left"}}],
          "voiceInstructions":[{"distanceAlongGeometry":425.9,"announcement":"Head east on First Street","haultalk:stage":"depart"}]},
        {"geometry":"__lhkAnri`nC_yF?","distance":444.78,"duration":44,"name":"Second Avenue",
          "maneuver":{"type":"turn","modifier":"left","location":[-74.995,40.0]}},
        {"geometry":"_yshkAnri`nC?owH","distance":425.88,"duration":43,"name":"Third Street",
          "maneuver":{"type":"turn","modifier":"right","location":[-74.995,40.004]}},
        {"geometry":"_yshkA~y_`nC??","distance":0,"duration":0,"name":"Third Street",
          "maneuver":{"type":"arrive","location":[-74.99,40.004]}}]}]}],
    "haultalk:meta":{"lang":"en","refreshSec":300}}"""

  @Test
  fun osrmRouteParsesAndTheEngineFollowsItStepByStepToArrival() {
    // single() also checks that the one entry in routes yields exactly one route.
    val route = FerrostarRoutes.parseOsrm(json.toByteArray()).single()
    assertEquals(
      listOf(GeographicCoordinate(40.0, -75.0), GeographicCoordinate(40.0, -74.995),
        GeographicCoordinate(40.004, -74.995), GeographicCoordinate(40.004, -74.99)),
      route.geometry,
    )
    assertEquals(listOf(ManeuverType.DEPART, ManeuverType.TURN, ManeuverType.TURN, ManeuverType.ARRIVE), route.steps.map { it.maneuverType })
    assertEquals(listOf(null, ManeuverModifier.LEFT, ManeuverModifier.RIGHT, null), route.steps.map { it.maneuverModifier })
    // Every step has a two-point geometry, the zero-length arrive step included.
    assertEquals(listOf(2, 2, 2, 2), route.steps.map { it.geometry.size })
    assertEquals("Head east on First Street", route.steps[0].instruction)
    assertEquals("Second Avenue", route.steps[0].visualInstructions.single().primaryContent.text)
    assertEquals("Head east on First Street", route.steps[0].spokenInstructions.single().text)
    // OSRM gives [lng, lat]; the Depot's [-74.99, 40.004] comes back as lat 40.004, lng -74.99.
    assertEquals(GeographicCoordinate(40.004, -74.99), route.waypoints.last().coordinate)

    val events = ArrayList<Pair<String, JSONObject>>()
    val voice = object : VoiceOut {
      override fun speak(p: Prompt) {}
      override fun chime(red: Boolean) {}
      override fun stop() {}
    }
    val engine = NavEngine({ _, _ -> }, voice, post = {}, postDelayed = { _, _ -> }, cancel = {})
    engine.onEvent = { type, data -> events += type to data }
    // The trip ends at the Depot coordinate, the route's last point.
    engine.start(json, TripRequest(40.004, -74.99, "Depot"))
    // a fix about every 11 m along the line, a second apart
    var t = 1_000_000L
    // Forty fixes per segment, the first a fortieth past the segment's start and the last on its
    // end: 426 / 40 is about 10.6 m and 445 / 40 about 11.1 m.
    for ((a, b) in route.geometry.zipWithNext()) for (k in 1..40) {
      t += 1000
      engine.onFix(Fix(a.lat + (b.lat - a.lat) * k / 40, a.lng + (b.lng - a.lng) * k / 40, 5.0, 11.0, null, t))
    }
    val maneuvers = events.filter { it.first == "maneuver" }.map { it.second }
    // Steps 0, 1 and 2 each get one maneuver event; the arrive step gets none, and arrival shows
    // as an arrived event.
    assertEquals(listOf(0, 1, 2), maneuvers.map { it.getInt("stepIdx") })
    // each turn is left one fix after its corner: nearly the whole next step lies ahead
    assertTrue(maneuvers[1].getInt("distM") in 425..440)
    assertTrue(maneuvers[2].getInt("distM") in 405..420)
    // The last arrived event is marked final once the fixes reach the Depot.
    assertTrue(events.last { it.first == "arrived" }.second.getBoolean("final"))
  }
}

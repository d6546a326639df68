/*
 * Runs HaulTalkApi against a local HTTP server on port 18471, which is started before each test
 * and stopped after it. Each client gets its token through OdToken.parse of a given string. One
 * test walks a normal session: flags, a ping, a nav request with one stop, and an incident report.
 * The other maps a missing or malformed token, HTTP error statuses and an unreachable server to
 * the ApiResult cases.
 */
package com.garvano.haultalk.core.api

import com.garvano.haultalk.core.model.Polyline
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInServer

// Robolectric, as on a device: Ktor looks up android.os.Build once it sees Android classes.
@RunWith(RobolectricTestRunner::class)
class HaulTalkApiTest {
    private lateinit var server: StandInServer

    @Before fun start() { server = StandInServer(port = 18471).start() }
    @After fun stop() = server.stop()

    private fun api(tok: String?, base: String = server.origin) =
        HaulTalkApi(base, { OdToken.parse(tok) }, platform = "android")

    @Test
    fun flagsPingNavAndIncidentsFromTheServer() = runBlocking {
        val api = api(server.token)
        val flags = (api.flags("install-1") as ApiResult.Ok).value
        assertTrue(flags.nativeMap)
        // The flags give a polyline precision of 6, which is then used to decode the route
        // geometry.
        assertEquals(6, flags.nav!!.polyline)

        // The route starts where the last ping was, as no origin is sent.
        assertTrue(api.ping(32.70, -97.40, doneTripId = 7L) is ApiResult.Ok)
        // One stop before the destination gives two legs. The stop is the second waypoint, after
        // the start.
        val nav = (api.nav(NavRequest(32.90, -97.20, "Yard", stops = listOf(NavStopReq(32.80, -97.30, "Fuel"))))
            as ApiResult.Ok).value
        assertEquals("Ok", nav.code)
        val route = nav.routes.first()
        assertEquals(2, route.legs.size)
        assertEquals("depart", route.legs[0].steps.first().maneuver.type)
        assertEquals("arrive", route.legs[1].steps.last().maneuver.type)
        assertEquals("Fuel", nav.waypoints[1].name)
        val line = Polyline.decode(route.geometry, flags.nav!!.polyline)
        // The decoded line starts at the pinged latitude and ends at the destination longitude.
        assertEquals(32.70, line.first().lat, 1e-6); assertEquals(-97.20, line.last().lng, 1e-6)

        val inc = (api.incidents(mapOf("type" to "accident", "lat" to "32.8", "lng" to "-97.3")) as ApiResult.Ok).value
        assertEquals("true", inc.jsonObject["listed"]!!.jsonPrimitive.content)
    }

    @Test
    fun missingTokenServerErrorsAndNetworkFailuresAreTyped() = runBlocking {
        assertEquals(ApiResult.NoToken, api(null).ping(32.7, -97.4))
        assertEquals(ApiResult.NoToken, api("not a token").nav(NavRequest(32.9, -97.2)))
        // A well-shaped token the server does not know.
        assertEquals(401, (api("0".repeat(40)).nav(NavRequest(32.9, -97.2)) as ApiResult.Http).status)
        // The server is told to answer flags with 410, which must surface as an Http result with
        // that status.
        server.set("flagsStatus", 410)
        assertEquals(410, (api(server.token).flags() as ApiResult.Http).status)
        // With the server stopped, the request cannot connect and yields Failed rather than an
        // Http status.
        server.stop()
        assertTrue(api(server.token).flags() is ApiResult.Failed)
    }
}

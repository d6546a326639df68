/*
 * Puts the nav map controller into a fixed state chosen by the call's "scene" option and returns a
 * JSObject describing that state. The "route" scene parses one route body twice, with
 * RoadNavResponse and with FerrostarRoutes, reports counts from both, draws the route and then
 * frames the camera as the call's options choose. The "dallas" scene clears any route and places a
 * fixed fix, a camera and sample POI and hazard features. Any other scene name throws
 * IllegalArgumentException.
 */
package com.garvano.driver.nav

import android.app.Activity
import android.graphics.PointF
import com.garvano.driver.nav.map.NavHazard
import com.garvano.driver.nav.map.NavMapController
import com.garvano.driver.nav.map.NavSlots
import com.garvano.driver.nav.map.RoadNavResponse
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

/**
 * Debug scenes that put the nav map into fixed states for visual checks.
 * Each scene resets the demo drive and POIs before drawing its own state.
 */
internal object DebugScenes {

    /**
     * Meters per mile; turns the call's atMi into a distance in meters along the route.
     */
    private const val MI = 1609.344

    /**
     * Allows only lowercase letters and hyphens between "nav-" and ".json", so a file option with
     * a slash or extra dots is rejected.
     */
    private val FILE = Regex("^nav-[a-z-]+\\.json$")

    @Throws(IOException::class, JSONException::class)
    fun run(activity: Activity, ctl: NavMapController, call: PluginCall): JSObject {
        // night and style are read before the scene runs, so they report the controller's state on
        // entry.
        val res = JSObject().put("ok", true)
            .put("night", ctl.isNight)
            .put("style", ctl.styleSource)

        ctl.stopDemoDrive()
        ctl.setPois(JSONArray())

        // When the call gives no scene, the "dallas" scene runs.
        when (call.getString("scene", "dallas")) {
            "route" -> {
                // Raw route JSON, either inline or from a bundled asset;
                // parsed once per engine.
                val body = call.getString("json")?.toByteArray()
                    ?: run {
                        // Used only when no inline json is given; defaults to nav-here-en.json.
                        val file = call.getString("file", "nav-here-en.json")!!
                        // For example, "nav-x.json" passes but "../x.json" or "Nav-x.json" throws
                        // IllegalArgumentException before any asset is opened.
                        require(FILE.matches(file)) { "bad file" }
                        activity.assets.open("roadnav/$file").use { it.readBytes() }
                    }

                // RoadNavResponse gets the body decoded as UTF-8 while ferrostar gets the raw
                // bytes, so both parsers see the same input.
                val rn = RoadNavResponse.parse(String(body, Charsets.UTF_8))
                val ferrostar = FerrostarRoutes.parseOsrm(body)
                // Every per-route count comes from the first route and is 0 when there are no
                // routes.
                res.put("routes", rn.routes.size)
                    .put("ferrostarRoutes", ferrostar.size)
                    .put("ferrostarSteps", ferrostar.firstOrNull()?.steps?.size ?: 0)
                    .put("points", rn.routes.firstOrNull()?.size ?: 0)
                    .put("ferrostarPoints", ferrostar.firstOrNull()?.geometry?.size ?: 0)
                    .put("trafficSpans", rn.routes.firstOrNull()?.traffic?.size ?: 0)
                    .put("hazards", rn.routes.firstOrNull()?.hazards?.size ?: 0)
                    .put("incidents", rn.incidents.size)

                ctl.setNearbyHazards(emptyList())
                ctl.setRoute(rn, false)
                ctl.demoPuckVisible(true)

                // With no routes the scene ends here, after the empty route is set and the puck is
                // shown, and no camera or position is applied.
                val route = rn.routes.firstOrNull() ?: return res
                val atMi = call.getDouble("atMi") ?: 0.0
                // Example: atMi 2.5 gives 4023.36 m; negative or too-large values are clamped to 0
                // or the route length.
                val at = atMi.times(MI).coerceIn(0.0, route.length)

                // Drive mode: the demo drive moves the puck from startM
                // at the given speed.
                if (call.getBoolean("drive", false) == true) {
                    // Drive mode ignores atMi, camera and pois; startM defaults to 0 and the speed
                    // to 29 m/s.
                    ctl.demoDrive(call.getDouble("startM") ?: 0.0, call.getDouble("mps") ?: 29.0)
                    return res
                }

                // POIs are shown by default for the fit and follow frames.
                val frame = call.getString("camera",
                    if (call.getDouble("lat") != null) "center" else "fit")!!
                // The frame defaults to "center" when lat is given, otherwise "fit"; the pois
                // option overrides the default, and demoPois gets true only for the fit frame.
                if (call.getBoolean("pois",
                        frame == "fit" || frame == "follow") == true) {
                    ctl.setPois(NavSlots.demoPois(route, atMi, frame == "fit"))
                }

                // Follow hands the distance and zoom (default 15.2) to demoFollowFrame and skips
                // the setProgress and demoFix steps below.
                if (frame == "follow") {
                    ctl.demoFollowFrame(at, call.getDouble("zoom") ?: 15.2)
                    return res
                }

                // The truck, standing on the route where a driver would be.
                ctl.setProgress(at)
                // pointAt yields longitude first, so the pair is swapped into latitude-first order
                // for demoFix and LatLng.
                val (lon, lat) = route.pointAt(at)
                ctl.demoFix(lat, lon, 10f, route.bearingAt(at).toFloat())
                ctl.demoDriving(true)

                // Truck frame: camera on the truck's route position.
                if (frame == "truck") {
                    ctl.moveCamera(LatLng(lat, lon),
                        call.getDouble("zoom") ?: 15.3)
                    return res
                }
                // Every frame other than truck and center, including fit and unknown names, ends
                // with overview(); center needs lat, lng and zoom, while tilt and bearing default
                // to 0.
                if (frame != "center") { ctl.overview(); return res }

                // Explicit camera from the call's lat/lng/zoom.
                ctl.moveCamera(LatLng(call.getDouble("lat")!!, call.getDouble("lng")!!),
                    call.getDouble("zoom")!!, call.getDouble("tilt") ?: 0.0,
                    call.getDouble("bearing") ?: 0.0)
                return res
            }

            "dallas" -> {
                // Clearing the route and hazards leaves nothing from an earlier route scene on the
                // map.
                ctl.setRoute(null, false)
                ctl.setNearbyHazards(emptyList())
                // Optional puck overlay.
                val puck = call.getBoolean("puck", false) ?: false
                // The camera's default target is slightly east of this fix.
                ctl.demoFix(32.7802, -96.8008, 14f)
                ctl.demoPuckVisible(puck)
                ctl.demoDriving(false)
                val camera = LatLng(call.getDouble("lat") ?: 32.7802, call.getDouble("lng") ?: -96.7995)
                ctl.moveCamera(
                    camera,
                    call.getDouble("zoom") ?: 15.9,
                    call.getDouble("tilt") ?: 58.0,
                    call.getDouble("bearing") ?: -28.0,
                )

                // Sample POI pills and a hazard, placed at screen offsets
                // (in dp) from the camera target.
                if (call.getBoolean("pois", true) == true) {
                    // Needs the map to be ready. Offsets in dp are scaled by density to pixels and
                    // projected back to LatLng, so the features keep their screen placement at any
                    // zoom or tilt.
                    val hazards = ctl.map!!.run {
                        val density = activity.resources.displayMetrics.density
                        val center = projection.toScreenLocation(camera)
                        fun at(dx: Float, dy: Float) = projection.fromScreenLocation(
                            PointF(center.x + dx * density, center.y + dy * density))
                        @Throws(JSONException::class)
                        fun poi(pos: LatLng, props: JSONObject) = JSONObject()
                            .put("type", "Feature")
                            .put("properties", props)
                            .put("geometry", JSONObject().put("type", "Point")
                                .put("coordinates", JSONArray().put(pos.longitude).put(pos.latitude)))
                        // With density 2, parking sits 120 px left of and 180 px below the camera
                        // target's screen point.
                        val parking = at(-60f, 90f)
                        val fuel = at(80f, -40f)
                        val hazard = at(10f, 170f)
                        // Builds GeoJSON Point features in longitude, latitude order and passes
                        // them to setPois inside the block; the block's value is the hazard list.
                        JSONArray()
                            .put(poi(parking,
                                JSONObject().put("icon", "parking-avail").put("label", "Open")
                                    .put("pill", "green").put("lk", "badge")))
                            .put(poi(fuel,
                                JSONObject().put("icon", "fuel").put("label", "\$3.62")
                                    .put("pill", "white").put("lk", "price")))
                            .also { ctl.setPois(it) }
                        listOf(NavHazard("demo", "low", hazard.latitude, hazard.longitude,
                            null, "crit", "12′ 9″", ""))
                    }
                    // With pois off, the hazard list cleared earlier stays empty.
                    ctl.setNearbyHazards(hazards)
                }
            }

            else -> throw IllegalArgumentException("unknown scene")
        }
        // For "dallas" the result holds only ok, night and style.
        return res
    }
}

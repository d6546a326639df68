/*
 * Decodes a navigation JSON response into an immutable value holding its status code, parsed route
 * alternatives, waypoints, language and RTL settings, and incidents. Waypoints and routes are read
 * first. Incidents are then resolved against the first route that parsed. Array entries that are
 * not objects, waypoints without a location, and routes whose parse returns null are skipped.
 */
package com.garvano.driver.nav.map

import org.json.JSONObject

/**
 * One decoded navigation response: its code, the route alternatives, the
 * waypoints and the HaulTalk extras (`haultalk:meta`, `haultalk:incidents`).
 */
class RoadNavResponse(
    val code: String,
    val routes: List<RoadNavRoute>,
    val waypoints: List<NavWaypoint>,
    /** Language tag from `haultalk:meta`; `en` when absent. */
    val lang: String,
    /** RTL flag from `haultalk:meta`; false when absent. */
    val rtl: Boolean,
    val incidents: List<NavIncident> = emptyList(),
) {
    /**
     * A response with code "Ok" whose routes all failed to parse is still not ok.
     */
    val ok: Boolean get() = code == "Ok" && routes.isNotEmpty()

    companion object {
        // Text that is not a JSON object makes the JSONObject constructor throw JSONException.
        fun parse(json: String): RoadNavResponse = parse(JSONObject(json))

        fun parse(o: JSONObject): RoadNavResponse {
            val meta = o.optJSONObject("haultalk:meta")
            val waypoints = o.optJSONArray("waypoints").objects().mapNotNull { wp ->
                val loc = wp.optJSONArray("location") ?: return@mapNotNull null
                // Location arrays are ordered [lng, lat], so index 1 is the latitude.
                NavWaypoint(
                    lat = loc.optDouble(1),
                    lng = loc.optDouble(0),
                    kind = wp.optString("haultalk:kind", "stop"),
                    name = wp.optString("name", ""),
                )
            }

            val routes = o.optJSONArray("routes").objects()
                .mapIndexedNotNull { i, route -> RoadNavRoute.parse(i, route) }

            val firstRoute = routes.firstOrNull()
            // The route is null when no route parsed.
            val incidents = NavIncident.parseList(o.optJSONArray("haultalk:incidents"), firstRoute)

            return RoadNavResponse(
                code = o.optString("code", ""),
                routes = routes,
                waypoints = waypoints,
                lang = meta?.optString("lang", "en") ?: "en",
                rtl = meta?.optBoolean("rtl") ?: false,
                incidents = incidents,
            )
        }
    }
}

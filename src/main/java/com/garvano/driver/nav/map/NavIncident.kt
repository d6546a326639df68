package com.garvano.driver.nav.map

import org.json.JSONArray

/**
 * A reported traffic incident on or near the route. [HtStyle] derives the glyph and the
 * severity from [type] and [closed].
 */
data class NavIncident(
    val id: String,
    /** The `incident.type` value (the [HtStyle] glyph/severity is derived from it — see `styleKind`/`styleSev`). */
    val type: String,
    val lat: Double,
    val lng: Double,
    /** Whether the incident is reported as closed. */
    val closed: Boolean,
    /**
     * The row's `distanceAlong` in metres, kept only when parsed against a route; null
     * otherwise.
     */
    val alongM: Double? = null,
    /**
     * The row's `mile` value; [aheadM] uses it only when [alongM] is null.
     */
    val mile: Double? = null
) {
    /**
     * Both the glyph and the severity depend on closed as well as type.
     */
    val styleKind: String get() = HtStyle.incidentKind(type, closed)
    val styleSev: String get() = HtStyle.incidentSev(type, closed)

    /** Metres along the route from the origin — same units/semantics as NavHazard.aheadM. */
    val aheadM: Double? get() = alongM ?: (mile?.times(NavHazard.MI))

    /**
     * parseList keeps alongM only when a route is given, because only then was distanceAlong used
     * for the position; otherwise aheadM falls back to mile. A missing id becomes "", a missing
     * type becomes "other" and a missing closed becomes false. place returns [lng, lat], so p[1]
     * is the latitude.
     */
    companion object {
        /**
         * Parses an `incidents` array. Each row is placed via [NavHazard.place]; a row
         * without a resolvable position is dropped.
         */
        fun parseList(items: JSONArray?, route: RoadNavRoute? = null): List<NavIncident> =
            items.objects().mapNotNull { o ->
                NavHazard.place(o, route)?.let { p ->
                    NavIncident(
                        id = o.optString("id", ""),
                        type = o.optString("type", "other"),
                        lat = p[1],
                        lng = p[0],
                        closed = o.optBoolean("closed"),
                        alongM = NavHazard.num(o, "distanceAlong").takeIf { route != null },
                        mile = NavHazard.num(o, "mile")
                    )
                }
            }
    }
}

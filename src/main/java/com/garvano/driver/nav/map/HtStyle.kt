/*
 * Holds the ids, colours and helpers the map code uses to drive the basemap style. The source and
 * layer ids feed problem(), which rejects a compiled style that lacks them. colorsOf takes route
 * colours from style metadata and falls back to the built-in palettes. Style URLs are recognised
 * by a regex and get a theme query parameter through themed and serverUrls. ThemeDiff.of compares
 * the day and night styles once, so later flips apply only the properties that differ, and
 * edgeFilter builds label filters with the same name-key priority as labelName.
 */
package com.garvano.driver.nav.map

import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONObject

/**
 * Basemap style helpers: source and layer ids the app drives, route colours,
 * day/night style URLs, style validation and the day<->night property diff.
 */
object HtStyle {

    // Bundled fallback styles live under this asset directory.
    const val ASSET_DIR = "mapstyle"

    /**
     * Gives mapstyle/style-night.json for night and mapstyle/style-day.json for day, relative to
     * the asset root.
     */
    fun assetPath(night: Boolean): String = "$ASSET_DIR/style-${if (night) "night" else "day"}.json"

    // Label name priority, English first.
    private const val NAME_EXPR =
        "[\"coalesce\",[\"get\",\"name_en\"],[\"get\",\"name:en\"],[\"get\",\"name:latin\"],[\"get\",\"name\"]]"

    /** Reads a label off a vector feature's properties, using the same key priority as [NAME_EXPR]. */
    fun labelName(props: JsonObject?): String? {
        if (props == null) return null
        // Walks the keys in priority order. A missing, non-primitive or blank value falls through
        // to the next key, and null comes back only when all four fail.
        for (key in listOf("name_en", "name:en", "name:latin", "name")) {
            val p = props.get(key)
            if (p?.isJsonPrimitive == true && p.asString.isNotBlank()) return p.asString
        }
        return null
    }

    // ── routing sources ───────
    const val SRC_ROUTE = "ht-route"
    const val SRC_MANEUVER = "ht-maneuver"
    const val SRC_TRAFFIC = "ht-route-traffic"
    const val SRC_PUCK = "ht-puck"
    const val SRC_DONE = "ht-route-done"
    const val SRC_HAZARDS = "ht-hazards"
    const val SRC_INCIDENTS = "ht-incidents"
    const val SRC_POI = "ht-poi"
    const val SRC_STOPS = "ht-stops"
    // ── layer ids ────────────────────────
    const val L_ROUTE_LINE = "ht-route-line"
    const val L_ROUTE_CASING = "ht-route-casing"
    const val L_ROUTE_ALT = "ht-route-alt"
    const val L_ROUTE_ALT_CASING = "ht-route-alt-casing"
    const val L_MANEUVER_CASING = "ht-maneuver-casing"
    const val L_DONE = "ht-route-done"
    const val L_HAZARDS = "ht-hazards"
    const val L_TRAFFIC = "ht-route-traffic-"    // id prefix
    const val L_STOPS = "ht-stops"
    const val IMG_NONE = "ht-none"
    // existing style layers:
    const val L_BUILDING_3D = "building-3d"

    // ── driving-mode label thinning ─────────────────────────
    val DRIVING_HIDDEN = listOf("label-road-minor", "label-road-frontage", "label-neighbourhood")
    val DRIVING_SHIELDS = listOf(
        "shield-interstate", "shield-us", "shield-state", "shield-other", "shield-concurrent",
    )
    const val DRIVING_MAJOR_SPACING = 700f
    const val DRIVING_SHIELD_SPACING = 1400f

    val EDGE_TRIM_LAYERS = listOf("label-city", "label-town", "label-village", "label-neighbourhood")

    fun puckStopped(night: Boolean) = "puck-stopped${sfx(night)}"
    fun puckArrow(night: Boolean) = "puck-arrow${sfx(night)}"
    private fun sfx(night: Boolean) = if (night) "-night" else ""

    /**
     * One property write: layout true targets the layer's layout block and false its paint block.
     * The value is null when only the other style sets that property.
     */
    data class Op(val layer: String, val layout: Boolean, val name: String, val value: Any?)

    /** Route colours from the style's `metadata."haultalk:colors"` object; a missing key,
     *  or a value that isn't a `#…`/`rgb…` colour, keeps the built-in palette for [night]. */
    fun colorsOf(st: JSONObject?, night: Boolean): RouteColors {
        val base = colors(night)
        /**
         * A missing metadata or colour object returns the whole built-in palette unchanged.
         */
        val o = st?.optJSONObject("metadata")?.optJSONObject("haultalk:colors") ?: return base
        return RouteColors(
            optColor(o, "slow", base.slow),
            optColor(o, "heavy", base.heavy),
            optColor(o, "stopped", base.stopped),
            optColor(o, "done", base.done),
            optColor(o, "route", base.route),
        )
    }
    private fun optColor(o: JSONObject, key: String, fallback: String): String {
        val v = o.optString(key, "")
        // Only the prefix is checked, so a value like "orange" falls back, while any text starting
        // with # or rgb is taken as it is.
        return if (v.startsWith("#") || v.startsWith("rgb")) v else fallback
    }

    /** Route line colours: traffic severities, the travelled part and the route itself. */
    class RouteColors(val slow: String, val heavy: String, val stopped: String, val done: String, val route: String) {
        /**
         * Level 3 and above is stopped and exactly 2 is heavy. Anything else, including 0 or
         * negatives, maps to slow.
         */
        fun traffic(level: Int): String = when {
            level >= 3 -> stopped
            level == 2 -> heavy
            else -> slow
        }
    }
    val DAY = RouteColors("#F2A516", "#E2412F", "#8E1B1B", "#A7ADB8", "#2F6BFF")
    val NIGHT = RouteColors("#F5B23A", "#F0533F", "#B02424", "#4C5466", "#5C8CFF")
    fun colors(night: Boolean) = if (night) NIGHT else DAY

    /** Our tile style URL shape: `https://<host>/tiles/style.json`, optionally with a query.
     *  Anything else is not ours to theme. */
    private val OUR_STYLE = Regex("""^https://[^/?#]+/tiles/style\.json(\?.*)?$""")

    /**
     * Needs https, a host with no slash, query or fragment characters, then exactly
     * /tiles/style.json with an optional query. An http URL or a deeper path returns false.
     */
    fun isOurStyle(url: String?): Boolean = url != null && OUR_STYLE.matches(url)

    /** Sets the `theme` query parameter on [url], keeping any other parameters it already carries. */
    fun themed(url: String, night: Boolean): String {
        val theme = if (night) "night" else "day"
        val q = url.indexOf('?')
        if (q < 0) return "$url?theme=$theme"
        // Drops empty segments and every existing theme= entry before appending the new one, so
        // repeated calls never stack. For example, ...?key=1&theme=day with night gives
        // ...?key=1&theme=night, and a bare trailing ? gives ?theme=night.
        val others = url.substring(q + 1).split('&')
            .filter { it.isNotEmpty() && !it.startsWith("theme=") }
        return url.substring(0, q) + "?" + (others + "theme=$theme").joinToString("&")
    }

    /** The day/night URL pair for our own style; null when [styleUrl] isn't ours.
     *  [styleUrlNight] is used only when it is an https URL, otherwise the night URL
     *  is derived from [styleUrl]. */
    fun serverUrls(styleUrl: String?, styleUrlNight: String?): Pair<String, String>? {
        if (!isOurStyle(styleUrl)) return null
        // The !! holds because isOurStyle returns false for a null styleUrl, which returned early
        // above.
        val night = styleUrlNight?.takeIf { it.startsWith("https://") } ?: themed(styleUrl!!, true)
        return themed(styleUrl!!, false) to night
    }

    /** Checks that a compiled style exposes what the app drives.
     *  null = valid; else the first problem found. */
    fun problem(st: JSONObject): String? {
        // Checks run in a fixed order and stop at the first failure, so the message names only the
        // earliest problem.
        if (st.optInt("version") != 8) return "not a v8 style"
        val sources = st.optJSONObject("sources") ?: return "no sources"
        for (id in SLOTS) if (!sources.has(id)) return "missing source $id"
        val ids = layerIds(st)
        for (id in NAMED_LAYERS) if (id !in ids) return "missing layer $id"
        // The sprite URL must contain the expected marker text; an absent sprite reads as empty
        // text and fails.
        if (!st.optString("sprite").contains("haultalk")) return "not the HaulTalk sprite"
        // the sprite must provide interstate shields
        if (ids.none { it.startsWith("shield-interstate") }) return "no interstate shields"
        return null
    }

    /**
     * Layers without an id yield empty strings rather than being skipped.
     */
    fun layerIds(st: JSONObject): List<String> =
        st.optJSONArray("layers").objects().map { it.optString("id") }

    /** Sources the app fills at runtime; a style must declare all of them. */
    val SLOTS = listOf(SRC_ROUTE, SRC_MANEUVER, SRC_HAZARDS, SRC_INCIDENTS, SRC_POI, SRC_STOPS, SRC_PUCK)
    val NAMED_LAYERS = listOf(L_ROUTE_LINE, L_HAZARDS, L_STOPS)

    /** Diffs two styles into per-theme paint/layout ops, so a day<->night flip
     *  re-applies only the properties that differ. Only layers present in both
     *  styles are compared. */
    class ThemeDiff(
        val day: List<Op>,     // apply for day
        val night: List<Op>,   // apply for night
        /** Each style's `light` object, which the layer diff doesn't cover. */
        val lightDay: JSONObject?, val lightNight: JSONObject?,
    ) {
        // of() always adds to day and night together, so either list's size is the number of
        // differing properties.
        val size get() = day.size
        fun ops(night: Boolean) = if (night) this.night else day
        fun light(night: Boolean) = if (night) lightNight else lightDay
        companion object {
            fun of(dayStyle: JSONObject, nightStyle: JSONObject): ThemeDiff {
                // Indexes night layers by id; with a duplicate id, the last layer wins.
                val nightById = nightStyle.optJSONArray("layers").objects().associateBy { it.optString("id") }
                val d = ArrayList<Op>(); val n = ArrayList<Op>()
                for (layer in dayStyle.optJSONArray("layers").objects()) {
                    val id = layer.optString("id")
                    // Day layers with no night counterpart are skipped, and night-only layers are
                    // never visited.
                    val other = nightById[id] ?: continue
                    for ((kind, layout) in listOf("paint" to false, "layout" to true)) {
                        val a = layer.optJSONObject(kind) ?: JSONObject()
                        val b = other.optJSONObject(kind) ?: JSONObject()
                        // Takes the union of both styles' keys, sorted so the op order is stable.
                        // A key set on one side only yields a null value for the other side.
                        val keys = (a.keys().asSequence() + b.keys().asSequence()).toSortedSet()
                        for (name in keys) {
                            val va = a.opt(name); val vb = b.opt(name)
                            if (!same(va, vb)) {
                                // Ops are added in pairs, so index i in day and in night refers to
                                // the same layer property. For example, a fill-color that differs
                                // puts the day value in d and the night value in n.
                                d.add(Op(id, layout, name, va)); n.add(Op(id, layout, name, vb))
                            }
                        }
                    }
                }
                return ThemeDiff(d, n, dayStyle.optJSONObject("light"), nightStyle.optJSONObject("light"))
            }
            // JSON values compare by text, numbers by value
            private fun same(a: Any?, b: Any?): Boolean = when {
                // Two nulls are equal; a null against any value counts as different.
                a == null || b == null -> a == b
                a is JSONArray || a is JSONObject || b is JSONArray || b is JSONObject ->
                    a.toString() == b.toString()
                // Integer 1 and Double 1.0 compare equal, so a mere difference in number type
                // produces no op.
                a is Number && b is Number -> a.toDouble() == b.toDouble()
                else -> a == b
            }
        }
    }

    // ── edge filters ───────────

    /** Extends a layer filter so features whose label name is in [hidden] are dropped. */
    fun edgeFilter(orig: JSONArray?, hidden: Collection<String>): String {
        // An absent filter becomes the literal true, so the combined all expression always has a
        // first operand.
        val base = orig?.toString() ?: "true"
        // With nothing hidden, the original filter text is returned unchanged.
        if (hidden.isEmpty()) return base
        val names = JSONArray(hidden.toList()).toString()
        // The match yields false when the coalesced name is in the list and true otherwise, and
        // all requires both this and the original filter.
        return "[\"all\",$base,[\"match\",$NAME_EXPR,$names,false,true]]"
    }

    /**
     * Passes the known kinds through, renames low to lowbridge, and turns any other kind into
     * hazard.
     */
    fun hazardKind(kind: String) = when (kind) {
        "closed" -> "closed"; "weight" -> "weight"; "scale" -> "scale"
        "low" -> "lowbridge"; "hazmat" -> "hazmat"; else -> "hazard"
    }

    /**
     * crit maps to red and warn to amber; every other severity, including empty, becomes info.
     */
    fun sev(severity: String) = when (severity) {
        "crit" -> "red"; "warn" -> "amber"; else -> "info"
    }

    /**
     * Maps accident to crash, passes the other three known types through, and turns any other type
     * into hazard.
     */
    fun incidentKind(type: String, closed: Boolean) = when {
        type == "accident" -> "crash"
        type == "construction" -> "construction"
        type == "closed" -> "closed"
        type == "congestion" -> "congestion"
        else -> "hazard"
    }

    /**
     * Closed incidents are red and all others are amber.
     */
    fun incidentSev(type: String, closed: Boolean) = when {
        closed -> "red"; else -> "amber"
    }
}

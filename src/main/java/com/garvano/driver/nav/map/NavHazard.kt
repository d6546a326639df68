package com.garvano.driver.nav.map

import org.json.JSONObject

/**
 * A hazard on or near the route, anchored on the map and read by guidance.
 *
 * @param id          stable key
 * @param kind        hazard type value; [styleKind] maps it through [HtStyle]
 * @param lat/lng     anchor coordinates
 * @param alongM      metres along the route geometry, or null when unknown
 * @param severity    `"crit"` | `"warn"` | `"info"` (display class)
 * @param label       optional free-text label, or null
 * @param name        display name
 * @param mile        mile marker, or null; [aheadM] uses it only when [alongM] is null
 */
data class NavHazard(
    val id: String,
    val kind: String,
    val lat: Double,
    val lng: Double,
    val alongM: Double?,
    val severity: String,
    val label: String?,
    val name: String,
    val mile: Double? = null
) {
    /** Glyph kind derived from [kind] via [HtStyle]. */
    val styleKind: String get() = HtStyle.hazardKind(kind)
    val styleSev: String get() = HtStyle.sev(severity)

    /** Metres ahead along the route: [alongM] when known, else [mile] converted to metres,
     *  else null. */
    val aheadM: Double? get() = alongM ?: (mile?.times(MI))

    companion object {
        // Metres per international mile.
        const val MI = 1609.344

        /**
         * The hazard's stated clearance height in feet + inches ("12′ 4″"): [inches] when
         * it lies within 60–300, else a feet'inches figure parsed out of [text]. null
         * when nothing usable is known.
         */
        fun clearance(text: String?, inches: Int?): String? {
            // Inches outside 60–300 (5 ft to 25 ft), or null, fall back to the text; 148 inches
            // gives "12′ 4″".
            val total = inches?.takeIf { it in 60..300 } ?: run {
                // Finds the first feet'inches figure in the text, with inches optional, as in "13'
                // 6" or "13'". With no match the whole function returns null, and a parsed figure
                // is not range-checked.
                val m = text?.let { Regex("""(\d{1,2})\s*'\s*(\d{1,2})?""").find(it) }
                    ?: return null
                // Inches over 11 carry into feet: "12'15" gives 159, shown as "13′ 3″".
                m.groupValues[1].toInt() * 12 + (m.groupValues[2].toIntOrNull() ?: 0)
            }
            return "${total / 12}′ ${total % 12}″"
        }

        /**
         * The badge text for one hazard: the clearance with foot/inch marks for `low`
         * (when it holds a digit), the upper-cased station status for `scale`, or null
         * for every other kind.
         */
        fun badgeOf(kind: String, clear: String?, status: String?): String? = when (kind) {
            "low" -> clear?.takeIf { it.any(Char::isDigit) }
                ?.replaceFirst("'", "′ ")?.replaceFirst("\"", "″")
            "scale" -> status?.takeIf { it.isNotEmpty() }?.uppercase()
            else -> null
        }

        /** `alert` value → display class; [danger] is not consulted. */
        fun severityOf(alert: String?, danger: Boolean = false): String = when {
            // Only the exact lower-case values match; anything else, null included, becomes info.
            alert == "red" -> "crit"
            alert == "warn" -> "warn"
            else -> "info"
        }

        /** Reads [k] from [o] as a finite number, or null. */
        fun num(o: JSONObject, k: String): Double? =
            (o.opt(k) as? Number)?.toDouble()?.takeIf { it.isFinite() }

        /**
         * Resolves one row's position as `[lng, lat]`: `distanceAlong` (metres) against
         * [line] when both are present, else flat `lat` plus `lng` (or `lon` when there is
         * no `lng` key). null when neither yields a point.
         */
        fun place(o: JSONObject, line: RoadNavRoute?): DoubleArray? {
            val along = num(o, "distanceAlong")
            // When a route is supplied, distanceAlong wins over flat coordinates even if both are
            // present.
            if (along != null && line != null) return line.pointAt(along)
            val lat = num(o, "lat")
            // A present but non-numeric or null lng key yields no point rather than falling back
            // to lon.
            val lng = num(o, "lng") ?: if (o.has("lng")) null else num(o, "lon")
            if (lat != null && lng != null) return doubleArrayOf(lng, lat)
            return null
        }
    }
}

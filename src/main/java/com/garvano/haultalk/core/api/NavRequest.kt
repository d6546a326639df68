/*
 * Holds a route query and turns it into ordered URL query pairs. These pairs are sent by
 * HaulTalkApi.nav. Optional fields are omitted, and lists are capped before encoding.
 */
package com.garvano.haultalk.core.api

import kotlinx.serialization.builtins.ListSerializer

data class NavRequest(
    val toLat: Double,
    val toLng: Double,
    val toLabel: String = "",
    val fromLat: Double? = null,
    val fromLng: Double? = null,
    val fromLabel: String = "",
    val stops: List<NavStopReq> = emptyList(),
    val avoidPoints: List<Pair<Double, Double>> = emptyList(),
    val avoidFeatures: List<String> = emptyList(),
    val live: Boolean = false,
    val loadId: Long? = null,
    /** Reply language; only sent when it is two lowercase letters, null = omit. */
    val lang: String? = null,
    /** false → emits alts=0. */
    val alternatives: Boolean = true,
) {
    /** Ordered query pairs. */
    fun toQuery(): List<Pair<String, String>> = buildList {
        // The origin is sent only when both coordinates are set; a single one is dropped.
        if (fromLat != null && fromLng != null) {
            add("fa" to fromLat.toString()); add("fo" to fromLng.toString())
        }
        if (fromLabel.isNotEmpty()) add("fl" to fromLabel)
        add("ta" to toLat.toString()); add("to" to toLng.toString())
        if (toLabel.isNotEmpty()) add("tl" to toLabel)
        // at most 5 stops, sent as a JSON array
        if (stops.isNotEmpty()) {
            // Stops beyond the fifth are silently dropped before JSON encoding.
            val capped = stops.take(5)
            add("stops" to haulTalkJson.encodeToString(
                ListSerializer(NavStopReq.serializer()), capped))
        }
        // at most 3 points; format "lat,lng;…"
        if (avoidPoints.isNotEmpty())
            // For example [(1.0, 2.0), (3.0, 4.0)] becomes "1.0,2.0;3.0,4.0"; any points past the
            // third are discarded.
            add("av" to avoidPoints.take(3).joinToString(";") { "${it.first},${it.second}" })
        if (avoidFeatures.isNotEmpty())
            // Only the first three features are kept, joined with commas.
            add("avo" to avoidFeatures.take(3).joinToString(","))
        if (live) add("live" to "1")
        if (loadId != null) add("load" to loadId.toString())
        // "en" is sent, while "EN" or "eng" is silently omitted.
        if (lang != null && lang.matches(Regex("^[a-z]{2}$"))) add("lang" to lang)
        // Only the non-default false value is sent; true adds nothing.
        if (!alternatives) add("alts" to "0")
    }
}

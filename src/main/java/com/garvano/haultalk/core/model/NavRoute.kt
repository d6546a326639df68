package com.garvano.haultalk.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One route with its legs and the haultalk-specific extension fields. */
@Serializable
data class NavRoute(
    val geometry: String = "",
    val distance: Double = 0.0,
    val duration: Double = 0.0,
    val weight: Double? = null,
    @SerialName("weight_name") val weightName: String? = null,
    val legs: List<NavLeg> = emptyList(),
    val voiceLocale: String? = null,
    @SerialName("haultalk:option") val option: Int? = null,
    @SerialName("haultalk:recommended") val recommended: Boolean = false,
    @SerialName("haultalk:why") val why: String? = null,
    @SerialName("haultalk:router") val router: String? = null,
    @SerialName("haultalk:truckSafe") val truckSafe: Boolean? = null,
    @SerialName("haultalk:restrictionWarning") val restrictionWarning: Boolean = false,
    @SerialName("haultalk:restrictionSay") val restrictionSay: String? = null,
    @SerialName("haultalk:trafficMin") val trafficMin: Int? = null,
    @SerialName("haultalk:miles") val miles: Double? = null,
    @SerialName("haultalk:hours") val hours: Double? = null,
    @SerialName("haultalk:timeHidden") val timeHidden: Boolean? = null,
    @SerialName("haultalk:tolls") val tolls: RouteTolls? = null,
    @SerialName("haultalk:hazards") val hazards: List<RouteHazard> = emptyList(),
    @SerialName("haultalk:traffic") val traffic: List<TrafficSpan>? = null,
    @SerialName("haultalk:speedLimits") val speedLimits: List<SpeedLimitAt> = emptyList(),
    @SerialName("haultalk:stops") val stops: List<RouteStop> = emptyList(),
    @SerialName("haultalk:summary") val summary: JsonElement? = null,
    @SerialName("haultalk:cost") val cost: JsonElement? = null,
    @SerialName("haultalk:vsBest") val vsBest: JsonElement? = null,
) {
    /** mph of the last speed-limit entry starting at or before [mile] (piecewise-constant). */
    fun speedLimitAt(mile: Double): Int? =
        speedLimits.lastOrNull { (it.mile ?: Double.MAX_VALUE) <= mile }?.mph
}

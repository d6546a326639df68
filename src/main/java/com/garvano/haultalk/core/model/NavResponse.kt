package com.garvano.haultalk.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Top-level navigation response. `code` defaults to "Ok"; an optional [message]
 * accompanies it.
 */
@Serializable
data class NavResponse(
    val code: String = "Ok",
    val message: String? = null,
    val uuid: String? = null,
    val routes: List<NavRoute> = emptyList(),
    val waypoints: List<NavWaypoint> = emptyList(),
    @SerialName("haultalk:meta") val meta: NavMeta? = null,
    @SerialName("haultalk:warning") val warning: String? = null,
    @SerialName("haultalk:notice") val notice: String? = null,
    @SerialName("haultalk:alternatives") val alternatives: List<RouteSummary> = emptyList(),
    @SerialName("haultalk:here") val here: JsonElement? = null,
)

package com.garvano.haultalk.core.model

import kotlinx.serialization.Serializable

/**
 * The maneuver that starts a step. Every field has a default, so a step with no maneuver object
 * still decodes; [exit] is the roundabout exit number.
 */
@Serializable
data class Maneuver(
    val type: String = "turn",
    val modifier: String? = null,
    val exit: Int? = null,
)

package com.garvano.haultalk.core.model

import kotlinx.serialization.Serializable

/**
 * An intersection along a step. [classes] names the road classes there ("motorway", "toll", ...);
 * null when the key is absent. [lanes] is set where lane guidance applies.
 */
@Serializable
data class Intersection(
    val classes: List<String>? = null,
    val lanes: List<Lane>? = null,
)

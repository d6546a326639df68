package com.garvano.haultalk.core.model

import kotlinx.serialization.Serializable

/**
 * One leg of a route, between two waypoints. Every field has a default, so a leg missing any key
 * still decodes.
 */
@Serializable
data class NavLeg(
    val distance: Double = 0.0,
    val steps: List<NavStep> = emptyList(),
    val annotation: NavAnnotation? = null,
)

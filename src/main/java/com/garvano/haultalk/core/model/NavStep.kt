/*
 * Holds one route step as a kotlinx.serialization model; every property has a default, so JSON
 * missing a key decodes to null, zero or empty lists.
 */
package com.garvano.haultalk.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only drivingSide reads a snake_case key; the rest, bannerInstructions included, use their Kotlin
 * names as JSON keys.
 */
@Serializable
data class NavStep(
    val geometry: String? = null,
    val distance: Double = 0.0,
    val duration: Double = 0.0,
    val name: String? = null,
    val `ref`: String? = null,
    val mode: String? = null,
    val destinations: String? = null,
    val exits: String? = null,
    @SerialName("driving_side") val drivingSide: String? = null,
    val maneuver: Maneuver = Maneuver(),
    val intersections: List<Intersection> = emptyList(),
    val bannerInstructions: List<BannerInstruction> = emptyList(),
    val voiceInstructions: List<VoiceInstruction> = emptyList(),
)

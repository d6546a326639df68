/*
 * Describes one banner instruction as kotlinx-serializable data: primary content plus optional
 * secondary, sub and lane hint.
 */
package com.garvano.haultalk.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding tolerates missing keys; laneHint reads and writes the
 * namespaced key haultalk:laneHint.
 */
@Serializable
data class BannerInstruction(
    val distanceAlongGeometry: Double = 0.0,
    val primary: BannerContent = BannerContent(),
    val secondary: BannerContent? = null,
    val sub: BannerContent? = null,
    @SerialName("haultalk:laneHint") val laneHint: String? = null
)

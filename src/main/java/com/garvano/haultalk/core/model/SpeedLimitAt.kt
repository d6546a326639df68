/*
 * Serializable speed-limit point with a position and optional mile and mph; missing fields decode
 * as 0.0 or null.
 */
package com.garvano.haultalk.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SpeedLimitAt(
    val from: Double = 0.0,
    val mile: Double? = null,
    val mph: Int? = null,
)

/*
 * Serializable holder for optional route annotation lists; each defaults to null, so input missing
 * any key still decodes.
 */
package com.garvano.haultalk.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NavAnnotation(
    val distance: List<Double>? = null,
    val duration: List<Double>? = null,
    val congestion: List<String>? = null,
    val maxspeed: List<MaxSpeed>? = null,
    val speed: List<Double>? = null
)

package com.garvano.haultalk.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// `stage` is carried under the non-standard key `haultalk:stage`. A @SerialName with a colon in it is valid
// (the rule is just a non-empty string).
@Serializable
data class VoiceInstruction(
    /** How far along the step's geometry this cue sits — the point where the announcement fires. */
    val distanceAlongGeometry: Double = 0.0,
    /** Plain-text words for the TTS to speak. */
    val announcement: String = "",
    /** The same words wrapped in SSML, e.g. `<speak>...</speak>`. */
    val ssmlAnnouncement: String? = null,
    @SerialName("haultalk:stage") val stage: String? = null,
)

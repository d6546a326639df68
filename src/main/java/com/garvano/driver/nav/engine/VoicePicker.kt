package com.garvano.driver.nav.engine

import com.garvano.haultalk.core.model.VoiceInstruction

/**
 * Once-per-step announcement picker.
 *
 * Stateful per route (reset on reroute). Pure Kotlin, no Android.
 */
class VoicePicker {
    private var step = -1
    private val said = HashSet<Int>()
    @Suppress("unused", "MemberVisibilityCanBePrivate")
    private var route = 0

    fun reset() {
        step = -1
        said.clear()
        route++
    }

    /** Pick the cue with the lowest [VoiceInstruction.distanceAlongGeometry]
     *  that the current [distM] has crossed and that is not yet announced, for [stepIdx].
     *
     *  A cue counts as crossed once [distM] is within its distance + [slackM].
     *  Every crossed cue is marked as said, so each fires at most once per step. */
    fun pick(
        stepIdx: Int,
        list: List<VoiceInstruction>,
        distM: Double,
        slackM: Double = 8.0,
    ): VoiceInstruction? {
        // Cue indices are positions in one step's list, so a new step clears them.
        if (stepIdx != step) {
            step = stepIdx
            said.clear()
        }

        var best: Int = -1
        for (i in list.indices) {
            if (i in said) continue
            val fire = list[i].distanceAlongGeometry
            // The negated test also skips a NaN distance.
            if (!(distM <= fire + slackM)) continue
            // With cues at 400 and 100, distM 90 and slack 8, both are marked and the 100 cue is
            // returned, so the 400 one is never spoken.
            said.add(i)
            if (best < 0 || fire < list[best].distanceAlongGeometry) best = i
        }
        return if (best >= 0) list[best] else null
    }
}

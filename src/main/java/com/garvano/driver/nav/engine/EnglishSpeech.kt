/*
 * Builds English voice prompts from engine data, returning plain strings and keeping no state.
 * stage gives a spoken distance prefix, maneuver gives the instruction sentence, and hazard gives
 * a full warning. Street names pass through clean, so a blank name, or one that
 * NavLang.needsOwnVoice accepts, is left out of the sentence.
 */
package com.garvano.driver.nav.engine

import com.garvano.haultalk.core.model.RouteHazard

/**
 * English voice copy for navigation prompts: distance stages, maneuvers and route hazards.
 */
object EnglishSpeech {

    private fun clean(name: String?): String? {
        val n = name?.trim() ?: return null
        if (n.isEmpty() || NavLang.needsOwnVoice(n)) return null
        return n
    }

    fun stage(stage: String?, trigM: Double): String = when (stage) {
        "now", "depart", null -> ""
        "2mi" -> "In 2 miles, "
        "1mi" -> "In 1 mile, "
        else -> when {
            // Stages other than the named ones fall back to trigM in meters. Feet are rounded to
            // the nearest 50, with a floor of 50: 100 m is 328 ft, or 6.56 fifties, which rounds
            // to 7, giving "In 350 feet, ".
            trigM >= 700.0 -> "In half a mile, "
            trigM >= 350.0 -> "In a quarter mile, "
            else -> {
                val ft = kotlin.math.max(50, Math.round(trigM * 3.28084 / 50).toInt() * 50)
                "In $ft feet, "
            }
        }
    }

    /** Engine maneuver → spoken English line; the street name is appended unless it needs its own voice. */
    fun maneuver(
        type: String, modifier: String?, exit: String?, name: String?,
        roundaboutExit: Int? = null, stage: String? = "now",
    ): String {
        // Arrival ignores the modifier and name. Only the now or null stage says the destination
        // has been reached.
        if (type == "arrive") return if (stage == "now" || stage == null) "You have arrived." else "Arrive at your destination."
        val street = clean(name)
        // Direction is matched by substring, so sharp left and slight left both give left, while
        // straight or uturn give an empty direction.
        val dir = when {
            modifier == null -> ""
            modifier.contains("left") -> "left"
            modifier.contains("right") -> "right"
            else -> ""
        }
        val core: String = when (type) {
            "on ramp" -> "Take the ramp" + (if (dir.isNotEmpty()) " on the $dir" else "")
            "depart" -> "Head out"
            "off ramp" -> if (exit != null) "Take exit $exit" else "Take the ramp" + (if (dir.isNotEmpty()) " on the $dir" else "")
            "rotary", "roundabout" -> "At the roundabout, take the ${ordinal(roundaboutExit ?: 1)} exit"
            "merge" -> "Merge" + (if (dir.isNotEmpty()) " $dir" else "")
            "fork" -> "Keep $dir".trimEnd()
            "turn", "new name", "continue", "end of road" -> when (modifier) {
                "uturn" -> "Make a U-turn"
                "sharp left" -> "Turn sharp left"
                "slight left" -> "Bear left"
                "sharp right" -> "Turn sharp right"
                "slight right" -> "Bear right"
                "straight" -> "Continue straight"
                null -> "Continue straight"
                else -> "Turn $dir"
            }
            else -> if (dir.isNotEmpty()) "Turn $dir" else "Continue"
        }
        // Name parts joined by " · " are spoken as a comma list, so a slight right onto "Main St ·
        // US 90" becomes "Bear right, Main St, US 90."
        val phrase = if (street != null) street.replace(" · ", ", ") else null
        return core + (if (street != null) ", $phrase" else "") + "."
    }

    private fun ordinal(n: Int): String = when (n) {
        1 -> "first"; 2 -> "second"; 3 -> "third"; 4 -> "fourth"; else -> "${n}th"
    }

    /** RouteHazard → spoken warning with its distance stage. */
    fun hazard(h: RouteHazard, stageM: Int, red: Boolean): String {
        val ahead = when {
            // Only the exact values 805 and 1609 are matched; any other stageM is announced as a
            // quarter mile.
            stageM == 805 -> "ahead in half a mile"
            stageM == 1609 -> "ahead in 1 mile"
            else -> "ahead in a quarter mile"
        }
        val body = when (h.kind) {
            "closed" -> "Closed bridge"
            "weight" -> "Weight-limited bridge"
            "cat" -> "CAT scale"
            "low" -> {
                val cl = h.clearIn
                // clearIn is in inches and is split with integer division, so 162 reads as 13 feet
                // 6 inches.
                val clear = if (cl != null) ", ${cl / 12} feet ${cl % 12} inches" else ""
                "Low bridge" + clear + (if (red) ". Bridge lower than your truck" else "")
            }
            "scale" -> "Weigh station"
            else -> "Hazard"
        }
        return "$body, $ahead."
    }
}

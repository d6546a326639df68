/*
 * Turns route hazards into staged voice alarms as the vehicle moves along the route. Each step
 * call computes how far ahead each hazard lies, classifies it with isRed, and announces each stage
 * only once. The said set keeps hazard-and-stage keys across calls until reset is called.
 */
package com.garvano.driver.nav.engine

import com.garvano.haultalk.core.model.RouteHazard

/** Route hazards + advance alerts (low bridges, closures, scales). */
class HazardWatch {
    private val said = HashSet<String>()

    fun reset() = said.clear()

    fun isRed(h: RouteHazard, heightIn: Double?): Boolean =
        when {
            h.kind == "closed" -> true
            h.alert == "red" -> true
            h.kind != "low" -> false
            h.danger -> true
            h.clearIn != null -> {
                val ci = h.clearIn
                val off = h.offRoute ?: 0.0
                // A low bridge is red when it lies within 30 m of the route and clears less than 3
                // in above the vehicle; for example, 160 in clearance against a 158 in vehicle
                // gives 160 < 161, so it is red.
                heightIn != null && heightIn > 0 && off <= 30 && ci < heightIn + 3
            }
            else -> false
        }

    private fun key(h: RouteHazard) = "${h.id ?: "${h.kind}@${h.lat},${h.lng}"}"

    data class Alarm(
        val hazard: RouteHazard,
        val stageM: Int,
        val red: Boolean,
        val aheadM: Double,
        val text: String,
    )

    fun step(
        progressM: Double,
        hazards: List<RouteHazard>,
        heightIn: Double?,
    ): List<Alarm> {
        val out = ArrayList<Alarm>()
        for (h in hazards) {
            // Uses distanceAlong first, otherwise converts mile to meters, and skips hazards that
            // have neither.
            val alongM = h.distanceAlong ?: (h.mile?.let { it * NavExtras.MI_M } ?: continue)
            val ahead = alongM - progressM
            if (ahead < -30) continue
            val red = isRed(h, heightIn)
            // Non-red warnings get a single half-mile heads-up.
            val warn = !red && (h.kind == "low" && h.alert == "warn" || h.kind == "scale" || h.kind == "weight")
            val stages =
                when {
                    red -> intArrayOf(1609, 402)
                    warn -> intArrayOf(805)
                    else -> continue
                }
            var stage = -1
            for (st in stages) {
                val k = "${key(h)}#$st"
                // The 15 m slack and the loop let a closer stage override a farther one: a hazard
                // first seen 300 m ahead marks both 1609 and 402 but is announced only at 402.
                if (ahead <= st + 15 && !said.contains(k)) {
                    said.add(k)
                    stage = st
                }
            }
            if (stage >= 0) {
                val txt = h.sayAhead[stage.toString()] ?: h.say ?: continue
                out.add(Alarm(h, stage, red, ahead, txt))
            }
        }
        return out
    }
}

/*
 * Decides voice prompts for route incidents by passing NavCore.incDecide the distance ahead in
 * miles and a record of what was already said for that incident id. Each prompt is returned paired
 * with its incident, and the record is updated, so whether a prompt repeats depends on how
 * incDecide reads that record. reset clears the record.
 */
package com.garvano.driver.nav.engine

import com.garvano.haultalk.core.nav.NavCore

/** Incident voice policy (heads-up / now). */
class IncidentWatch {
    data class Inc(
        val id: String,
        val type: String,
        val crit: String?,
        val closed: Boolean,
        val alongM: Double?,
    )

    private val said = HashMap<String, NavCore.IncSaid>()

    fun reset() = said.clear()

    fun word(
        type: String,
        closed: Boolean,
    ): String =
        when {
            closed || type == "closed" -> "Road closed"
            type == "accident" || type == "crash" -> "Accident"
            type == "lane" -> "Lane closed"
            type == "construction" -> "Construction"
            type == "congestion" -> "Slow traffic"
            else -> "Traffic incident"
        }

    fun step(
        progressM: Double,
        incidents: List<Inc>,
        highway: Boolean,
    ): List<Pair<Inc, NavCore.IncPrompt>> {
        val out = ArrayList<Pair<Inc, NavCore.IncPrompt>>()
        for (i in incidents) {
            // Incidents without a position along the route are skipped.
            val at = i.alongM ?: continue
            val ahead = (at - progressM) / NavExtras.MI_M
            val dec =
                NavCore.incDecide(
                    NavCore.Incident(
                        type = if (i.closed) "closed" else i.type,
                        crit = i.crit,
                    ),
                    ahead,
                    highway,
                    said[i.id],
                )
            if (dec != null) {
                // A FIRST prompt sets first and any other prompt sets now, and flags set earlier
                // are kept.
                said[i.id] = (said[i.id] ?: NavCore.IncSaid()).let {
                    if (dec == NavCore.IncPrompt.FIRST) it.copy(first = true) else it.copy(now = true)
                }
                out.add(i to dec)
            }
        }
        return out
    }
}

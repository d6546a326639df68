package com.garvano.driver.nav.engine

import com.garvano.haultalk.core.model.BannerInstruction
import com.garvano.haultalk.core.model.NavStep

/**
 * Map-independent banner interpretation: turns engine banner instructions into what the driver sees
 * (maneuver, exit number, shield, destination name, lanes), plus the next-next preview and the
 * upcoming maneuver rows.
 */
object Banners {

    const val NEXT_NEXT_M = 804.672 // 0.5 mi

    /**
     * The banner instruction nearest ahead of [distM] (distance left on the step), else the one
     * farthest along the step. Null when the step carries no banner instructions.
     */
    fun pickInstruction(step: NavStep, distM: Double): BannerInstruction? {
        val list = step.bannerInstructions
        if (list.isEmpty()) return null
        // The 1 m slack keeps an instruction at the current distance despite rounding: at distM
        // 300.4, one at 300 still counts as ahead. When every instruction is behind, the farthest
        // one is used.
        return list.filter { it.distanceAlongGeometry >= distM - 1 }
            .minByOrNull { it.distanceAlongGeometry }
            ?: list.maxByOrNull { it.distanceAlongGeometry }
    }

    fun forStep(step: NavStep, distM: Double): BannerUi? {
        val b = pickInstruction(step, distM) ?: return null
        val pri = b.primary
        val exit = pri.components.firstOrNull { it.type == "exit-number" }?.text?.takeIf { it.isNotBlank() }
        // Name: join the primary text components, falling back to the primary text.
        val allName = pri.components.filter { it.type == "text" }
            .joinToString(" ") { it.text }.trim()
        var name = allName.ifEmpty { pri.text }
        val nameParts = name.split(" · ").map { it.trim() }.filter { it.isNotEmpty() }
        // Shield line: the icon component, else a recognizable shield parsed out of the first name part.
        var shield = pri.components.firstOrNull { it.type == "icon" }?.text?.takeIf { it.isNotBlank() }
        if (shield == null && nameParts.isNotEmpty()) {
            val m = SHIELD.find(nameParts[0])
            // The shield is taken only if the match covers all of the first part but at most two
            // characters. "I-35 N" qualifies, but "US 287 Frontage" (match 6 of 15) keeps its full
            // name.
            if (m != null && m.value.length >= nameParts[0].length - 2) {
                shield = m.value.trim()
                // When the shield was the only part, the name stays as that part, so it does not
                // go empty.
                name = if (nameParts.size > 1) nameParts.drop(1).joinToString(" · ") else nameParts[0]
            }
        }
        // Lanes: kept only when at least one lane is active and every lane has directions.
        val rawLanes = b.sub?.components?.filter { it.type == "lane" }
            ?.map { LaneUi(it.directions ?: emptyList(), it.active == true, null) }
        val lanes: List<LaneUi> =
            if (!rawLanes.isNullOrEmpty() && rawLanes.any { it.active } && rawLanes.all { it.directions.isNotEmpty() }) rawLanes
            else emptyList()
        val type = pri.type ?: step.maneuver.type
        val modifier = pri.modifier ?: step.maneuver.modifier
        val secondary = b.secondary?.text?.takeIf { it.isNotBlank() }
        val laneHint = b.laneHint?.takeIf { it.isNotBlank() }
        return BannerUi(
            type,
            modifier,
            exit,
            shield,
            name,
            secondary,
            lanes,
            laneHint,
            step.maneuver.exit,
        )
    }

    /** Preview of the maneuver after the next one, or null when the next step is longer than 0.5 mi. */
    fun nextNext(steps: List<NavStep>, idx: Int): NextUi? {
        val nx = steps.getOrNull(idx + 1) ?: return null
        if (nx.distance > NEXT_NEXT_M || nx.bannerInstructions.isEmpty()) return null
        // No preview unless a step follows the next one.
        steps.getOrNull(idx + 2) ?: return null
        // Not null, because an empty list returned above.
        val b = nx.bannerInstructions.maxByOrNull { it.distanceAlongGeometry }!!
        return NextUi(b.primary.type ?: "turn", b.primary.modifier, b.primary.text, nx.distance)
    }

    /**
     * Upcoming maneuver rows from [fromIdx] on: every step that carries a banner, with the distance
     * [Row.atM] at which its maneuver is reached. `distToFirstM` is the distance to the first row's
     * maneuver; each following step's distance is added for the next one.
     */
    data class Row(val idx: Int, val type: String, val modifier: String?, val text: String,
                   val exit: String?, val atM: Double)
    fun rows(steps: List<NavStep>, fromIdx: Int, distToFirstM: Double): List<Row> {
        val out = mutableListOf<Row>()
        var acc = distToFirstM
        var i = fromIdx
        while (i < steps.size) {
            val b = steps[i].bannerInstructions.maxByOrNull { it.distanceAlongGeometry }
            if (b != null) {
                val pri = b.primary
                out.add(Row(i, pri.type ?: "turn", pri.modifier, pri.text,
                    pri.components.firstOrNull { it.type == "exit-number" }?.text, acc))
            }
            // Distance accrues on every step, including steps with no banner, so later rows stay
            // right. With distToFirstM 500 and the next step at 1200, the next row's atM is 1700.
            acc += steps.getOrNull(i + 1)?.distance ?: 0.0
            i++
        }
        return out
    }

    private val SHIELD = Regex(
        "^(I|US|SH|SR|TX|FM|RM|CA|OK|LA|AR|NM|AZ|KS|MO|CR|PR|SPUR|LOOP|BUS)[- ]?\\d+[A-Z]?( [NSEW])?\\b"
    )
}

package com.garvano.driver.nav.map

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.min

/**
 * Inline SVG icons, kept as markup and converted to path data at runtime.
 * The [Element.filled] flag tells the caller whether a shape is a solid fill
 * rather than a stroked outline.
 */
object HtIcons {
    /** One shape extracted from an SVG: its outline path [d] and whether it should be
     *  [filled] (solid) rather than stroked-outline. */
    data class Element(val d: String, val filled: Boolean = false)

    /** Extracts every `<path>/<circle>/<rect>/<polygon>/<polyline>/<line>` from [svg] into a
     *  path `d` string plus its fill-vs-stroke intent. Non-path shapes are converted to
     *  equivalent path data. */
    fun elements(svg: String): List<Element> {
        val out = mutableListOf<Element>()
        /**
         * Attributes cannot contain '>', and the optional slash before '>' stays out of the
         * attribute group.
         */
        val elem = Regex("<(path|circle|rect|polygon|polyline|line)\\b([^>]*?)/?>")
        val attr = Regex("([a-zA-Z][\\w-]*)=\"([^\"]*)\"")
        for (m in elem.findAll(svg)) {
            val tag = m.groupValues[1]
            val attrs = LinkedHashMap<String, String>()
            // Only double-quoted attributes are read; a repeated attribute keeps its last value.
            for (am in attr.findAll(m.groupValues[2])) attrs[am.groupValues[1]] = am.groupValues[2]
            // A missing or non-numeric attribute reads as 0, so a circle with no r has zero
            // radius.
            fun n(k: String) = attrs[k]?.toDoubleOrNull() ?: 0.0
            // A null result, such as a path without d or a polyline with too few points, skips the
            // element.
            val p = when (tag) {
                "path" -> attrs["d"]
                "circle" -> circle(n("cx"), n("cy"), n("r"))
                "rect" -> rect(n("x"), n("y"), n("width"), n("height"), n("rx"))
                "polygon" -> poly(attrs["points"], close = true)
                "polyline" -> poly(attrs["points"], close = false)
                "line" -> "M${f(n("x1"))} ${f(n("y1"))}L${f(n("x2"))} ${f(n("y2"))}"
                else -> null
            } ?: continue
            // Filled = a solid fill on no stroke.
            out += Element(p, filled = attrs["stroke"] == "none" && attrs["fill"] != null && attrs["fill"] != "none")
        }
        return out
    }

    /** Just the path `d` strings, for callers that don't care about fill-vs-stroke. */
    fun pathData(svg: String): List<String> = elements(svg).map { it.d }

    /**
     * Two half-circle arcs, because a single arc that ends at its own start point draws nothing.
     * cx=12 cy=12 r=7 gives M5 12a7 7 0 1 0 14 0a7 7 0 1 0 -14 0Z.
     */
    private fun circle(cx: Double, cy: Double, r: Double) =
        "M${f(cx - r)} ${f(cy)}a${f(r)} ${f(r)} 0 1 0 ${f(2 * r)} 0a${f(r)} ${f(r)} 0 1 0 ${f(-2 * r)} 0Z"

    private fun rect(x: Double, y: Double, w: Double, h: Double, rxIn: Double): String {
        // rx is capped at half the shorter side so the corners never overlap. ry is taken equal to
        // rx, and an rx of 0 or less gives square corners.
        val rx = min(rxIn, min(w / 2, h / 2))
        if (rx <= 0) return "M${f(x)} ${f(y)}h${f(w)}v${f(h)}h${f(-w)}Z"
        return "M${f(x + rx)} ${f(y)}h${f(w - 2 * rx)}a${f(rx)} ${f(rx)} 0 0 1 ${f(rx)} ${f(rx)}v${f(h - 2 * rx)}a${f(rx)} ${f(rx)} " +
            "0 0 1 ${f(-rx)} ${f(rx)}h${f(-(w - 2 * rx))}a${f(rx)} ${f(rx)} 0 0 1 ${f(-rx)} ${f(-rx)}v${f(-(h - 2 * rx))}a${f(rx)} " +
            "${f(rx)} 0 0 1 ${f(rx)} ${f(-rx)}Z"
    }

    private fun poly(pts: String?, close: Boolean): String? {
        if (pts == null) return null
        // Points may be separated by spaces, commas or both; tokens that aren't numbers are
        // dropped.
        val nums = pts.trim().split(Regex("[\\s,]+")).mapNotNull { it.toDoubleOrNull() }
        // Fewer than two points make no shape. An odd trailing number is skipped by the loop
        // below.
        if (nums.size < 4) return null
        val sb = StringBuilder("M${f(nums[0])} ${f(nums[1])}")
        var i = 2
        while (i + 1 < nums.size) { sb.append("L${f(nums[i])} ${f(nums[i + 1])}"); i += 2 }
        if (close) sb.append('Z')
        return sb.toString()
    }

    private fun f(x: Double): String {
        // Whole numbers print without a decimal point, so 12.0 gives 12.
        if (x == kotlin.math.round(x) && kotlin.math.abs(x) < 1e9) return x.toLong().toString()
        // Other values round half-up to 4 places, with trailing zeros stripped and no exponent:
        // 1.23456 gives 1.2346 and -0.870 gives -0.87.
        return BigDecimal(x).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }

    const val NAV =
        "<polygon points=\"3 11 22 2 13 21 11 13 3 11\"/>"
    const val FLAG =
        "<path d=\"M4 15s1-1 4-1 5 2 8 2 4-1 4-1V3s-1 1-4 1-5-2-8-2-4 1-4 1zM4 22v-7\"/>"
    const val LOCATE =
        "<circle cx=\"12\" cy=\"12\" r=\"7\"/><circle cx=\"12\" cy=\"12\" r=\"3\"/>" +
            "<path d=\"M12 2v3M12 19v3M2 12h3M19 12h3\"/>"
    const val ALERT =
        "<path d=\"m21.73 18-8-14a2 2 0 0 0-3.48 0l-8 14A2 2 0 0 0 4 21h16a2 2 0 0 0 1.73-3\"/>" +
            "<path d=\"M12 9v4M12 17h.01\"/>"
    const val LANE =
        "<path d=\"M6 3v18M18 3v4M18 17v4\"/><path d=\"m14.5 9.5 7 5M21.5 9.5l-7 5\"/>"
    const val WEIGHT =
        "<circle cx=\"12\" cy=\"5\" r=\"3\"/><path d=\"M6.5 8a2 2 0 0 0-1.9 1.46L2.1 18.5A2 2 0 0 0 4 21h16a2 2 0 0 0 " +
            "1.93-2.54L19.4 9.5A2 2 0 0 0 17.48 8Z\"/>"
    const val SCALE =
        "<path d=\"m16 16 3-8 3 8c-.87.65-1.92 1-3 1s-2.13-.35-3-1Z\"/>" +
            "<path d=\"m2 16 3-8 3 8c-.87.65-1.92 1-3 1s-2.13-.35-3-1Z\"/>" +
            "<path d=\"M7 21h10M12 3v18M3 7h2c2 0 5-1 7-2 2 1 5 2 7 2h2\"/>"
    const val BRIDGE =
        "<path d=\"M2 5h20M5 5v15M19 5v15\"/><path d=\"M12 9v10M9.5 11.5 12 9l2.5 2.5M9.5 16.5 12 19l2.5-2.5\"/>"
    const val CLOCK =
        "<circle cx=\"12\" cy=\"12\" r=\"10\"/><path d=\"M12 6v6l4 2\"/>"
    const val CONE =
        "<path d=\"M9.5 3h5l5 17H4.5l5-17Z\"/><path d=\"M7.4 10h9.2M5.9 15h12.2M3 21h18\"/>"
    const val BACK = "<path d=\"m15 18-6-6 6-6\"/>"
    const val X = "<path d=\"M18 6 6 18M6 6l12 12\"/>"
}

/*
 * Formats distances and durations for a language, passing numbers through NavCore and NavLang.
 */
package com.garvano.driver.nav.engine

import com.garvano.haultalk.core.nav.NavCore
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/** Locale formatters for distance and duration. */
object NavFmt {
    fun dist(
        m: Double,
        lang: String,
    ): String {
        // Negative distances clamp to zero. The unit depends on whether NavCore's text ends in
        // miles, and only the leading number is localized.
        val s = NavCore.fmtDist(max(0.0, m) / NavExtras.MI_M)
        val unit =
            when {
                s.endsWith(" mi") -> NavLang.t("unit:mi", lang)
                lang == "en" -> "ft"
                else -> NavLang.t("feet", lang)
            }
        return NavLang.digits(s.substringBefore(' '), lang) + " " + unit
    }

    fun duration(
        sec: Double,
        lang: String,
    ): String {
        val min0 = sec / 60.0
        // Any time above zero but under a minute rounds up to 1; for example, 3900 s gives 65 min,
        // shown as 1 h 5 min.
        val min = if (min0 < 1 && min0 > 0) 1 else min0.roundToInt()
        val h = min / 60
        val mm = min % 60
        val mW = NavLang.t("unit:min", lang)
        val hW = NavLang.t("unit:h", lang)
        val s = if (h > 0) "$h $hW" + (if (mm > 0) " $mm $mW" else "") else "$min $mW"
        return NavLang.digits(s, lang)
    }

    fun angDiff(
        a: Double,
        b: Double,
    ): Double = abs(NavCore.angD(a, b))
}

package com.garvano.driver.nav.ui

import androidx.compose.runtime.MutableState

/**
 * Computes the overlay insets rect and hands it to `actions.insets(L, T, R, B)`.
 * In column layout the side column width goes on the leading side (right in RTL);
 * otherwise the banner bottom is the top inset and the space below [barTop] the
 * bottom inset.
 */
@Suppress("LongParameterList")
internal fun applyNavInsets(
    column: Boolean,
    actions: NavActions,
    rtl: Boolean,
    colPx: Int,
    hPx: Int,
    bannerBottom: MutableState<Int>,
    barTop: MutableState<Int>,
) {
    if (column) {
        val leftIns = if (rtl) 0 else colPx
        val rightIns = if (rtl) colPx else 0
        actions.insets(leftIns, 0, rightIns, 0)
    } else {
        val topIns = bannerBottom.value
        // Example: hPx 1920 and barTop 1700 give a bottom inset of 220. A barTop below the screen
        // edge would go negative, so it clamps to 0.
        val bottomIns = (hPx - barTop.value).coerceAtLeast(0)
        actions.insets(0, topIns, 0, bottomIns)
    }
}

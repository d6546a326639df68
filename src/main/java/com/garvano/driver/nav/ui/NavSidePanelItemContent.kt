/*
 * Renders the item at an index as a StepRow with the shared tokens and language.
 */
package com.garvano.driver.nav.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garvano.driver.nav.engine.Banners

internal class NavSidePanelItemContent(
    private val items: List<Any>,
    private val tokens: NavTokens,
    private val lang: String,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int,
    ) {
        // Every item must be a Banners.Row, because any other type makes this cast throw
        // ClassCastException.
        val row = items[index] as Banners.Row
        StepRow(tokens, row, lang)
    }
}

/*
 * Lays out one row of the maneuver list: a 32 dp glyph, the instruction with an optional exit
 * label in a flexible column, and the distance text at the right end, all coloured from the theme
 * tokens and localised through lang.
 */
package com.garvano.driver.nav.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvano.driver.nav.engine.Banners
import com.garvano.driver.nav.engine.NavFmt
import com.garvano.driver.nav.engine.NavLang

/** One upcoming maneuver in the step list: its glyph, instruction, exit and distance from here. */
@Composable
fun StepRow(tokens: NavTokens, row: Banners.Row, lang: String) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ManeuverIcon(row.type, row.modifier, 32.dp, tokens.text1, tokens.laneOff)
        // Weight 1 gives the text column whatever width the icon and distance leave, so a long
        // instruction wraps and ellipsizes after two lines instead of pushing the distance off.
        Column(Modifier.weight(1f)) {
            Text(row.text, color = tokens.text1, fontSize = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Drawn only when the row has an exit.
            row.exit?.let { Text(NavLang.t("Exit", lang) + " " + NavLang.isolate(it, lang), color = tokens.text2, fontSize = 13.sp) }
        }
        Text(NavFmt.dist(row.atM, lang), color = tokens.text2, fontSize = 14.sp)
    }
}

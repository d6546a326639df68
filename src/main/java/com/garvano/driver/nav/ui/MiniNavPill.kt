/*
 * Shows a compact, tappable summary of the active trip from one NavUi snapshot, mirrored when
 * NavLang says the trip language reads right to left. The pill hangs from the top edge inside the
 * top and side safe-drawing insets, is centred, and is capped at 480 dp so it stays a pill on wide
 * screens. Its content is exactly one of three states, checked in order: arrived, a current banner
 * with distance and road text, or a plain "navigation is on" line. The whole pill is a single
 * click target that calls onTap.
 */
package com.garvano.driver.nav.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvano.driver.nav.engine.NavFmt
import com.garvano.driver.nav.engine.NavLang
import com.garvano.driver.nav.engine.NavUi

/** The trip pill over the web view while the map is hidden: the next maneuver at a glance; a tap opens the map. */
@Composable
fun MiniNavPill(ui: NavUi, night: Boolean, onTap: () -> Unit) {
    // Colours come from the day or night token set; here they are rebuilt on every recomposition
    // rather than remembered.
    val tokens = NavTokens(night)
    val lang = ui.lang
    // Direction follows the trip language, not the device locale, so in a right-to-left language
    // the icon leads from the right edge.
    val dir = if (NavLang.rtl(lang)) LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(LocalLayoutDirection provides dir) {
        // Only top and horizontal insets are applied because the pill sits at the top; the bottom
        // inset can never reach it.
        Box(
            Modifier.fillMaxWidth()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                .padding(8.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Shadow comes before clip so it draws outside the rounded shape; clip comes before
            // background and clickable so the fill and ripple stay inside the 28 dp corners. The
            // accessibility label names the tap target as the map.
            Row(
                Modifier.widthIn(max = 480.dp).shadow(6.dp, RoundedCornerShape(28.dp)).clip(RoundedCornerShape(28.dp))
                    .background(tokens.surface1).clickable(onClick = onTap)
                    .semantics { contentDescription = NavLang.t("Map", lang) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val b = ui.banner
                // Arrival is tested before the banner, so an arrived trip shows the arrival line
                // even while a banner is still set.
                when {
                    ui.phase == "arrived" -> {
                        ManeuverIcon("arrive", null, 28.dp, tokens.success, tokens.laneOff)
                        Text(NavLang.t("You have arrived", lang), color = tokens.text1, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                    b != null -> {
                        // The banner's roundabout exit is handed through as exit so the icon
                        // matches the maneuver kind.
                        ManeuverIcon(b.type, b.modifier, 28.dp, tokens.text1, tokens.laneOff, exit = b.roundaboutExit)
                        // Distance comes from ui.distToManeuverM in the trip language; the road
                        // text is held to one line with an ellipsis so a long name never widens
                        // the pill past its cap.
                        Text(NavFmt.dist(ui.distToManeuverM, lang), color = tokens.text1, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(b.primary, color = tokens.text2, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    else -> Text(NavLang.t("Navigation is on", lang), color = tokens.text1, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

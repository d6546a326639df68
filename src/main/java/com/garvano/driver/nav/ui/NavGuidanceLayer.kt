/*
 * Composes the on-map guidance screen from one NavUi snapshot and sends every button press to
 * NavActions. The screen size picks one of three layouts; the pixel edges of the side column,
 * banner and trip bar are measured into shared state and handed, with the layout and direction, to
 * applyNavInsets. Which sheet or dialog shows lives in one string state, open, set by the banner,
 * bar, stops sheet and map buttons and cleared by each scrim or close button. Everything is drawn
 * in the trip language's direction, so the column, labels and back arrow mirror in right-to-left
 * languages.
 */
package com.garvano.driver.nav.ui

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvano.driver.nav.engine.Banners
import com.garvano.driver.nav.engine.NavFmt
import com.garvano.driver.nav.engine.NavLang
import com.garvano.driver.nav.engine.NavUi
import com.garvano.driver.nav.engine.RoadNavHttp
import java.util.Date
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * The guidance UI over the map while a trip is active: maneuver banner, status and alerts on top
 * (or in a side column in landscape and on tablets), speed and the trip bar below, and the sheets
 * for steps, stops, stop search and the end confirm. [layout], [panel] and [sheet] are the debug
 * overrides; null picks the layout from the screen, the side panel is open on tablets only and no
 * sheet is open ("overview" starts in the route overview).
 */
@Suppress("LongParameterList")
@Composable
fun NavGuidanceLayer(
    nav: NavUi,
    night: Boolean,
    tracking: Boolean,
    actions: NavActions,
    layout: NavLayout?,
    panel: Boolean?,
    sheet: String?,
) {
    // Remembered per night value: a day/night switch rebuilds the colours, other recompositions
    // reuse them.
    val tokens = remember(night) { NavTokens(night) }
    val lang = nav.lang
    val rtl = NavLang.rtl(lang)
    // Keyed on sheet, so a new debug value resets what is open; "overview" is not a sheet and maps
    // to null here, leaving it to the effect below.
    var open by remember(sheet) { mutableStateOf(sheet?.takeIf { it != "overview" }) }
    // Runs only when sheet changes, so the overview is requested once per new debug value, not on
    // each recomposition.
    LaunchedEffect(sheet) { if (sheet == "overview") actions.overview(true) }
    // These three hold pixel edges written from layout callbacks and start at 0 until the first
    // layout pass; bannerBottom and barTop are passed on to applyNavInsets as state objects, not
    // plain values.
    val bannerBottom = remember { mutableStateOf(0) }
    val barTop = remember { mutableStateOf(0) }
    val colPx = remember { mutableStateOf(0) }

    CompositionLocalProvider(LocalLayoutDirection provides if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val lay = layout ?: when {
                // Example: a 411 x 891 dp portrait phone has min 411 < 600 and width < height, so
                // PHONE; turned to 891 x 411 it is PHONE_LAND; an 800 x 1280 dp tablet has min 800
                // >= 600, so TABLET in either orientation.
                minOf(maxWidth, maxHeight) >= 600.dp -> NavLayout.TABLET
                maxWidth > maxHeight -> NavLayout.PHONE_LAND
                else -> NavLayout.PHONE
            }
            // PHONE_LAND and TABLET both use the side column; only PHONE stacks the banner at the
            // top and the bar at the bottom.
            val column = lay != NavLayout.PHONE
            val colW = if (lay == NavLayout.TABLET) 400.dp else 320.dp
            // Keyed on panel and lay, so moving into or out of TABLET resets the panel to its
            // default (open on tablets) unless the debug override fixes it.
            var panelOpen by remember(panel, lay) { mutableStateOf(panel ?: (lay == NavLayout.TABLET)) }
            // Pixel sizes, matching the pixel bounds that boundsInRoot reports below.
            val wPx = constraints.maxWidth
            val hPx = constraints.maxHeight
            // Reruns whenever a measured edge, the layout kind or the direction changes. In column
            // layouts only colPx and barTop are written; bannerBottom keeps its last phone-layout
            // value, 0 if the phone layout never ran.
            LaunchedEffect(column, rtl, colPx.value, hPx, bannerBottom.value, barTop.value) {
                applyNavInsets(column, actions, rtl, colPx.value, hPx, bannerBottom, barTop)
            }
            // The list button toggles the side panel in column layouts and the steps sheet on phones.
            val toggleSteps: () -> Unit = { if (column) panelOpen = !panelOpen else open = "steps" }

            // Every overlay sits inside the safe-drawing insets plus 12 dp, so the measured edges
            // already include that offset.
            Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(12.dp)) {
                if (column) {
                    Column(
                        Modifier.width(colW).fillMaxHeight().align(Alignment.TopStart).onGloballyPositioned {
                            // Root bounds are measured from the left. In left-to-right the column
                            // reaches its right edge; in right-to-left the column is on the right,
                            // so its reach is counted from the right edge as wPx minus its left.
                            // Example: on a 2000 px wide screen, a column ending at 996 gives 996
                            // in LTR, and a column starting at 1004 gives 2000 - 1004 = 996 in
                            // RTL.
                            val b = it.boundsInRoot()
                            colPx.value = if (rtl) (wPx - b.left).roundToInt() else b.right.roundToInt()
                        },
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Banner and panel share what the bar leaves; a tall banner scrolls.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // weight(1f, fill = false) lets the banner block take only the height
                            // it needs, up to the shared space, and scrolling lets a tall one stay
                            // within it instead of pushing the panel off.
                            Top(nav, tokens, toggleSteps, actions, Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()))
                            // With weight 1 the panel takes what the banner leaves; inside, the
                            // step list takes what the heading leaves.
                            if (panelOpen) {
                                Column(Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(tokens.surface1)) {
                                    Text(t("All steps", lang), color = tokens.text2, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                        modifier = Modifier.padding(start = 12.dp, top = 10.dp))
                                    StepList(nav, tokens, Modifier.weight(1f))
                                }
                            }
                        }
                        // Speed and bar sit outside the weighted column, so they always get their
                        // full height at the foot of the side column.
                        Speed(nav, tokens)
                        // The bar's top edge is reported in both layouts.
                        Bar(nav, tokens, actions, { open = it }, Modifier.onGloballyPositioned { barTop.value = it.boundsInRoot().top.roundToInt() })
                    }
                } else {
                    // On phones the banner block hangs from the top centre and reports its bottom
                    // edge.
                    Top(nav, tokens, toggleSteps, actions,
                        Modifier.align(Alignment.TopCenter).onGloballyPositioned { bannerBottom.value = it.boundsInRoot().bottom.roundToInt() })
                    Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Speed(nav, tokens)
                        Bar(nav, tokens, actions, { open = it }, Modifier.onGloballyPositioned { barTop.value = it.boundsInRoot().top.roundToInt() })
                    }
                }
                // Map controls on the map side, above the bar.
                Column(
                    Modifier.align(Alignment.BottomEnd).padding(bottom = if (column) 0.dp else 96.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The controls sit at BottomEnd, the side opposite the start-aligned column;
                    // on phones they are lifted 96 dp to clear the bar. The mute button shows the
                    // current state and sends its inverse.
                    RoundBtn(tokens, if (nav.muted) NavIcons.volumeX else NavIcons.volume, t(if (nav.muted) "Unmute" else "Mute", lang)) {
                        actions.mute(!nav.muted)
                    }
                    RoundBtn(tokens, NavIcons.list, t("All steps", lang), onClick = toggleSteps)
                    // While tracking the third button offers the route overview; otherwise it
                    // offers re-centering, tinted in the route colour.
                    if (tracking) RoundBtn(tokens, NavIcons.route, t("Overview", lang)) { actions.overview(true) }
                    else RoundBtn(tokens, NavIcons.locate, t("Re-center", lang), tint = tokens.route) { actions.recenter() }
                }
            }

            // Drawn after the overlays so sheets and the end dialog cover them; as open is one
            // string, at most one shows, and null or any other value draws nothing.
            when (open) {
                "end" -> EndConfirm(lang, tokens, { open = null }, actions)
                "steps", "stops", "search" -> Sheet(tokens, if (column) colW else null, { open = null }) {
                    // open is read again to pick the content; "search" is the only value left for
                    // the else branch.
                    when (open) {
                        "steps" -> {
                            SheetHead(t("All steps", lang), tokens, lang) { open = null }
                            // The list is capped at 420 dp and scrolls within that.
                            StepList(nav, tokens, Modifier.heightIn(max = 420.dp))
                        }
                        "stops" -> Stops(nav, tokens, actions, { open = it })
                        else -> Search(lang, nav.offline, tokens, actions) { open = null }
                    }
                }
            }
        }
    }
}

/**
 * Translation shorthand without placeholders.
 */
private fun t(en: String, lang: String) = NavLang.t(en, lang)

/**
 * Formats epoch milliseconds with the device's time format from DateFormat, then passes the string
 * through NavLang.digits for lang.
 */
private fun clock(ms: Long, ctx: android.content.Context, lang: String): String =
    NavLang.digits(DateFormat.getTimeFormat(ctx).format(Date(ms)), lang)

/** Banner, next maneuver, lanes, status lines and the alert card. A tap on the banner opens the steps. */
@Composable
private fun Top(nav: NavUi, tokens: NavTokens, onSteps: () -> Unit, actions: NavActions, modifier: Modifier) {
    val lang = nav.lang
    // The caller's modifier wraps the whole block, so in column layouts the weight and scroll
    // cover the card, status lines and alert together.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(
            Modifier.fillMaxWidth().shadow(6.dp, RoundedCornerShape(16.dp)).clip(RoundedCornerShape(16.dp))
                .background(tokens.surface1).border(1.dp, tokens.hairline, RoundedCornerShape(16.dp))
                .clickable(onClick = onSteps).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val b = nav.banner
            // Arrival wins over the banner, as in the mini pill.
            if (nav.phase == "arrived") {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    ManeuverIcon("arrive", null, 48.dp, tokens.success, tokens.laneOff)
                    Column {
                        Text(t("You have arrived", lang), color = tokens.text1, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        Text(nav.destination, color = tokens.text2, fontSize = 16.sp)
                    }
                }
            } else if (b != null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    ManeuverIcon(b.type, b.modifier, 56.dp, tokens.text1, tokens.laneOff, exit = b.roundaboutExit)
                    Column(Modifier.weight(1f)) {
                        Text(NavFmt.dist(nav.distToManeuverM, lang), color = tokens.text1, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Badges appear only for a non-null exit or shield; with neither the
                            // row is empty. The exit number goes through NavLang.isolate with the
                            // trip language.
                            b.exit?.let { Badge(t("Exit", lang) + " " + NavLang.isolate(it, lang), tokens.exitGreen) }
                            b.shield?.let { Badge(it, tokens.shield) }
                        }
                        Text(b.primary, color = tokens.text1, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                        b.secondary?.let { Text(it, color = tokens.text2, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    }
                }
                // The lane row is drawn only when the banner has lanes; each lane gets its
                // directions and whether it is active.
                if (b.lanes.isNotEmpty()) {
                    Row(Modifier.semantics { contentDescription = t("Lanes", lang) }, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        b.lanes.forEach { LaneIcon(it.directions, it.active, 32.dp, tokens.text1, tokens.laneOff) }
                    }
                }
                // The lane hint shows whenever the banner has one, with or without lane icons.
                b.laneHint?.let { Text(it, color = tokens.text2, fontSize = 14.sp) }
            }
            // The next maneuver preview is shown whenever set, in both the arrived and banner
            // states, inside the same clickable card.
            nav.nextBanner?.let { n ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(t("Then", lang), color = tokens.text2, fontSize = 14.sp)
                    ManeuverIcon(n.type, n.modifier, 22.dp, tokens.text2, tokens.laneOff)
                    Text(n.text, color = tokens.text2, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // Status lines stack in fixed order: rerouting, offline, no GPS, restriction, error. Each
        // is tested on its own, so several can show at once.
        if (nav.rerouting) Line(NavIcons.route, t("Rerouting", lang), tokens.info, tokens)
        if (nav.offline) Line(NavIcons.wifiOff, t("Offline", lang), tokens.caution, tokens)
        if (nav.gpsLost) Line(NavIcons.alert, t("No GPS signal", lang), tokens.caution, tokens)
        nav.restrictionSay?.let { Line(NavIcons.alert, it, tokens.caution, tokens) }
        nav.error?.let { Line(NavIcons.alert, it, tokens.dangerText, tokens) }
        // Red alerts fill with the danger colour and use white text and icon; others use the
        // surface colour with a caution-tinted icon.
        nav.alert?.let { a ->
            val fg = if (a.red) Color.White else tokens.text1
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(if (a.red) tokens.danger else tokens.surface1)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Any kind other than these three falls back to the generic alert icon.
                val icon = when (a.kind) {
                    "bridge" -> NavIcons.bridge
                    "incident" -> NavIcons.cone
                    "faster" -> NavIcons.clock
                    else -> NavIcons.alert
                }
                Icon(icon, null, Modifier.size(28.dp), tint = if (a.red) Color.White else tokens.caution)
                Column(Modifier.weight(1f)) {
                    Text(a.title, color = fg, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    a.sub?.let { Text(it, color = fg, fontSize = 14.sp) }
                    a.distM?.let { Text(NavFmt.dist(it, lang), color = fg, fontSize = 14.sp) }
                }
                // Only a "faster" alert offers accept or decline; every other kind has a single
                // close button that dismisses it.
                if (a.kind == "faster") {
                    PillBtn(t("Switch", lang), tokens.primary, tokens.onPrimary) { actions.acceptFaster() }
                    PillBtn(t("No thanks", lang), tokens.surface2, tokens.text1) { actions.dismissAlert() }
                } else RoundBtn(tokens, NavIcons.x, t("Close", lang), size = 40) { actions.dismissAlert() }
            }
        }
    }
}

@Composable
private fun Speed(nav: NavUi, tokens: NavTokens) {
    val lang = nav.lang
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
        // The speed bubble appears only when speedMph is known, rounded to whole mph, e.g. 54.6
        // shows 55; its number turns the danger colour while overLimit is set.
        nav.speedMph?.let { mph ->
            Box(Modifier.size(60.dp).shadow(4.dp, CircleShape).clip(CircleShape).background(tokens.surface1), contentAlignment = Alignment.Center) {
                Text(NavLang.digits("${mph.roundToInt()}", lang), color = if (nav.overLimit) tokens.dangerText else tokens.text1,
                    fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The limit sign is independent of the speed bubble; either can appear alone.
        nav.limitMph?.let { lim ->
            // A real sign: black on white in day and night alike.
            Column(
                Modifier.semantics { contentDescription = t("Speed limit", lang) }.clip(RoundedCornerShape(8.dp))
                    .background(Color.White).border(2.dp, Color.Black, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(t("SPEED LIMIT", lang), color = Color.Black, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                Text(NavLang.digits("$lim", lang), color = Color.Black, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** The trip bar: back, arrival time with time and distance left, stops and end. */
@Composable
private fun Bar(nav: NavUi, tokens: NavTokens, actions: NavActions, open: (String) -> Unit, modifier: Modifier) {
    val lang = nav.lang
    val ctx = LocalContext.current
    Row(
        modifier.fillMaxWidth().shadow(6.dp, RoundedCornerShape(20.dp)).clip(RoundedCornerShape(20.dp))
            .background(tokens.surface1).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // In right-to-left languages the back icon is flipped through RoundBtn's mirrored flag.
        RoundBtn(tokens, NavIcons.back, t("Back", lang), size = 44, mirrored = NavLang.rtl(lang)) { actions.back() }
        Column(Modifier.weight(1f)) {
            // The arrival time line appears only with etaMs; the time and distance left line
            // always shows.
            nav.etaMs?.let {
                Text(NavLang.t("Arrive {t}", lang, mapOf("t" to clock(it, ctx, lang))), color = tokens.text1,
                    fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Text(NavFmt.duration(nav.leftS, lang) + " · " + NavFmt.dist(nav.leftM, lang), color = tokens.text2, fontSize = 14.sp)
            // A traffic delay of 0 or null hides the line; e.g. 7 shows "Traffic adds 7 min" with
            // the digits localised.
            nav.trafficMin?.takeIf { it > 0 }?.let {
                Text(NavLang.t("Traffic adds {n} min", lang, mapOf("n" to NavLang.digits("$it", lang))), color = tokens.caution, fontSize = 13.sp)
            }
        }
        RoundBtn(tokens, NavIcons.more, t("Stops", lang), size = 44) { open("stops") }
        PillBtn(t("End", lang), tokens.danger, Color.White) { open("end") }
    }
}

/** The upcoming maneuvers, one [StepRow] each, through the side-panel item helpers. */
@Composable
private fun StepList(nav: NavUi, tokens: NavTokens, modifier: Modifier) {
    // The key lambda casts each row to Banners.Row and keys it by idx, so a row keeps its item
    // identity as earlier steps drop off the list.
    val rows: List<Any> = nav.rows
    val content = NavSidePanelItemContent(rows, tokens, nav.lang)
    LazyColumn(modifier.fillMaxWidth()) {
        // Item content, keys and content types all come from the side-panel helpers built over the
        // same rows.
        items(
            rows.size,
            key = NavSidePanelKeyFunction({ (it as Banners.Row).idx }, rows),
            contentType = NavSidePanelContentTypeFunction(NavSidePanelDefaultContentType, rows),
        ) { i -> content(this, i) }
    }
}

/** Stops still ahead with their arrival and distance, each removable; the destination; add a stop. */
@Composable
private fun Stops(nav: NavUi, tokens: NavTokens, actions: NavActions, open: (String?) -> Unit) {
    val lang = nav.lang
    val ctx = LocalContext.current
    SheetHead(t("Stops", lang), tokens, lang) { open(null) }
    // The index passed to removeStop is the position in nav.stops, reached stops included.
    nav.stops.forEachIndexed { i, s ->
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(NavIcons.flag, null, Modifier.size(22.dp), tint = if (s.reached) tokens.text3 else tokens.caution)
            Column(Modifier.weight(1f)) {
                // An unlabelled stop is named by its 1-based position, e.g. the third entry shows
                // "Stop 3".
                Text(s.label.ifEmpty { t("Stop", lang) + " " + NavLang.digits("${i + 1}", lang) },
                    color = if (s.reached) tokens.text3 else tokens.text1, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // listOfNotNull drops a missing part; with neither ETA nor distance, info is empty
                // and no line is drawn.
                val info = listOfNotNull(
                    s.etaMs?.let { NavLang.t("Arrive {t}", lang, mapOf("t" to clock(it, ctx, lang))) },
                    s.leftM?.let { NavFmt.dist(it, lang) },
                ).joinToString(" · ")
                if (info.isNotEmpty()) Text(info, color = tokens.text2, fontSize = 13.sp)
            }
            // Reached stops are greyed and have no remove button.
            if (!s.reached) PillBtn(t("Remove", lang), tokens.surface2, tokens.dangerText) { actions.removeStop(i) }
        }
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(NavIcons.flag, null, Modifier.size(22.dp), tint = tokens.success)
        Column(Modifier.weight(1f)) {
            Text(t("Destination", lang), color = tokens.text2, fontSize = 13.sp)
            Text(nav.destination, color = tokens.text1, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    // Switches open to "search", which replaces this sheet with the stop search.
    PillBtn(t("Add stop", lang), tokens.primary, tokens.onPrimary, NavIcons.plus) { open("search") }
}

/** Stop search: suggestions for the typed text; a pick adds it as a stop. */
@Composable
private fun Search(lang: String, offline: Boolean, tokens: NavTokens, actions: NavActions, close: () -> Unit) {
    // State is remembered inside the sheet, so the query and results start fresh each time the
    // sheet opens.
    var q by remember { mutableStateOf("") }
    // null = the search could not be done (no connection or sign-in).
    var results by remember { mutableStateOf<List<RoadNavHttp.Place>?>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    // Keyed on q, so each keystroke cancels the previous run; the 300 ms delay below debounces
    // typing, and only a query left unchanged for 300 ms is sent.
    LaunchedEffect(q) {
        // Reset before the checks so clearing the field or going offline also clears old results
        // and the busy line.
        busy = false
        results = emptyList()
        if (q.isBlank() || offline) return@LaunchedEffect
        delay(300)
        busy = true
        // asked keeps the query this run sent; the callback reads q at answer time, so a reply for
        // an older query is ignored and busy stays on for the newer one.
        val asked = q
        // A late answer for an older query is dropped.
        actions.search(asked) { r -> if (asked == q) { busy = false; results = r } }
    }
    OutlinedTextField(
        q, { q = it }, Modifier.fillMaxWidth(), singleLine = true,
        placeholder = { Text(t("Where to? Address, city or truck stop", lang)) },
        leadingIcon = { Icon(NavIcons.search, null, tint = tokens.text2) },
        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = tokens.text1, unfocusedTextColor = tokens.text1),
    )
    when {
        // Offline is tested first; a null result, a failed search, shows the same message. The
        // busy line shows only when neither applies.
        offline || results == null -> Text(t("Connect to the internet to search.", lang), color = tokens.caution, fontSize = 14.sp)
        busy -> Text(t("Searching…", lang), color = tokens.text2, fontSize = 14.sp)
    }
    // A tap adds the place as a stop and closes the sheet; null results draw no rows.
    results?.forEach { p ->
        Column(Modifier.fillMaxWidth().clickable { actions.addStop(p); close() }.padding(vertical = 8.dp)) {
            Text(p.title, color = tokens.text1, fontSize = 16.sp)
            if (p.sub.isNotEmpty()) Text(p.sub, color = tokens.text2, fontSize = 13.sp)
        }
    }
    PillBtn(t("Cancel", lang), tokens.surface2, tokens.text1, onClick = close)
}

@Composable
private fun EndConfirm(lang: String, tokens: NavTokens, close: () -> Unit, actions: NavActions) {
    // Tapping the scrim closes the dialog; null interaction source and indication give no ripple.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable(null, null, onClick = close), contentAlignment = Alignment.Center) {
        // The empty click handler on the card takes taps so they never reach the scrim and close
        // it.
        Column(
            Modifier.widthIn(max = 360.dp).padding(24.dp).clip(RoundedCornerShape(20.dp)).background(tokens.surface1)
                .clickable(null, null) {}.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(t("End trip?", lang), color = tokens.text1, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The dialog is closed before the trip is ended.
            PillBtn(t("End navigation", lang), tokens.danger, Color.White) { close(); actions.end() }
            PillBtn(t("Keep driving", lang), tokens.surface2, tokens.text1, onClick = close)
        }
    }
}

/** A bottom sheet over a scrim; [width] keeps it in the side column of column layouts. */
@Composable
private fun Sheet(tokens: NavTokens, width: Dp?, close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // A tap on the scrim closes the sheet; taps on the sheet stay in it.
    Box(Modifier.fillMaxSize().background(Color(0x33000000)).clickable(null, null, onClick = close)
        .windowInsetsPadding(WindowInsets.safeDrawing).padding(12.dp),
        contentAlignment = Alignment.BottomStart) {
        // As with the end dialog, the empty click handler keeps taps on the sheet from closing it.
        Column(
            (if (width != null) Modifier.width(width) else Modifier.fillMaxWidth()).clip(RoundedCornerShape(20.dp))
                .background(tokens.surface1).clickable(null, null) {}.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

@Composable
private fun SheetHead(title: String, tokens: NavTokens, lang: String, close: () -> Unit) {
    // The title takes all width the close button leaves.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = tokens.text1, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        RoundBtn(tokens, NavIcons.x, t("Close", lang), size = 40, onClick = close)
    }
}

@Composable
private fun Line(icon: ImageVector, text: String, color: Color, tokens: NavTokens) {
    // Icon and text share one colour, so a status line reads by its tint.
    Row(
        Modifier.clip(RoundedCornerShape(12.dp)).background(tokens.surface1).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = color)
        Text(text, color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun Badge(text: String, bg: Color) {
    // White bold text on the given background, for exit numbers and shields.
    Text(text, Modifier.clip(RoundedCornerShape(6.dp)).background(bg).padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun RoundBtn(
    tokens: NavTokens, icon: ImageVector, label: String, size: Int = 52, tint: Color = tokens.text1,
    mirrored: Boolean = false, onClick: () -> Unit,
) {
    // The visible icon has no description; the label is set on the button instead. The icon is
    // half the button size, e.g. 44 gives 22 dp, and a mirrored button flips it with scaleX -1.
    Box(
        Modifier.size(size.dp).shadow(4.dp, CircleShape).clip(CircleShape).background(tokens.surface1)
            .clickable(onClick = onClick).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size((size / 2).dp).graphicsLayer { scaleX = if (mirrored) -1f else 1f }, tint = tint)
    }
}

@Composable
private fun PillBtn(label: String, bg: Color, fg: Color, icon: ImageVector? = null, onClick: () -> Unit) {
    // The optional icon is tinted like the label, e.g. the plus on "Add stop".
    Row(
        Modifier.clip(RoundedCornerShape(24.dp)).background(bg).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        icon?.let { Icon(it, null, Modifier.size(18.dp), tint = fg) }
        Text(label, color = fg, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

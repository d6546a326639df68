/*
 * Hosts a MapLibre map view inside Compose as the navigation map screen, forwarding the host
 * lifecycle to the view and handing a NavMapController to the caller while composed. Night mode
 * comes from the session theme, the sun position at the last location fix, or clock and system
 * dark mode, and is pushed to both the controller and the caller. While the engine reports active
 * navigation, the guidance layer replaces the map chrome; otherwise a back button, a compass and a
 * locate button are drawn, each reporting its bounds to the controller so camera framing can keep
 * clear of it. Button icons are built from SVG path markup, and the guidance callbacks are routed
 * to the engine and controller.
 */
package com.garvano.driver.nav

import android.content.Context
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garvano.driver.nav.engine.NavEngine
import com.garvano.driver.nav.engine.NavLang
import com.garvano.driver.nav.engine.StopsPlan
import com.garvano.driver.nav.map.HtIcons
import com.garvano.driver.nav.map.NavMapController
import com.garvano.driver.nav.map.SunClock
import com.garvano.driver.nav.ui.NavActions
import com.garvano.driver.nav.ui.NavGuidanceLayer
import com.garvano.haultalk.core.i18n.Strings
import org.maplibre.android.MapLibre
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import java.util.Calendar

// Shared easing curves for this screen's animations.
private val EmphasizedDecel = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1.0f)
private val Standard = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)

/**
 * Composes the map screen; the map view and controller are created once and live for as long as
 * this call stays in composition.
 */
@Composable
fun NavMapScreen(
    styleUrl: String, styleUrlNight: String?,
    onClose: () -> Unit,
    onController: (NavMapController?) -> Unit = {},
    onNight: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Theme and language are collected as state, so a change in the session recomposes the screen
    // and re-evaluates night mode and strings.
    val theme by NavSession.themeFlow.collectAsState()
    val langKey by NavSession.langFlow.collectAsState()

    val sysDark = isSystemInDarkTheme()
    // Used only as a key for the night computation: location and wall-clock time are not Compose
    // state, so the controller's onThemeTick callback bumps this to force automatic night mode to
    // be recomputed.
    var themeTick by remember { mutableIntStateOf(0) }
    val view = remember {
        // MapLibre must be initialised before the MapView is constructed; inside remember, both
        // happen once per composition lifetime.
        MapLibre.getInstance(context.applicationContext)
        // A foreground load colour of 0 is fully transparent ARGB, so the screen's own background
        // and cover box show until the style draws.
        MapView(context, MapLibreMapOptions.createFromAttributes(context).textureMode(false)
            .logoEnabled(false).compassEnabled(false).attributionEnabled(true)
            .foregroundLoadColor(0))
    }
    val controller = remember { NavMapController(context, view) }
    // Explicit "day"/"night" theme wins; otherwise sun position at the last fix, else clock time / system dark mode.
    val night = remember(theme, sysDark, themeTick) {
        // With an automatic theme, no fix and system dark off: at 20:00 h is 20, which is at least
        // 19, so night is true; at 05:00 h < 6 gives true; at 12:00 it gives false.
        if (theme == "day") false else if (theme == "night") true else {
            val loc = controller.lastLocation()
            if (loc != null) SunClock.isNight(loc.latitude, loc.longitude, System.currentTimeMillis())
            else { val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY); sysDark || h >= 19 || h < 6 }
        }
    }
    // Used as a one-time initialiser that runs on first composition only; attach receives the
    // night value from that moment, and later changes reach the controller through the effect
    // below.
    remember {
        controller.onThemeTick = { themeTick++ }
        view.getMapAsync { m -> controller.attach(m, styleUrl, styleUrlNight, night) }
        true
    }
    // Runs on first composition and again whenever night changes, keeping the controller's style
    // and the caller in step.
    LaunchedEffect(night) { controller.setNight(night); onNight(night) }
    // Forward the host lifecycle to the MapView and hand the controller out while composed.
    DisposableEffect(lifecycleOwner, view) {
        // Records whether onCreate was forwarded, so onDestroy is only sent to a view that was
        // created; adding the observer replays events up to the current lifecycle state, so a host
        // that is already started delivers ON_CREATE and ON_START at once.
        var created = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> { view.onCreate(null); created = true }
                Lifecycle.Event.ON_START -> view.onStart()
                Lifecycle.Event.ON_RESUME -> view.onResume()
                Lifecycle.Event.ON_PAUSE -> view.onPause()
                Lifecycle.Event.ON_STOP -> view.onStop()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onController(controller)
        onDispose {
            onController(null)
            lifecycleOwner.lifecycle.removeObserver(observer)
            // The controller is torn down before the view, while the view is still usable.
            controller.destroy()
            if (created) {
                // Leaving while the host stays started or resumed: the view is paused and stopped first.
                val state = lifecycleOwner.lifecycle.currentState
                // Leaving while RESUMED forwards onPause, onStop and then onDestroy; leaving while
                // only CREATED forwards just onDestroy.
                if (state.isAtLeast(Lifecycle.State.RESUMED)) view.onPause()
                if (state.isAtLeast(Lifecycle.State.STARTED)) view.onStop()
                view.onDestroy()
            }
        }
    }
    // The engine comes from NavEngineHost rather than being owned here, so it is not torn down
    // with this screen.
    val engine = remember { NavEngineHost.engine(context) }
    val ui = controller.ui
    // Chrome colours follow ui.night, the controller's reported night state, rather than the
    // locally computed value.
    val chrome = HtChrome(ui.night)
    // Translates an English source string into the current session language.
    val strs: (String) -> String = { en -> Strings.t(en, langKey) }
    val density = LocalDensity.current
    val safe = WindowInsets.safeDrawing

    Box(Modifier.fillMaxSize().background(chrome.mapBg), contentAlignment = Alignment.TopStart) {
        // update runs on recomposition, so new style URLs passed to this screen reach the
        // controller.
        AndroidView(
            factory = { view },
            modifier = Modifier.fillMaxSize(),
            update = { controller.setStyleUrls(styleUrl, styleUrlNight) },
        )
        // Attribution margins are absolute, so the left inset is resolved in LTR.
        val bottomPx = safe.getBottom(density) + with(density) { 16.dp.roundToPx() }
        val startPx = safe.getLeft(density, LayoutDirection.Ltr) + with(density) { 16.dp.roundToPx() }
        // Also keyed on styleReady because map is null before attach; until then the block does
        // nothing, and it reruns once the style is ready.
        LaunchedEffect(bottomPx, startPx, ui.styleReady) {
            controller.map?.uiSettings?.let { settings ->
                settings.attributionGravity = Gravity.BOTTOM or Gravity.START
                settings.setAttributionMargins(startPx, 0, 0, bottomPx)
            }
        }
        // Cover the map with the background colour until its style is ready, then fade out.
        val mapFade by animateFloatAsState(targetValue = if (ui.styleReady) 0f else 1f,
            animationSpec = tween(if (ui.styleReady) 320 else 0, easing = EmphasizedDecel), label = "cover")
        // Below 0.01 alpha the cover box leaves composition entirely instead of drawing an
        // invisible layer.
        if (mapFade > 0.01f) Box(
            Modifier.fillMaxSize().graphicsLayer { alpha = mapFade }.background(chrome.mapBg))

        val nav by engine.ui.collectAsState()
        // Keyed on routeVersion so that a replaced route starts following again; following only
        // starts in the navigating phase once a location fix exists.
        LaunchedEffect(nav.active, nav.routeVersion, ui.hasLocation) {
            if (nav.active && nav.phase == "navigating" && ui.hasLocation) controller.follow()
            // When guidance ends its layer no longer supplies insets, so they are cleared to let
            // camera framing use the whole map.
            if (!nav.active) controller.setChromeInsets(0, 0, 0, 0)
        }
        // The actions object is remembered per controller so the guidance layer does not receive
        // new callbacks on every recomposition.
        if (nav.active) NavGuidanceLayer(
            nav, ui.night, ui.tracking,
            remember(controller) { navActions(context, engine, controller, onClose) },
            NavRoot.debugLayout.value,
            NavRoot.debugPanel.value,
            NavRoot.debugSheet.value,
        )
        else {
        // Map chrome: back button top-start, compass and locate bottom-end, laid out in the UI language's direction.
        val rtl = NavLang.rtl(langKey)
        // Overrides the layout direction so that start and end alignments follow the chosen UI
        // language rather than the device locale.
        CompositionLocalProvider(LocalLayoutDirection provides if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr) {
        Box(Modifier.fillMaxSize().windowInsetsPadding(safe).padding(16.dp), contentAlignment = Alignment.TopStart) {
            // mirrored is set to rtl, so the back chevron points the other way in right-to-left
            // languages.
            MapButton(chrome, IconBack, strs("Back"), Modifier.align(Alignment.TopStart).boundsGuard(view, controller, "back"), rtl, onClick = onClose)
            Column(Modifier.align(Alignment.BottomEnd).padding(bottom = 24.dp).boundsGuard(view, controller, "end"),
                verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.End) {
                // Normalises the bearing to [0, 360) and takes its angular distance from north: a
                // bearing of -2 becomes 358, then min(358, 2) = 2 > 1, so the compass shows; 359.5
                // gives 0.5 and it stays hidden.
                val offAxis = (((ui.bearing % 360) + 360) % 360).let { minOf(it, 360 - it) }.let { it > 1.0 }
                AnimatedVisibility(offAxis,
                    enter = fadeIn(tween(150, easing = Standard)) + scaleIn(tween(150), 0.85f),
                    exit = fadeOut(tween(200)) + scaleOut(tween(200), 0.85f)) {
                    CompassButton(chrome, ui.bearing.toFloat(), strs("North up (tap for heading up)")) { controller.northUp() }
                }
                // Hidden only while a route is active and the camera is tracking; without a route
                // it shows whenever a location fix exists.
                val showRecenter = ui.hasLocation && (!ui.routeActive || !ui.tracking)
                AnimatedVisibility(showRecenter,
                    enter = fadeIn(tween(150, easing = Standard)) + scaleIn(tween(150), 0.85f),
                    exit = fadeOut(tween(200)) + scaleOut(tween(200), 0.85f)) {
                    // The route colour on the icon signals that the camera is already tracking the
                    // position.
                    MapButton(chrome, IconLocate, strs(if (ui.routeActive) "Re-center" else "My location"),
                        tint = if (ui.tracking) chrome.route else chrome.text1, onClick = { controller.follow() })
                }
            }
        }
        }
        }
    }
}

// Builds a 24dp vector from SVG markup: filled paths are solid, the rest are 2px round strokes.
private fun htVector(name: String, svg: String): ImageVector = ImageVector.Builder(
    name, 24.dp, 24.dp, 24f, 24f,
).apply {
    // Each SVG element becomes one vector path, black so that Icon's tint recolours it.
    for (el in HtIcons.elements(svg)) {
        val nodes = PathParser().parsePathString(el.d).toNodes()
        if (el.filled) addPath(nodes, fill = SolidColor(Color.Black))
        else addPath(nodes,
            stroke = SolidColor(Color.Black), strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
    }
}.build()

/**
 * Lazy, so each vector is parsed once, on first use.
 */
private val IconBack by lazy { htVector("back", """<path d="m15 18-6-6 6-6"/>""") }
private val IconLocate by lazy { htVector("locate",
    """<circle cx="12" cy="12" r="7"/><circle cx="12" cy="12" r="3"/><path d="M12 2v3M12 19v3M2 12h3M19 12h3"/>""") }

/** Reports this control's bounds, relative to the map view, so camera framing can keep clear of it;
 * a collapsed control reports null. */
private fun Modifier.boundsGuard(view: MapView, controller: NavMapController, name: String): Modifier =
    onGloballyPositioned { lc ->
        val r = lc.boundsInWindow(); val vp = IntArray(2); view.getLocationInWindow(vp)
        // A control with a width or height under 1px counts as collapsed; otherwise its window
        // bounds are shifted by the map view's window origin, so a button at window left 100 over
        // a map view at window x 0 reports left 100.
        controller.setChromeRect(name, if (r.width < 1f || r.height < 1f) null else
            RectF(r.left - vp[0], r.top - vp[1], r.right - vp[0], r.bottom - vp[1]))
    }

/** Circular control shadow: at night a black shadow plus a hairline ring, by day a soft tinted shadow. */
private fun Modifier.buttonShadow(chrome: HtChrome): Modifier = if (chrome.night) {
    // At night a dark shadow gives little contrast, so the hairline ring outlines the button.
    shadow(8.dp, CircleShape, ambientColor = Color.Black, spotColor = Color.Black)
        .border(1.dp, chrome.hairline, CircleShape)
} else {
    shadow(6.dp, CircleShape, ambientColor = Color(0x2E0E1626), spotColor = Color(0x2E0E1626))
}

/** A 56dp map control: surface fill, shadow, 28dp icon, press scale to 0.97 over 100ms and a haptic
 * confirm on click. [mirrored] flips the glyph horizontally. */
@Composable private fun MapButton(
    chrome: HtChrome, icon: ImageVector, label: String, modifier: Modifier = Modifier,
    mirrored: Boolean = false, tint: Color = chrome.text1, onClick: () -> Unit,
) {
    val view = LocalView.current
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The press state comes from the same interaction source that the clickable uses below.
    val sc by animateFloatAsState(if (pressed) 0.97f else 1f, tween(100), label = "press")
    Box(modifier.size(56.dp).scale(sc).buttonShadow(chrome).clip(CircleShape)
        .background(chrome.surface1)
        .clickable(interactionSource = interaction, indication = ripple()) {
            // HapticFeedbackConstants.CONFIRM exists from API 30; older devices use VIRTUAL_KEY.
            view.performHapticFeedback(if (Build.VERSION.SDK_INT >= 30)
                HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY)
            onClick()
        }.semantics { contentDescription = label },
        contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp)
            .graphicsLayer { scaleX = if (mirrored) -1f else 1f }, tint = tint)
    }
}

/** The compass control: a 56dp circle with a needle pair that counter-rotates by the map bearing so it
 * points north; north half in the needle colour, south half muted, with a small pivot circle. */
@Composable private fun CompassButton(
    chrome: HtChrome, bearing: Float, label: String, onClick: () -> Unit,
) {
    val view = LocalView.current
    Box(Modifier.size(56.dp).buttonShadow(chrome).clip(CircleShape)
        .background(chrome.surface1)
        .clickable {
            view.performHapticFeedback(if (Build.VERSION.SDK_INT >= 30)
                HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY)
            onClick()
        }.semantics { contentDescription = label },
        contentAlignment = Alignment.Center) {
        // Rotating by the negative bearing keeps the needle on north: at bearing 90 the canvas
        // turns -90 degrees, so the north tip points left.
        Canvas(Modifier.size(30.dp).rotate(-bearing)) {
            val w = size.width; val h = size.height; val cx = w / 2; val cy = h / 2
            // Both triangles share a base 34% of the width wide across the centre, with tips at 4%
            // and 96% of the height.
            val half = w * 0.17f
            val north = Path().apply { moveTo(cx, h * 0.04f); lineTo(cx + half, cy); lineTo(cx - half, cy); close() }
            val south = Path().apply { moveTo(cx, h * 0.96f); lineTo(cx + half, cy); lineTo(cx - half, cy); close() }
            drawPath(north, chrome.needle)
            drawPath(south, chrome.text2.copy(alpha = 0.55f))
            // Drawn last, in the surface colour, so it covers the point where the two triangles
            // meet.
            drawCircle(chrome.surface1, radius = w * 0.07f, center = Offset(cx, cy))
        }
    }
}

/** Wires the guidance layer's callbacks to the navigation engine and the map controller. */
private fun navActions(
    ctx: Context, engine: NavEngine, controller: NavMapController, onClose: () -> Unit,
): NavActions = NavActions(
    { engine.end() },
    { on -> if (on) controller.overview() },
    { controller.follow() },
    { m -> engine.setMuted(m) },
    { engine.dismissAlert() },
    { engine.acceptFaster() },
    { p -> engine.addStop(StopsPlan.Stop(p.lat, p.lng, p.title)) { _, _ -> } },
    { i -> engine.removeStop(i) { _, _ -> } },
    { q, cb ->
        // Suggestions arrive off the main thread; deliver them back on it.
        val h = Handler(Looper.getMainLooper())
        // The search is biased by the last fix as a latitude/longitude pair, or unbiased with null
        // before any fix.
        val loc = controller.lastLocation()?.let { it.latitude to it.longitude }
        val http = NavEngineHost.http
        // With no HTTP client the callback receives null immediately, on the calling thread,
        // without going through the handler.
        if (http == null) cb(null) else http.suggest(q, loc) { r -> h.post { cb(r) } }
    },
    onClose,
    { l, t, r, b -> controller.setChromeInsets(l, t, r, b) },
)

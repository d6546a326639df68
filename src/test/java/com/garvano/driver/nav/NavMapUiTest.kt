/*
 * Runs the map screen end to end in one Robolectric activity, first through the page's bridge
 * calls (showMap, hideMap, debugScene, debugNav) and then through the Compose controls, the way a
 * driver uses them. The helper functions at the bottom find every semantics node under a host
 * view. labels collects the text and content descriptions of those nodes, and tap clicks the first
 * clickable node that carries a given label. Each app.until condition must hold before the next
 * step runs, so the steps depend on their order. For example, the stops sheet is only opened once
 * the map is following, and the pill is only tapped after Back has hidden the map.
 */
package com.garvano.driver.nav

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.garvano.driver.AppRun
import com.garvano.driver.R
import com.garvano.driver.nav.map.HtStyle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The map screen, the guidance layer over it and the trip pill, driven as the page and the driver drive them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NavMapUiTest {

    // One run: the map screen's jobs and the trip's UI share the activity, as they do for a driver.
    @Test
    fun mapScreenScenesGuidanceControlsAndPill() { AppRun().use { app ->
        NavEngineHost.events = null
        // Subscribes before the first showMap, so the shown and hidden events awaited later are
        // recorded.
        val vis = app.listen("mapVisibility")
        // Moves the activity through start, resume and visible, so its views and the bridge exist
        // before any call is made.
        app.controller.start().resume().visible()
        app.call("refreshFlags")
        // The web login's cookie, after the bridge's start has cleared session cookies.
        CookieManager.getInstance().setCookie(app.server.origin, "od_t=${app.server.token}")
        // showMap reports data.shown as true when the map was hidden before the call.
        assertTrue(app.call("showMap").getJSONObject("data").getBoolean("shown"))
        app.awaitEvent(vis, "shown event") { it.optBoolean("visible") }
        // The `!!` fails the test at once if the activity has no NavRoot attached.
        val root = NavRoot.from(app.activity)!!
        assertTrue(root.isMapVisible)

        // The dallas scene turns the camera off north and gives the puck a fix.
        assertTrue(app.slowCall("debugScene", JSONObject().put("scene", "dallas")).getBoolean("success"))
        // The Compose view that holds the map controls; every map-side label below is read from
        // it.
        val host = app.activity.findViewById<View>(R.id.ht_map_host)!!
        app.until("back, compass and locate") {
            labels(host).containsAll(listOf("Back", "North up (tap for heading up)", "My location"))
        }

        // Reads the same bundled route fixture the app uses, so each count can be compared with
        // its source. The steps value sums the steps of every leg: two legs of 5 and 3 steps give
        // 8.
        val fixture = JSONObject(app.activity.assets.open("roadnav/nav-here-en.json").reader().readText())
        val route = fixture.getJSONArray("routes").getJSONObject(0)
        val legs = route.getJSONArray("legs")
        val steps = (0 until legs.length()).sumOf { legs.getJSONObject(it).getJSONArray("steps").length() }
        // Route counts are only requested once the map reports a non-empty style source.
        app.until("style loaded") { NavEngineHost.map?.styleSource.orEmpty().isNotEmpty() }
        // The route scene reports what is loaded. The Ferrostar step count must equal the
        // fixture's steps, and its point count must equal the route's points. Traffic spans and
        // hazards come from the route's own haultalk arrays, while incidents come from the
        // fixture's top-level array.
        val counts = app.slowCall("debugScene", JSONObject().put("scene", "route")).getJSONObject("data")
        assertEquals("server", counts.getString("style"))
        assertEquals(1, counts.getInt("routes"))
        assertEquals(1, counts.getInt("ferrostarRoutes"))
        assertEquals(steps, counts.getInt("ferrostarSteps"))
        assertEquals(counts.getInt("points"), counts.getInt("ferrostarPoints"))
        assertEquals(route.getJSONArray("haultalk:traffic").length(), counts.getInt("trafficSpans"))
        assertEquals(route.getJSONArray("haultalk:hazards").length(), counts.getInt("hazards"))
        assertEquals(fixture.getJSONArray("haultalk:incidents").length(), counts.getInt("incidents"))

        // A broken server style (no layers of ours) falls back to the bundled one.
        app.server.set("styleUrl", "/tiles/style.json?v=2"); app.server.set("styleDir", "missing")
        // Flags are fetched again so the new style settings take effect before the map is shown
        // again.
        app.call("refreshFlags")
        app.call("showMap")
        // Waits for the style source to become "bundled", since the server style under "missing"
        // cannot be loaded.
        app.until("bundled style") { NavEngineHost.map?.styleSource == "bundled" }
        assertEquals("bundled", app.slowCall("debugScene", JSONObject().put("scene", "route")).getJSONObject("data").getString("style"))

        // The first hideMap reports true. The second one, made while the map is already hidden,
        // reports false.
        assertTrue(app.call("hideMap").getJSONObject("data").getBoolean("hidden"))
        app.awaitEvent(vis, "hidden event") { !it.optBoolean("visible", true) }
        assertFalse(root.isMapVisible)
        assertFalse(app.call("hideMap").getJSONObject("data").getBoolean("hidden"))

        // The bundled trip with a faster-route offer; the map opens for it.
        val started = app.slowCall("debugNav", JSONObject().put("alert", "faster").put("atMi", 1.0))
        // The debug trip is built from the same fixture, so its step count matches the sum
        // computed above.
        assertEquals(steps, started.getJSONObject("data").getInt("steps"))
        val engine = NavEngineHost.engine(app.activity)
        // A lambda rather than a value, so each check reads the engine's current UI state instead
        // of a snapshot.
        val nav = { engine.ui.value }

        // The map side of the trip: its style is up and the route and puck are in their sources.
        val map = NavEngineHost.map!!
        // Both the route and puck GeoJSON sources must hold features once the style is ready. The
        // `as?` cast and `orEmpty` turn a missing source into an empty list, so the wait simply
        // continues.
        app.until("route and puck on the map") {
            map.ui.styleReady && listOf(HtStyle.SRC_ROUTE, HtStyle.SRC_PUCK).all { id ->
                (map.map?.style?.getSource(id) as? GeoJsonSource)?.querySourceFeatures(null).orEmpty().isNotEmpty()
            }
        }
        // The faster-route alert shows a Switch button, and taking it clears the engine's alert.
        app.until("faster route offer") { "Switch" in labels(host) }
        tap(host, "Switch")
        app.until("offer taken") { nav().alert == null }

        // The Mute button's label flips to Unmute, and back again, following the engine's muted
        // flag.
        tap(host, "Mute")
        app.until("muted") { nav().muted && "Unmute" in labels(host) }
        tap(host, "Unmute")
        app.until("unmuted") { !nav().muted }

        // While following, the camera button reads Overview. In overview it reads Re-center, and
        // tapping that returns to following.
        app.until("following") { "Overview" in labels(host) }
        tap(host, "Overview")
        app.until("overview") { "Re-center" in labels(host) }
        tap(host, "Re-center")
        app.until("following again") { "Overview" in labels(host) }

        // The trip starts with Arlington Yard as a stop, and Remove leaves the stop list empty.
        tap(host, "Stops")
        app.until("stops sheet") { "Arlington Yard" in labels(host) }
        tap(host, "Remove")
        app.until("stop removed") { nav().stops.isEmpty() }
        tap(host, "Stops")
        app.until("stops sheet again") { "Add stop" in labels(host) }
        tap(host, "Add stop")
        // The stop search field is the node that accepts SetText.
        app.until("search field") { nodes(host).any { SemanticsActions.SetText in it.config } }
        // The query is set through the SetText action directly rather than by typed keys.
        nodes(host).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("fuel"))
        app.until("suggestions") { "Fuel stop, Arlington" in labels(host) }
        tap(host, "Fuel stop, Arlington")
        // The added stop must be the only one, with exactly the suggestion's label.
        app.until("stop added") { nav().stops.map { it.label } == listOf("Fuel stop, Arlington") }

        // Back hides the map but keeps the trip running, so the overlay host shows the pill with
        // its Map button.
        tap(host, "Back")
        app.until("map hidden") { !root.isMapVisible }
        val overlay = app.activity.findViewById<View>(R.id.ht_overlay_host)!!
        app.until("pill") { overlay.visibility == View.VISIBLE && "Map" in labels(overlay) }
        tap(overlay, "Map")
        app.until("map shown again") { root.isMapVisible }

        // End only asks for confirmation. Confirming with "End navigation" stops the trip and
        // hides the overlay.
        tap(host, "End")
        app.until("end confirm") { "End trip?" in labels(host) }
        tap(host, "End navigation")
        app.until("trip ended") { !nav().active && overlay.visibility == View.GONE }
    } }

    /** Every semantics node (merged) of the Compose views under [v], laid out first as a frame would. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(v: View): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // Only visible Compose roots are read. They are measured and laid out first, so the
        // semantics match the latest state.
        if (v.visibility == View.VISIBLE && v is ViewRootForTest) {
            v.measureAndLayoutForTest()
            walk(v.semanticsOwner.rootSemanticsNode)
        }
        // Child views are searched recursively, and any hidden subtree is skipped. A GONE overlay
        // therefore contributes no labels.
        if (v.visibility == View.VISIBLE && v is ViewGroup) for (i in 0 until v.childCount) out += nodes(v.getChildAt(i))
        return out
    }

    /**
     * Content descriptions come first, then the text items. A property a node lacks adds nothing.
     */
    private fun names(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun labels(v: View): List<String> = nodes(v).flatMap(::names)

    /**
     * Picks the first node that carries the label and has a click action. If none matches, `first`
     * throws and the test fails.
     */
    private fun tap(v: View, label: String) {
        val node = nodes(v).first { label in names(it) && SemanticsActions.OnClick in it.config }
        // Invokes the click action itself, with no touch event.
        node.config[SemanticsActions.OnClick].action!!()
    }
}

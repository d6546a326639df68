package com.garvano.driver.nav.map

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.LocationComponentOptions
import org.maplibre.android.location.OnCameraTrackingChangedListener
import org.maplibre.android.location.engine.LocationEngineRequest
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.RenderingStats
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LayoutPropertyValue
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PaintPropertyValue
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.layers.TransitionOptions
import org.maplibre.android.style.sources.GeoJsonOptions
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point
import java.util.Locale

/**
 * Owns the [MapLibreMap]: the day/night style, the route, marker, POI and chrome-guard sources,
 * the location puck and the camera, and exposes the small imperative surface Compose drives.
 */
class NavMapController(
    private val ctx: Context,
    private val mapView: MapView,
) {
    /** Compose-observed UI state. */
    val ui = Ui()

    class Ui {
        var bearing by mutableDoubleStateOf(0.0)
        var tracking by mutableStateOf(false)
        var hasLocation by mutableStateOf(false)
        var routeActive by mutableStateOf(false)
        var night by mutableStateOf(false)
        var driving by mutableStateOf(false)

        /** True once the themed base style has settled. Resets on every load. */
        var styleReady by mutableStateOf(false)
    }

    var map: MapLibreMap? = null
        private set
    private var style: Style? = null
    private var night = false
    private var shownNight: Boolean? = null   // which theme is painted right now; null = none yet
    private var diff: HtStyle.ThemeDiff? = null   // day/night property diff of the loaded style pair
    private var themes: Pair<JSONObject, JSONObject>? = null   // loaded (day, night) style documents
    private var dayUrl = ""
    private var nightUrl: String? = null
    var styleSource = ""              // "server" | "bundled"
        private set

    private var resp: RoadNavResponse? = null
    private var chosen = 0
    private var progressM = 0.0
    private var incidents: List<NavIncident> = emptyList()
    private var nearHazards: List<NavHazard> = emptyList()   // nearby hazards reported off the route
    private var pois: JSONArray = JSONArray()
    private var shownPois = false
    private var puckShown = true

    /** True while the follow-mode label set is applied ([HtStyle.DRIVING_HIDDEN] hidden, shield spacing widened). */
    private var drivingLabels = false
    private var markers: List<NavSlots.Marker> = emptyList()
    private var shownMarkers = ""
    private val chrome = LinkedHashMap<String, RectF>()
    private val edgeHidden = LinkedHashMap<String, LatLng>()
    private val trimAgain = Runnable { trimEdgeLabels() }
    private var chromeAt = 0L
    private val main = Handler(Looper.getMainLooper())
    var onThemeTick: (() -> Unit)? = null  // called about every 60 s and on the first fix
    private var lastThemeTick = SystemClock.elapsedRealtime()

    private var following = false
    private var stillSince = 0L
    private var movingSince = 0L
    private var lastFollowAt = 0L
    private var lastFix: Location? = null
    private var userMovedCamera = false
    private var trackingListenerAdded = false
    private var useEngine = false
    private var demoActive = false
    private var routeColors: Pair<HtStyle.RouteColors, HtStyle.RouteColors> = HtStyle.DAY to HtStyle.NIGHT
    private val chromeInset = IntArray(4)   // left,top,right,bottom screen-edge inset for padding-aware follow

    var followZoom = FOLLOW_ZOOM

    private var perfOn = false
    private var frames = 0
    private val fpsLog = ArrayList<Int>()
    private val frameListener = MapView.OnDidFinishRenderingFrameWithStatsListener { _, _ -> frames++ }

    private var demoM = 0.0
    private var demoSpeed = 29.0

    private val route: RoadNavRoute?
        get() = resp?.routes?.getOrNull(chosen)

    /**
     * Set the day/night style URLs. Rebuild only when the effective server URLs change
     * (or no style is loaded yet).
     */
    fun setStyleUrls(day: String, nightStyle: String?) {
        // Identical raw URLs are a no-op.
        if (day == dayUrl && nightStyle == nightUrl) return
        val before = HtStyle.serverUrls(dayUrl, nightUrl)
        dayUrl = day; nightUrl = nightStyle
        val after = HtStyle.serverUrls(dayUrl, nightUrl)
        // Raw URLs that resolve to the same effective server pair only update the fields. The
        // style reloads only if that pair changed or no style is loaded yet.
        if (after != before || style == null) loadStyle()
    }

    private var loadGen = 0

    private fun loadStyle() {
        if (map == null) return
        // Each load takes a new generation. The posted result and the style callback are dropped
        // unless their generation is still the newest, so a slow earlier fetch cannot replace a
        // later style.
        val gen = ++loadGen
        ui.styleReady = false
        style = null
        val urls = HtStyle.serverUrls(dayUrl, nightUrl)
        val app = ctx.applicationContext
        Thread({
            // server pair only when both themes load cleanly and share the same layer ids
            val server = urls?.let { u ->
                val d = HtMapHttp.fetchJson(app, u.first, 2_500)?.takeIf { j -> HtStyle.problem(j) == null }
                // The night theme is fetched only after the day theme passed the problem check.
                // Either one failing falls back to the bundled pair.
                val n = d?.let { HtMapHttp.fetchJson(app, u.second, 2_500)?.takeIf { j -> HtStyle.problem(j) == null } }
                // Both themes must have the same layer ids because day/night flips are applied as
                // per-layer property ops by id. A pair whose ids differ could not be switched in
                // place.
                if (d != null && n != null && HtStyle.layerIds(d) == HtStyle.layerIds(n)) d to n
                else { Log.i(TAG, "server style unavailable, using the bundled style"); null }
            }
            // If the bundled assets also fail, the thread ends without posting, so no style is set
            // and styleReady stays false.
            val pair = server ?: (try {
                bundled(app, false) to bundled(app, true)
            } catch (e: Exception) {
                Log.e(TAG, "bundled style missing: ${e.message}"); null
            }) ?: return@Thread
            val served = server != null
            val d = HtStyle.ThemeDiff.of(pair.first, pair.second)   // off-main, once per style load
            main.post {
                // a newer load may have started meanwhile — newest wins
                val m = map ?: return@post
                if (gen != loadGen) return@post
                diff = d
                styleSource = if (served) "server" else "bundled"
                themes = pair
                routeColors = HtStyle.colorsOf(pair.first, false) to HtStyle.colorsOf(pair.second, true)
                val n = night
                // Records the theme about to be parsed. If setNight changes night before the style
                // callback runs, onStyleLoaded sees the mismatch and patches the theme.
                shownNight = n
                val paint = if (n) pair.second else pair.first
                m.setStyle(Style.Builder().fromJson(paint.toString())) { st ->
                    if (gen == loadGen) onStyleLoaded(st)
                }
            }
        }, "ht-style").start()
    }

    /**
     * Throws if the asset is missing or is not valid JSON. The caller catches this and abandons
     * the load.
     */
    private fun bundled(app: Context, night: Boolean): JSONObject =
        app.assets.open(HtStyle.assetPath(night)).use { JSONObject(String(it.readBytes(), Charsets.UTF_8)) }

    fun attach(m: MapLibreMap, styleDay: String, styleNight: String?, startNight: Boolean) {
        map = m
        night = startNight
        ui.night = startNight
        dayUrl = styleDay
        nightUrl = styleNight
        m.uiSettings.apply {
            isLogoEnabled = false
            isCompassEnabled = false
            isAttributionEnabled = true
            isTiltGesturesEnabled = true
            isRotateGesturesEnabled = true
            setAttributionTintColor(if (night) 0xFFA3AFC2.toInt() else 0xFF4A5568.toInt())
        }
        m.setMinZoomPreference(2.5)
        m.setMaxPitchPreference(65.0)
        m.cameraPosition = CameraPosition.Builder().target(LatLng(39.5, -98.35)).zoom(3.4).build()
        m.addOnCameraMoveListener {
            ui.bearing = m.cameraPosition.bearing
            val now = SystemClock.uptimeMillis()
            // Guard squares are recomputed at most once every 120 ms while the camera moves, and
            // once more on idle.
            if (now - chromeAt >= 120L) { chromeAt = now; pushChrome() }
        }
        m.addOnCameraMoveStartedListener { reason ->
            if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                // Marks that the user moved the camera, so the first fix does not re-centre over
                // their view.
                userMovedCamera = true
                if (following) stopFollowing()
            }
        }
        m.addOnCameraIdleListener {
            pushChrome()
            declutter()
            trimEdgeLabels()
            // one deferred pass 450 ms after the last idle; every idle re-arms it
            main.removeCallbacks(trimAgain)
            main.postDelayed(trimAgain, 450)
        }
        loadStyle()
        main.postDelayed(ticker, 1000)   // 1 s ticker: engine fix poll, theme tick, perf sample
    }

    private val ticker = object : Runnable {
        override fun run() {
            // pick up engine fixes that arrived since the last one we handled
            if (useEngine && !demoActive) {
                val c = map?.locationComponent
                if (c?.isLocationComponentActivated == true) {
                    // Engine fixes are picked up by polling the component. A fix is handled only
                    // when its time differs from the last handled one, so the same fix is never
                    // processed twice.
                    c.lastKnownLocation?.let { if (it.time != lastFix?.time || lastFix == null) onFix(it) }
                }
            }
            // The theme callback fires when more than 60 s have passed since the last tick.
            if (SystemClock.elapsedRealtime() - lastThemeTick > 60_000) {
                lastThemeTick = SystemClock.elapsedRealtime()
                onThemeTick?.invoke()
            }
            perfTick()
            main.postDelayed(this, 1000)
        }
    }

    // ---------- style load ----------

    /** JSONObject value → the binding Expression/primitives (arrays starting with a string = expressions). */
    private fun conv(name: String, v: Any?): Any? = when {
        v == null || v == JSONObject.NULL -> null
        v is JSONArray -> {
            // text-font arrays are font stack names, not expressions, so they stay as string
            // arrays.
            if (name == "text-font") Array(v.length()) { v.optString(it) }
            else if (v.length() > 0 && v.opt(0) is String) Expression.raw(v.toString())
            else Array(v.length()) { v.optDouble(it).toFloat() }
        }
        v is Number -> v.toFloat()
        else -> v                            // strings / booleans
    }

    /** Flip the loaded style to the requested theme by applying the [HtStyle.ThemeDiff] property
     *  ops and light values — no style reparse. */
    private fun applyTheme(st: Style, night: Boolean) {
        val d = diff ?: return
        for (op in d.ops(night)) {
            // Layers missing from the running style are skipped. A failing op is logged and the
            // remaining ops still apply.
            val layer = st.getLayer(op.layer) ?: continue
            try {
                val value = conv(op.name, op.value)
                layer.setProperties(if (op.layout) LayoutPropertyValue(op.name, value)
                    else PaintPropertyValue(op.name, value))
            } catch (e: RuntimeException) { Log.w(TAG, "theme ${op.layer}.${op.name}: ${e.message}") }
        }
        d.light(night)?.let { lo ->
            st.light?.let { l ->
                if (lo.has("intensity")) l.setIntensity(lo.optDouble("intensity").toFloat())
                // An absent or empty light colour leaves the current colour unchanged.
                if (lo.optString("color", "").isNotEmpty()) l.setColor(lo.optString("color"))
            }
        }
        // Recorded so later reads of the style document, such as edge filters and label restores,
        // use the theme actually painted.
        shownNight = night
    }

    /** Add a GeoJSON source once per style (simplification tolerance 0.2). */
    private fun addOwnSource(style: Style, id: String, metrics: Boolean = false) {
        // Sources live only as long as their style. A new style needs them added again, and a
        // repeat call on the same style does nothing.
        if (style.getSource(id) != null) return
        style.addSource(GeoJsonSource(id, MapGeo.EMPTY,
            GeoJsonOptions().withLineMetrics(metrics).withTolerance(0.2f)))
    }

    private fun onStyleLoaded(st: Style) {
        style = st
        st.setTransition(TransitionOptions(0, 0, false))   // theme patch = instant, not a fade
        // transparent 1×1 filler for the puck's unused image slots
        if (st.getImage("ht-none") == null) {
            // Must exist before activateLocation, because the puck options name "ht-none" for the
            // background, stale background and bearing images.
            st.addImage("ht-none", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        }
        // Runs before our own layers are added, so the theme ops only touch the style's layers.
        if (shownNight != night) applyTheme(st, night)   // night flipped while the style was loading
        addOwnLayers(st)
        addChromeGuard(st)
        paintOwnLayers(st)
        pushAll()
        pushChrome()
        activateLocation(st)
        // fresh style: reset, then re-apply the driving label state for the current follow mode
        drivingLabels = false
        applyDrivingLabels(st, following)
        // edge trims belong to the previous style — forget them
        edgeHidden.clear()
        // Setup above ran with no transition. From here on, property changes animate over 400 ms.
        st.setTransition(TransitionOptions(400, 0, false))
        // settled = the first fully rendered frame after the style load (one callback)
        mapView.addOnDidFinishRenderingFrameListener(
            object : MapView.OnDidFinishRenderingFrameWithStatsListener {
                override fun onDidFinishRenderingFrame(fully: Boolean, stats: RenderingStats) {
                    if (!fully) return
                    mapView.removeOnDidFinishRenderingFrameListener(this)
                    ui.styleReady = true
                }
            })
        // guarantee even if the frame callback stalls
        main.postDelayed({ ui.styleReady = true }, 2_500)
    }

    private fun addOwnLayers(st: Style) {
        addOwnSource(st, "ht-route-traffic", true)
        addOwnSource(st, "ht-route-done")
        // Without the style's own route-line layer, no traffic or traveled layers are added. The
        // sources still exist, so pushes into them are harmless.
        if (st.getLayer("ht-route-line") == null) return
        // width stops mirrored from the style's route-line layer, so our lines scale identically
        val width = (st.getLayer("ht-route-line") as? LineLayer)?.lineWidth?.expression
            ?: Expression.raw("[\"interpolate\",[\"linear\"],[\"zoom\"],5,4,12,8,18,16]")
        var lastId = "ht-route-line"
        // Levels 1..3 stack above the route line, each one above the previous. The traveled line
        // is then placed on top of all of them.
        for (lvl in 1..3) {
            val id = "ht-route-traffic-$lvl"
            if (st.getLayer(id) == null) {
                val line = LineLayer(id, "ht-route-traffic").withProperties(
                    PropertyFactory.lineCap("butt"),
                    PropertyFactory.lineJoin("round"),
                    PropertyFactory.lineWidth(width)
                ).withFilter(Expression.eq(Expression.get("level"), Expression.literal(lvl)))
                st.addLayerAbove(line, lastId)
            }
            lastId = id
        }
        if (st.getLayer("ht-route-done") == null) {
            st.addLayerAbove(LineLayer("ht-route-done", "ht-route-done").withProperties(
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineWidth(width)), lastId)
        }
    }

    /** Per-theme route colours onto our traffic and traveled line layers. */
    private fun paintOwnLayers(st: Style) {
        val colors = if (night) routeColors.second else routeColors.first
        for (lvl in 1..3) {
            st.getLayer("ht-route-traffic-$lvl")?.setProperties(PropertyFactory.lineColor(colors.traffic(lvl)))
        }
        st.getLayer("ht-route-done")?.setProperties(PropertyFactory.lineColor(colors.done))
    }

    // ---------- data pushes ----------

    private fun push(id: String, json: String) {
        (style?.getSource(id) as? GeoJsonSource)?.setGeoJson(json)
    }

    private fun pushAll() {
        val r = route
        push("ht-route", MapGeo.routes(resp, chosen))
        push("ht-route-traffic", MapGeo.traffic(r, progressM))
        push("ht-route-done", MapGeo.traveled(r, progressM))
        push("ht-stops", MapGeo.stops(resp))
        val crowd = (r?.hazards ?: emptyList()) + nearHazards   // route hazards + nearby reports
        markers = NavSlots.markers(r, crowd, incidents, progressM)
        // Cleared so declutter rewrites the marker sources after every data push, even if the
        // shown key set is unchanged.
        shownMarkers = ""
        declutter()
        pushPuck()
    }

    /** Screen-space declutter of the markers around the stops and the puck; rewrites the marker
     *  sources only when the shown set changes, then declutters the POIs around everything shown. */
    fun declutter() {
        val m = map ?: return
        if (style == null) return
        val d = ctx.resources.displayMetrics.density.toDouble()
        val projection = m.projection
        val stops = MapGeo.stopsList(resp).map { it.first }
        // The puck counts as occupied space only while it is shown and after the first fix.
        // Coordinates are [lng, lat] throughout.
        val puck = if (puckShown) lastFix?.let { doubleArrayOf(it.longitude, it.latitude) } else null
        val r = route
        val result = NavSlots.declutterMarkers(markers, stops, puck, { c ->
            val p = projection.toScreenLocation(LatLng(c[1], c[0]))
            doubleArrayOf(p.x.toDouble(), p.y.toDouble())
        }, mapView.width.toDouble(), mapView.height.toDouble(), 34 * d, 16 * d,
            r?.let { rt -> { at: Double -> rt.pointAt(at) } }, 56 * d)
        // The key covers both which markers are shown and where moved ones sit, so a marker that
        // only shifts still triggers a rewrite.
        val key = result.keys.joinToString(",") +
            result.moved.entries.joinToString(",") { "${it.key}@${it.value[0]},${it.value[1]}" }
        if (key != shownMarkers) {
            shownMarkers = key
            push("ht-hazards", NavSlots.slot("ht-hazards", markers, result.keys, result.moved))
            push("ht-incidents", NavSlots.slot("ht-incidents", markers, result.keys, result.moved))
        }
        // Runs while POIs exist, and once more after they are cleared, so the POI source gets
        // emptied.
        if (pois.length() > 0 || shownPois) {
            val occupied = ArrayList<DoubleArray>()
            if (puck != null) occupied.add(puck)
            occupied.addAll(stops)
            val shown = result.keys.toHashSet()
            // Info-severity markers do not reserve space against POIs.
            for (mk in markers.filter { it.sev != "info" && it.key in shown }) {
                occupied.add(result.moved[mk.key] ?: doubleArrayOf(mk.lng, mk.lat))
            }
            push("ht-poi", NavSlots.features(NavSlots.declutterPois(pois, occupied, m.cameraPosition.zoom)))
            shownPois = pois.length() > 0
        }
    }

    /** Register (or with a null/empty rect, remove) a screen rect covered by app chrome. */
    fun setChromeRect(key: String, r: RectF?) {
        val old = chrome[key]
        // A rect under 1 px in either dimension is treated as a removal.
        if (r != null && !(r.width() < 1f) && !(r.height() < 1f)) {
            if (old == null || old != r) {
                // Copied so that later changes to the caller's RectF do not alter the stored rect.
                chrome[key] = RectF(r)
                pushChrome()
            }
        } else if (chrome.remove(key) != null) {
            pushChrome()
        }
    }

    /** Invisible symbol layer whose icons take collision space under the chrome, so map labels
     *  are not placed behind it. */
    private fun addChromeGuard(st: Style) {
        val density = ctx.resources.displayMetrics.density
        if (st.getImage(IMG_GUARD) == null) {
            // At least 1 px, so a very low density cannot produce a zero-size bitmap. For example,
            // 64 dp at density 2.75 gives 176 px.
            val px = (density * GUARD_DP).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            // Tagging the bitmap with the display density makes its logical size GUARD_DP, which
            // the "s" scale in pushChrome assumes.
            bitmap.density = ctx.resources.displayMetrics.densityDpi
            st.addImage(IMG_GUARD, bitmap)
        }
        if (st.getSource(SRC_GUARD) == null) {
            st.addSource(GeoJsonSource(SRC_GUARD, MapGeo.EMPTY))
        }
        if (st.getLayer(L_GUARD) == null) {
            // Guards always draw because overlap is allowed, but since placement is not ignored
            // they still reserve collision space that blocks labels. Opacity 0 keeps them
            // invisible.
            st.addLayer(SymbolLayer(L_GUARD, SRC_GUARD).withProperties(
                PropertyFactory.iconImage(IMG_GUARD),
                PropertyFactory.iconSize(Expression.get("s")),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(false),
                PropertyFactory.iconOpacity(0f),
                PropertyFactory.iconRotationAlignment("viewport"),
                PropertyFactory.iconPitchAlignment("viewport"),
                PropertyFactory.iconAnchor("center"),
                PropertyFactory.symbolZOrder("source")))
        }
    }

    /** Cover each chrome rect (plus a 6 dp margin) with guard squares projected onto the map. */
    private fun pushChrome() {
        val m = map ?: return
        val st = style ?: return
        val src = st.getSource(SRC_GUARD) as? GeoJsonSource ?: return
        val density = ctx.resources.displayMetrics.density
        val margin = 6 * density
        val features = ArrayList<String>()
        for (rect in chrome.values) {
            val g = RectF(rect.left - margin, rect.top - margin, rect.right + margin, rect.bottom + margin)
            for (sq in NavSlots.guardSquares(g.left.toDouble(), g.top.toDouble(), g.width().toDouble(), g.height().toDouble())) {
                val ll = m.projection.fromScreenLocation(PointF(sq[0].toFloat(), sq[1].toFloat()))
                // Screen points that do not land on the map project to NaN and are skipped.
                if (ll.latitude.isNaN() || ll.longitude.isNaN()) continue
                val tiltScale = if (m.cameraPosition.tilt > 20.0) 1.35 else 1.0
                // Example: a 64 px square at density 2 gives 64 / 128 = 0.500. Above 20° tilt it
                // is enlarged by 1.35, to 0.675.
                val s = String.format(Locale.US, "%.3f", sq[2] / (GUARD_DP * density) * tiltScale)
                features.add("{\"type\":\"Feature\",\"properties\":{\"s\":" + s +
                    "},\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + ll.longitude + "," + ll.latitude + "]}}")
            }
        }
        src.setGeoJson("{\"type\":\"FeatureCollection\",\"features\":[" + features.joinToString(",") + "]}")
    }

    /**
     * Returns the live map, not a copy.
     */
    val chromeRects: Map<String, RectF>
        get() = chrome

    /** Hide labels cut by the edges of the visible canvas (2 px strips inside the system bars)
     *  and bring them back once their anchor is well inside; only while not following. */
    private fun trimEdgeLabels() {
        val m = map ?: return
        val st = style ?: return
        // Edge trimming is paused while following.
        if (following) return
        val density = ctx.resources.displayMetrics.density
        val w = mapView.width.toFloat()
        val h = mapView.height.toFloat()
        if (w < 10f || h < 10f) return
        val bar = barOverlap()
        // Hysteresis: a label is hidden when its anchor falls in a 2 px edge strip, but it is
        // restored only once it is 140 dp inside horizontally and 70 dp vertically, so labels near
        // an edge do not flicker.
        val margin = 140 * density
        var changed = false
        val it = edgeHidden.entries.iterator()
        while (it.hasNext()) {
            val p = m.projection.toScreenLocation(it.next().value)
            if (p.x > bar[0] + margin && p.x < w - bar[2] - margin &&
                p.y > bar[1] + margin / 2 && p.y < h - bar[3] - margin / 2) {
                it.remove()
                changed = true
            }
        }
        val left = bar[0].toFloat()
        val top = bar[1].toFloat()
        val right = w - bar[2]
        val bottom = h - bar[3]
        val edge = 2f
        val strips = listOf(
            RectF(left, top, left + edge, bottom),
            RectF(right - edge, top, right, bottom),
            RectF(left, top, right, top + edge),
            RectF(left, bottom - edge, right, bottom),
        )
        val layers = HtStyle.EDGE_TRIM_LAYERS.filter { st.getLayer(it) != null }.toTypedArray()
        if (layers.isEmpty()) return
        for (strip in strips) {
            for (feature in m.queryRenderedFeatures(strip, *layers)) {
                val name = HtStyle.labelName(feature.properties()) ?: continue
                val point = feature.geometry() as? Point ?: continue
                // Keyed by label name, so there is one entry per name and the position is updated
                // to the latest anchor. Only a new name counts as a change.
                if (edgeHidden.put(name, LatLng(point.latitude(), point.longitude())) == null) changed = true
            }
        }
        // Filters are rebuilt only when the hidden set grew or shrank.
        if (changed) applyEdgeFilter(st)
    }

    /** Rebuild each edge-trim layer's filter from the style's own filter plus the hidden names. */
    private fun applyEdgeFilter(st: Style) {
        // The base filter comes from the painted theme's document, so the rebuilt filter matches
        // what is on screen.
        val doc = themes?.let { if (shownNight == true) it.second else it.first }
        for (id in HtStyle.EDGE_TRIM_LAYERS) {
            val layer = st.getLayer(id) as? SymbolLayer ?: continue
            val base = doc?.optJSONArray("layers")?.objects()
                ?.firstOrNull { it.optString("id") == id }?.optJSONArray("filter")
            layer.setFilter(Expression.raw(HtStyle.edgeFilter(base, edgeHidden.keys)))
        }
    }

    val edgeHiddenNames: Set<String>
        get() = edgeHidden.keys

    fun setPois(features: JSONArray) {
        pois = features
        declutter()
    }

    /** The app's own puck source: moving style while following, driving or above 1.6 m/s;
     *  empty when hidden or before the first fix. */
    private fun pushPuck() {
        val loc = lastFix
        if (loc == null || !puckShown) {
            push("ht-puck", MapGeo.EMPTY)
            return
        }
        // 1.6 m/s is about 5.8 km/h.
        val moving = following || ui.driving || (loc.hasSpeed() && loc.speed >= 1.6f)
        push("ht-puck", NavSlots.puck(loc.longitude, loc.latitude,
            if (loc.hasBearing()) loc.bearing.toDouble() else 0.0, moving))
    }

    fun setRoute(r: RoadNavResponse?, fit: Boolean = true) {
        // A response that is not ok clears the route.
        resp = r?.takeIf { it.ok }
        // A new route always starts on alternative 0 with zero progress.
        chosen = 0
        progressM = 0.0
        ui.routeActive = resp != null
        incidents = resp?.incidents ?: emptyList()
        pushAll()
        if (fit) overview()
    }

    /** Progress along the chosen route, snapped to 30 m steps. */
    fun setProgress(m: Double) {
        val r = route ?: return
        // Examples: 95 m → 90 m, 119.9 m → 90 m, 120 m → 120 m. Values past the route end are
        // clamped to its length. An unchanged step returns early, so per-fix calls re-push only
        // every 30 m.
        val snapped = (m.coerceIn(0.0, r.length) / 30.0).toInt() * 30.0
        if (snapped == progressM) return
        progressM = snapped
        push("ht-route-done", MapGeo.traveled(r, snapped))
        push("ht-route-traffic", MapGeo.traffic(r, snapped))
        markers = NavSlots.markers(r, r.hazards + nearHazards, incidents, progressM)
        shownMarkers = ""
        declutter()
    }

    fun setIncidents(list: List<NavIncident>) {
        incidents = list
        pushAll()
    }

    fun setNearbyHazards(list: List<NavHazard>) {
        nearHazards = list
        pushAll()
    }

    fun setNight(n: Boolean) {
        // With no style loaded the value is still stored, so the style that is loading picks it
        // up.
        if (n == night && style != null) return
        night = n
        ui.night = n
        map?.uiSettings?.setAttributionTintColor(Color.parseColor(if (n) "#A3AFC2" else "#4A5568"))
        val st = style ?: return
        if (shownNight != n) applyTheme(st, n)
        paintOwnLayers(st)
        // Theme ops can rewrite layout values on these layers. Clearing the flag forces the follow
        // label set back on top of the new theme.
        if (drivingLabels) {
            drivingLabels = false
            applyDrivingLabels(st, true)
        }
        map?.locationComponent?.takeIf { it.isLocationComponentActivated }?.let {
            // The puck icon names depend on the theme, so the options are reapplied and the icons
            // kept upright.
            it.applyStyle(puckOptions())
            billboardPuck()
        }
    }

    val isNight: Boolean
        get() = night

    /** Follow mode hides [HtStyle.DRIVING_HIDDEN] and spreads shields and major road labels;
     *  off restores the values from the shown theme's style document. */
    private fun applyDrivingLabels(st: Style, on: Boolean) {
        // Does nothing when the requested state is already applied.
        if (on == drivingLabels) return
        drivingLabels = on
        val doc = themes?.let { if (shownNight == true) it.second else it.first }
        fun layout(id: String): JSONObject? =
            doc?.optJSONArray("layers")?.objects()
                ?.firstOrNull { it.optString("id") == id }?.optJSONObject("layout")
        for (id in HtStyle.DRIVING_HIDDEN) {
            val layer = st.getLayer(id) ?: continue
            // Restored visibility comes from the shown theme's document and defaults to visible.
            val visibility = if (on) "none" else layout(id)?.optString("visibility", "visible") ?: "visible"
            layer.setProperties(PropertyFactory.visibility(visibility))
        }
        for (id in HtStyle.DRIVING_SHIELDS) {
            val layer = st.getLayer(id) as? SymbolLayer ?: continue
            if (on) {
                layer.setProperties(PropertyFactory.symbolSpacing(HtStyle.DRIVING_SHIELD_SPACING))
                continue
            }
            layout(id)?.opt("symbol-spacing")?.let {
                layer.setProperties(LayoutPropertyValue("symbol-spacing", conv("symbol-spacing", it)))
            }
        }
        val major = st.getLayer("label-road-major") as? SymbolLayer ?: return
        if (on) {
            major.setProperties(PropertyFactory.symbolSpacing(HtStyle.DRIVING_MAJOR_SPACING))
            return
        }
        layout("label-road-major")?.opt("symbol-spacing")?.let {
            major.setProperties(LayoutPropertyValue("symbol-spacing", conv("symbol-spacing", it)))
        }
    }

    val drivingLabelsOn: Boolean
        get() = drivingLabels

    private fun setDriving(d: Boolean) {
        if (d == ui.driving) return
        ui.driving = d
        // The GPS arrow is rendered while driving, the plain puck otherwise.
        map?.locationComponent?.takeIf { it.isLocationComponentActivated }?.renderMode =
            if (d) RenderMode.GPS else RenderMode.NORMAL
    }

    private fun puckOptions(): LocationComponentOptions =
        LocationComponentOptions.builder(ctx)
            .foregroundName(HtStyle.puckStopped(night))
            .backgroundName("ht-none")
            .gpsName(HtStyle.puckArrow(night))
            .foregroundStaleName(HtStyle.puckStopped(night))
            .backgroundStaleName("ht-none")
            .bearingName("ht-none")
            .accuracyColor(Color.parseColor((if (night) routeColors.second else routeColors.first).route))
            .accuracyAlpha(if (night) 0.16f else 0.14f)
            .accuracyAnimationEnabled(true)
            .pulseEnabled(false)
            .elevation(0f)
            .minZoomIconScale(0.85f)
            .maxZoomIconScale(1f)
            .trackingGesturesManagement(true)
            .compassAnimationEnabled(false)
            .build()

    /** Keep the engine puck icons upright to the screen when the map is tilted. */
    private fun billboardPuck() {
        val st = style ?: return
        for (id in PUCK_LAYERS) {
            (st.getLayer(id) as? SymbolLayer)?.setProperties(PropertyFactory.iconPitchAlignment("viewport"))
        }
    }

    /** Activate the location component with the themed puck; the default engine runs only with a
     *  location permission and outside demo mode. */
    private fun activateLocation(st: Style) {
        val m = map ?: return
        val comp = m.locationComponent
        // Recomputed on every activation, so a permission granted later takes effect on the next
        // style load or demo switch.
        useEngine = !demoActive && hasLocationPermission()
        val options = LocationComponentActivationOptions.builder(ctx, st)
            .locationComponentOptions(puckOptions())
            .useDefaultLocationEngine(useEngine)
            .locationEngineRequest(LocationEngineRequest.Builder(1000)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(500).build())
            .build()
        comp.activateLocationComponent(options)
        comp.isLocationComponentEnabled = true
        comp.renderMode = if (ui.driving) RenderMode.GPS else RenderMode.NORMAL
        comp.setMaxAnimationFps(60)
        billboardPuck()
        // The location component persists across style reloads, so the tracking listener is added
        // only once.
        if (!trackingListenerAdded) {
            trackingListenerAdded = true
            comp.addOnCameraTrackingChangedListener(object : OnCameraTrackingChangedListener {
                override fun onCameraTrackingDismissed() { ui.tracking = false }
                override fun onCameraTrackingChanged(currentMode: Int) {
                    ui.tracking = currentMode != CameraMode.NONE
                }
            })
        }
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED

    // ---------- location ----------

    /** Force a fix into the puck (demo/tests). Real fixes arrive through the engine. */
    fun pushLocation(loc: Location) {
        val c = map?.locationComponent ?: return
        // Fixes pushed before the component is activated are ignored.
        if (c.isLocationComponentActivated) { c.forceLocationUpdate(loc); onFix(loc) }
    }

    private fun onFix(loc: Location) {
        val firstFix = lastFix == null
        lastFix = loc
        ui.hasLocation = true
        pushPuck()
        if (following) followTo(loc, animate = true)
        // pre-drive ↔ driving: hysteresis on speed
        val now = SystemClock.elapsedRealtime()
        val v = if (loc.hasSpeed()) loc.speed else 0f
        // Hysteresis: above 2.24 m/s for 5 s switches to driving, and below 0.9 m/s for 30 s
        // switches back. Speeds in between leave the state and both timers as they are. A fix
        // without speed counts as 0.
        if (v > 2.24f) {   // ~5 mph
            stillSince = 0L
            if (movingSince == 0L) movingSince = now
            if (now - movingSince >= 5_000) setDriving(true)
        } else if (v < 0.9f) {
            movingSince = 0L
            if (stillSince == 0L) stillSince = now
            if (now - stillSince >= 30_000) setDriving(false)
        }
        // first fix: re-check the theme and centre on the puck unless the user moved the camera
        // or a route is shown
        if (firstFix) {
            onThemeTick?.invoke()
            if (!userMovedCamera && !ui.routeActive) follow()
        }
    }

    fun lastLocation(): Location? =
        lastFix ?: map?.locationComponent?.takeIf { it.isLocationComponentActivated }?.lastKnownLocation

    // ---------- camera ----------

    /** Re-centre on the puck: a flat north-up engine tracking move without a route or drive,
     *  otherwise our own follow camera. */
    fun follow() {
        val m = map ?: return
        if (!m.locationComponent.isLocationComponentActivated) return
        if (lastLocation() == null) return
        userMovedCamera = false
        // pre-drive, no route: centre on the puck at street zoom, north-up and flat, without the follow lock
        if (!ui.routeActive && !ui.driving) {
            stopFollowing()
            m.locationComponent.setCameraMode(
                CameraMode.TRACKING, 750L, 15.5, 0.0, 0.0, null)
            m.locationComponent.paddingWhileTracking(
                doubleArrayOf(0.0, 0.0, 0.0, 0.0), 300L)
            return
        }
        // a route or a live drive: release engine tracking and drive the camera ourselves
        m.locationComponent.setCameraMode(CameraMode.NONE)
        // A zero lastFollowAt makes the next untimed follow step ease over the default 1000 ms.
        following = true; ui.tracking = true; lastFollowAt = 0L
        style?.let { applyDrivingLabels(it, true) }
        followTo(lastLocation()!!, animate = true, durationMs = 800)
    }

    private fun stopFollowing() {
        if (following) {
            following = false; ui.tracking = false
            style?.let { applyDrivingLabels(it, false) }
        }
    }

    /** The follow framing for a fix: follow zoom, [FOLLOW_TILT], the fix bearing (or the live
     *  camera bearing when the fix has none) and the chrome insets, with the top padding at
     *  [FOLLOW_TOP_PAD] of the map height. */
    fun followCamera(loc: Location): CameraPosition {
        // Height is floored at 1 px. On a 2000 px tall map the top padding is 840 px, which places
        // the puck in the lower part of the view.
        val h = mapView.height.coerceAtLeast(1).toDouble()
        return CameraPosition.Builder()
            .target(LatLng(loc.latitude, loc.longitude))
            .zoom(followZoom)
            .tilt(FOLLOW_TILT)
            // a fix without a bearing keeps the current heading instead of snapping to north
            .bearing(if (loc.hasBearing()) loc.bearing.toDouble() else map?.cameraPosition?.bearing ?: 0.0)
            .padding(chromeInset[0].toDouble(), h * FOLLOW_TOP_PAD, chromeInset[2].toDouble(), chromeInset[3].toDouble())
            .build()
    }

    /** Screen-edge chrome inset in px. While following, the follow frame is re-aimed when it changes. */
    fun setChromeInsets(left: Int, top: Int, right: Int, bottom: Int) {
        if (chromeInset[0] == left && chromeInset[1] == top && chromeInset[2] == right && chromeInset[3] == bottom) return
        chromeInset[0] = left; chromeInset[1] = top; chromeInset[2] = right; chromeInset[3] = bottom
        if (following) lastLocation()?.let { followTo(it, animate = true, durationMs = 300) }
    }

    /** Switch the puck to injected fixes (demo mode) or back to the location engine. */
    fun useExternalFixes(on: Boolean) {
        // Turning external fixes off outside demo mode does nothing.
        if (!demoActive && !on) return
        demoMode(on)
    }

    /** Is the camera currently locked to the puck (follow/drive framing)? */
    val isFollowing: Boolean get() = following

    private fun followTo(loc: Location, animate: Boolean, durationMs: Int? = null) {
        val m = map ?: return
        val now = SystemClock.elapsedRealtime()
        // without an explicit duration, ease over the time since the previous follow step
        val dur = durationMs ?: run {
            // Example: fixes 1 s apart ease over 1000 ms. A 3 s gap is capped at 1500 ms, and
            // bursts are floored at 200 ms.
            val dt = if (lastFollowAt == 0L) 1000 else (now - lastFollowAt).toInt()
            dt.coerceIn(200, 1500)
        }
        lastFollowAt = now
        val cam = followCamera(loc)
        if (animate && dur > 0) m.easeCamera(CameraUpdateFactory.newCameraPosition(cam), dur, false)
        else m.moveCamera(CameraUpdateFactory.newCameraPosition(cam))
    }

    /** Rotate to north: engine tracking switches to its north-up / non-compass mode, otherwise the
     *  camera animates to bearing 0. */
    fun northUp() {
        val m = map ?: return
        val comp = m.locationComponent
        if (comp.isLocationComponentActivated && comp.cameraMode == CameraMode.TRACKING_GPS) {
            comp.setCameraMode(CameraMode.TRACKING_GPS_NORTH)
        } else if (comp.isLocationComponentActivated && comp.cameraMode == CameraMode.TRACKING_COMPASS) {
            comp.setCameraMode(CameraMode.TRACKING)
        } else {
            m.animateCamera(CameraUpdateFactory.bearingTo(0.0), 400)
        }
    }

    /** Fit the whole chosen route, padded for the system bars and the chrome insets. */
    fun overview() {
        val m = map ?: return
        val r = route ?: return
        val density = ctx.resources.displayMetrics.density
        val b = r.bounds()
        val bounds = LatLngBounds.Builder()
            .include(LatLng(b[0], b[1])).include(LatLng(b[2], b[3])).build()
        m.locationComponent?.let { if (it.isLocationComponentActivated) it.setCameraMode(CameraMode.NONE) }
        stopFollowing()
        // Cleared first so the padding left on the camera by the follow frame does not carry into
        // the overview.
        m.moveCamera(CameraUpdateFactory.paddingTo(0.0, 0.0, 0.0, 0.0))
        val padding = IntArray(4)
        barOverlap().let { pad ->
            padding[0] = (OVERVIEW_SIDE * density).toInt() + pad[0] + chromeInset[0]
            padding[1] = (OVERVIEW_TOP * density).toInt() + pad[1] + chromeInset[1]
            padding[2] = (OVERVIEW_SIDE * density).toInt() + pad[2] + chromeInset[2]
            padding[3] = (OVERVIEW_BOTTOM * density).toInt() + pad[3] + chromeInset[3]
        }
        // When no camera fits the bounds, the overview is skipped.
        m.getCameraForLatLngBounds(bounds, padding, 0.0, 0.0)?.let { cam ->
            m.animateCamera(CameraUpdateFactory.newCameraPosition(cam), 700)
        }
    }

    /** How far the system bars overlap the map view, in px: left, top, right, bottom. */
    fun barOverlap(): IntArray {
        val insets = ViewCompat.getRootWindowInsets(mapView)
            ?.getInsets(WindowInsetsCompat.Type.systemBars())
        // Before the view has window insets, all four overlaps are zero.
        if (insets == null) return IntArray(4)
        val loc = IntArray(2); mapView.getLocationInWindow(loc)
        val rootView = mapView.rootView
        // Example: a map filling a 2400 px window that has a 63 px bar at the bottom gives a
        // bottom overlap of 63. A map ending above the bar gives 0.
        return intArrayOf(
            (insets.left - loc[0]).coerceAtLeast(0),
            (insets.top - loc[1]).coerceAtLeast(0),
            (loc[0] + mapView.width - (rootView.width - insets.right)).coerceAtLeast(0),
            (loc[1] + mapView.height - (rootView.height - insets.bottom)).coerceAtLeast(0),
        )
    }

    /** Jump the camera to a point, dropping any tracking and padding. */
    fun moveCamera(target: LatLng, zoom: Double, tilt: Double = 0.0, bearing: Double = 0.0) {
        map?.locationComponent?.let { if (it.isLocationComponentActivated) it.setCameraMode(CameraMode.NONE) }
        stopFollowing()
        map?.cameraPosition = CameraPosition.Builder().target(target).zoom(zoom).tilt(tilt)
            .bearing(bearing).padding(0.0, 0.0, 0.0, 0.0).build()
    }

    // ---------- perf ----------

    /** Start counting rendered frames; the ticker logs one sample per second. */
    fun startPerf() {
        if (perfOn) return
        perfOn = true
        fpsLog.clear()
        frames = 0
        mapView.addOnDidFinishRenderingFrameListener(frameListener)
    }

    fun stopPerf(): List<Int> {
        perfOn = false
        mapView.removeOnDidFinishRenderingFrameListener(frameListener)
        return fpsLog.toList()
    }

    private fun perfTick() {
        if (!perfOn) return
        // Frames counted since the previous ticker run, so each sample is roughly frames per
        // second.
        fpsLog.add(frames)
        Log.i(TAG, "perf fps=$frames")
        frames = 0
    }

    // ---------- demo ----------

    /** A synthetic fix at [m] metres along the route. */
    private fun fakeFix(r: RoadNavRoute, m: Double, speed: Float): Location {
        val loc = Location("ht-demo")
        val p = r.pointAt(m)
        loc.longitude = p[0]
        loc.latitude = p[1]
        loc.bearing = r.bearingAt(m).toFloat()
        loc.speed = speed
        loc.accuracy = 6f
        loc.time = System.currentTimeMillis()
        loc.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        return loc
    }

    private val demoStep = object : Runnable {
        override fun run() {
            val r = route ?: return
            if (!demoActive) return
            demoM += demoSpeed
            // On reaching the end, the demo wraps back to the start of the route.
            if (demoM >= r.length) demoM = 0.0   // loop the route
            pushLocation(fakeFix(r, demoM, demoSpeed.toFloat()))
            setProgress(demoM)
            main.postDelayed(this, 1000)
        }
    }

    fun demoMode(on: Boolean) {
        if (demoActive == on) return
        demoActive = on
        // Turning demo mode on does not start the step loop. Only demoDrive posts it.
        if (!on) main.removeCallbacks(demoStep)
        // Reactivation turns off the default engine in demo mode and turns it back on afterwards
        // when permission allows.
        style?.let { activateLocation(it) }
    }

    fun demoFix(lat: Double, lng: Double, accuracyM: Float, bearingDeg: Float = 0f) {
        demoMode(true)
        val loc = Location("ht-demo")
        loc.latitude = lat
        loc.longitude = lng
        loc.accuracy = accuracyM
        loc.bearing = bearingDeg
        loc.time = System.currentTimeMillis()
        loc.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        pushLocation(loc)
    }

    /** Drive the chosen route from [startM] at [mps], one fix per second. */
    fun demoDrive(startM: Double, mps: Double) {
        val r = route ?: return
        demoMode(true)
        demoM = startM.coerceIn(0.0, r.length)
        demoSpeed = mps
        // Removed first so a repeat call never runs two step loops.
        main.removeCallbacks(demoStep)
        // Backdated 6 s so the first fix above 2.24 m/s clears the 5 s moving threshold
        // immediately.
        movingSince = SystemClock.elapsedRealtime() - 6000
        pushLocation(fakeFix(r, demoM, mps.toFloat()))
        setProgress(demoM)
        setDriving(true)
        follow()
        main.postDelayed(demoStep, 1000)
    }

    fun stopDemoDrive() {
        main.removeCallbacks(demoStep)
    }

    /** A single still follow frame at [atM] metres along the route. */
    fun demoFollowFrame(atM: Double, zoom: Double) {
        val r = route ?: return
        demoMode(true)
        main.removeCallbacks(demoStep)
        followZoom = zoom
        movingSince = SystemClock.elapsedRealtime() - 6000
        setProgress(atM)
        val loc = fakeFix(r, atM, 29f)
        setDriving(true)
        pushLocation(loc)
        follow()
        // follow() eases over 800 ms. This call then snaps straight to the final frame.
        followTo(loc, animate = false)
    }

    fun demoPuckVisible(on: Boolean) {
        puckShown = on
        map?.locationComponent?.takeIf { it.isLocationComponentActivated }?.isLocationComponentEnabled = on
        pushPuck()
    }

    fun demoDriving(on: Boolean) {
        setDriving(on)
    }

    fun destroy() {
        // Drops the ticker, the deferred edge-trim pass, the demo loop and any pending styleReady
        // fallback.
        main.removeCallbacksAndMessages(null)
        try {
            mapView.removeOnDidFinishRenderingFrameListener(frameListener)
        } catch (e: Exception) {
        }
        map = null
        style = null
    }

    companion object {
        const val FOLLOW_TILT = 55.0
        /**
         * A fraction of the map height, used as the top padding of the follow frame.
         */
        const val FOLLOW_TOP_PAD = 0.42
        const val FOLLOW_ZOOM = 16.4
        /**
         * The logical size of the guard icon. A feature scale "s" of 1 covers a square this many
         * dp wide.
         */
        const val GUARD_DP = 64f
        const val IMG_GUARD = "ht-chrome-guard"
        const val L_GUARD = "ht-chrome-guard"
        const val OVERVIEW_BOTTOM = 150
        const val OVERVIEW_SIDE = 50
        const val OVERVIEW_TOP = 120
        const val SRC_GUARD = "ht-chrome-guard"
        private const val TAG = "HTNav"

        /** The location component's own puck layers. */
        val PUCK_LAYERS: List<String> = listOf(
            "mapbox-location-foreground-layer",
            "mapbox-location-background-layer",
            "mapbox-location-bearing-layer",
            "mapbox-location-shadow-layer",
        )
    }
}

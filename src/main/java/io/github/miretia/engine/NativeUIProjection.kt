/*
 * Lets a page running in a WebView show captured images of native views in their place and hand
 * their position back to the native side, steered by an engine script injected into the page.
 * Construction loads the engine from assets, installs it as a document-start script and also runs
 * it in the current document, and registers this instance under a random id in a per-WebView map.
 * The page posts JSON messages to the shared "nativeUIEngine" listener; install() routes each one
 * by the id prefix of its key to receive(message), which dispatches on the action and answers
 * through reply(), which calls the runtime's receive() in the page. Per-token state (captured
 * views, anchors, web-ready tokens) and the destination, visibility and suspension flags are
 * changed by these handlers and by hide(), show() and close(). When the document generation in a
 * key changes, all token state is wiped.
 */
package io.github.miretia.engine

import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.WeakHashMap
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Projects native views into a WebView document. Several projections may share one WebView.
 */
class NativeUIProjection @JvmOverloads constructor(
    private val window: Window,
    private val webView: WebView,
    plugin: String,
    projectionSelector: String,
    private val receiveListeners: ReceiveListeners = ReceiveListeners(),
    allowedOrigins: Set<String>? = null,
    failedFallback: FailedFallback = FailedFallback.WEB,
    private val captureMode: CaptureMode = CaptureMode.COMPOSITED,
    private val canCapture: () -> Boolean = { true },
    private val beforeNativeReveal: () -> Unit = {},
    private val updatePlacement: (JSONObject.() -> Unit)? = null,
    private val runtime: Runtime = Runtime.CAPACITOR,
    captureDelayMs: Int = 50,
    values: Map<String, ValueBinding> = emptyMap(),
    private val readValues: (() -> JSONObject)? = null,
    view: () -> View?
) : AutoCloseable {
    // Both rects are in WebView pixels and are built in the "prepare" reply: image is the whole
    // part the page drew, and native is the part's anchorBounds offset by that part's origin.
    // "restore" compares their sizes with live frames and derives view translations from them.
    private data class Anchor(val native: RectF, val image: RectF)

    // Origins are taken in order: the explicit argument, then the set already installed for this
    // WebView, then the configured origins for Capacitor or the defaults otherwise. install()
    // later requires an explicit set to equal the one installed first, so a different set makes
    // construction throw.
    private val resolvedOrigins = allowedOrigins
        ?: origins[webView]
        ?: if (runtime == Runtime.CAPACITOR) ProjectionOrigins.configured(webView.context) else ProjectionOrigins.defaults
    // Embedded as a literal in every evaluated script, so the page tests its own origin against it
    // before running anything.
    private val allowedOriginsJSON = JSONArray(resolvedOrigins).toString()
    private val sourceView: () -> View? = view
    // Removing the hyphens leaves "nativeUI" plus 32 hex digits with no colon, so splitting a
    // request key on ":" always yields this id as the first segment.
    private val id = "nativeUI${UUID.randomUUID().toString().replace("-", "")}"
    // Holds the snapshot files for this instance alone; handleResource reads only from this
    // directory.
    private val snapshotDirectory = File(webView.context.cacheDir, "native-ui-engine/$id")
    private val snapshots = NativeUISnapshots(snapshotDirectory)
    private val script: ScriptHandler
    // The second segment of the last request key; null until the first message arrives, so that
    // first message always takes the reset path in receive().
    private var documentID: String? = null
    // For each capture token, the exact view instances that were captured. Later steps compare
    // these by identity to detect that a view was replaced.
    private val captured = mutableMapOf<String, Map<String, View>>()
    private val anchors = mutableMapOf<String, Map<String, Anchor>>()
    // Tokens whose web image awaitWebDraw has confirmed as drawn; coverBeforeScroll and the
    // VIEW-mode cover path need this.
    private val webReadyTokens = mutableSetOf<String>()
    // Only views that this projection itself set to INVISIBLE are put back to VISIBLE, so
    // visibility set by the app is left alone.
    private val hiddenByProjection = mutableSetOf<View>()
    private val stopInteraction: () -> Unit
    private var connected = false
    private var suspended = false
    // Cleared at the start of "restore" and set again by "cover" or by a restore that succeeds;
    // "resume" is refused while it is false.
    private var restoreAccepted = true
    private var visible = true
    // Bumped by cover, visibility, restore, resume, reset, hide, close and by a new document. A
    // deferred cover records the value and gives up if it changed in the meantime.
    private var coverGeneration = 0L
    private var latestReadyToken: String? = null
    // A token precovered by coverBeforeScroll that no page "cover" has claimed yet; "release" asks
    // for a placement before it lets such a token go.
    private var unclaimedDragToken: String? = null
    // Written by the public receive() and by hide()/show(), and read by the message handlers;
    // @Volatile makes a write on one thread visible to reads on another.
    @Volatile
    private var notificationDestination: String? = null
    // Completion callback of the current restoreForContact call; finishContact runs it at most
    // once.
    private var pendingContact: ((Boolean) -> Unit)? = null

    /** True while the projection covers the native views. */
    var isProjecting = false
        private set

    // Mirrors the flag from NativeUIWindowInteraction so it can be replayed into the snapshots
    // after each reset.
    private var windowInteracting = false
    // One of "native", "web" or "none", as set by the page's "destination" and "connect" actions
    // or by hide()/show().
    private var destination = "native"
    // Read by handleResource, which may run off the main thread.
    @Volatile
    private var closed = false

    // Called before every path that lets native views reappear. The reveal hook runs only in VIEW
    // mode, and only while the projection is neither suspended nor hidden.
    private fun prepareNativeReveal() {
        isProjecting = false
        if (captureMode == CaptureMode.VIEW && !suspended && visible) {
            beforeNativeReveal()
        }
    }

    // update and the three projection lists hold event names; match maps data keys to the values
    // an event's data must carry for the event to be handled.
    data class ReceiveListeners(
        val update: List<String> = emptyList(),
        val projection: Projection = Projection(),
        val match: Map<String, Any> = emptyMap()
    ) {
        data class Projection(
            val native: List<String> = emptyList(),
            val web: List<String> = emptyList(),
            val none: List<String> = emptyList()
        )

        /**
         * Sent to the runtime inside the start configuration.
         */
        internal fun configuration(): JSONObject = JSONObject()
            .put("update", JSONArray(update))
            .put("projection", JSONObject()
                .put("native", JSONArray(projection.native))
                .put("web", JSONArray(projection.web))
                .put("none", JSONArray(projection.none)))
            .put("match", JSONObject(match))
    }

    // value is the string the runtime receives as failedFallback.
    enum class FailedFallback(val value: String) {
        WEB("web"),
        NATIVE("native")
    }

    enum class Runtime {
        CAPACITOR,
        CORDOVA
    }

    // property is included in the configuration only when it is set, so an empty binding
    // serializes as {}.
    data class ValueBinding(val property: String? = null) {
        internal fun configuration(): JSONObject =
            JSONObject().also { json -> property?.let { json.put("property", it) } }
    }

    /** Controls how a projection image is created. */
    enum class CaptureMode {
        COMPOSITED,
        VIEW
    }

    // Checks run before anything is installed. After install() and registration, any failure while
    // adding or running the script removes the handler and the registration and closes the
    // snapshots before rethrowing, which leaves the WebView as it was.
    init {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Placement handoff relies on the per-view cover and anchor logic, which exists only in
        // VIEW mode.
        require(updatePlacement == null || captureMode == CaptureMode.VIEW) { "Placement handoff requires VIEW capture mode" }
        require(projectionSelector.isNotBlank())
        require(captureDelayMs >= 0) { "captureDelayMs must be nonnegative" }
        val configuration = JSONObject()
            .put("runtime", if (runtime == Runtime.CORDOVA) "cordova" else "capacitor")
            .put("id", id)
            .put("plugin", plugin)
            .put("projectionSelector", projectionSelector)
            .put("captureDelayMs", captureDelayMs)
            .put("receiveListeners", receiveListeners.configuration())
            .put("failedFallback", failedFallback.value)
            .put("captureMode", if (captureMode == CaptureMode.VIEW) "view" else "composited")
        // Value bindings are sent only when a reader exists to answer the "values" action.
        if (readValues != null) configuration.put("values", JSONObject(values.mapValues { it.value.configuration() }))
        if (updatePlacement != null) {
            // Placement handoff and native drag handoff are always switched on together.
            configuration.put("placementHandoff", true).put("nativeDragHandoff", true)
        }
        val engine = webView.context.assets.open("native-ui-engine.js")
            .bufferedReader().use { it.readText() }
        // The guard defines the runtime once per document even when several projections share a
        // WebView; each projection still calls start() with its own configuration.
        val source = "if (!globalThis.WebViewNativeUIEngineRuntime) { $engine } " +
            "WebViewNativeUIEngineRuntime.start($configuration).catch(console.error);"
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            throw UnsupportedOperationException("WebView document-start scripts are required")
        }
        // Has no effect when this WebView is already installed with equal origins, and throws when
        // the origins differ.
        install(webView, resolvedOrigins)
        // Stored weakly, so the WebView's message listener does not keep a dropped projection
        // alive.
        registrations.getValue(webView)[id] = WeakReference(this)
        var scriptHandler: ScriptHandler? = null
        try {
            scriptHandler = WebViewCompat.addDocumentStartJavaScript(
                webView, source, resolvedOrigins
            )
            // The document-start script covers only later navigations, so the engine is also run
            // once in whatever document is loaded now.
            evaluate(source)
            script = scriptHandler
        } catch (error: Exception) {
            scriptHandler?.remove()
            registrations[webView]?.remove(id)
            snapshots.close()
            throw error
        }
        // Interaction updates from the snapshots are sent to the page with a null request id, that
        // is, not as the answer to any request.
        val removeInteraction = snapshots.observeInteractions(window) { reply(null, it) }
        // Drags are passed to coverBeforeScroll, contacts to restoreForContact, and the
        // interacting flag is kept in windowInteracting.
        val removeWindowInteraction = NativeUIWindowInteraction.observe(
            window,
            ::coverBeforeScroll,
            ::restoreForContact
        ) { windowInteracting = it }
        // Called once by close() to detach both observers.
        stopInteraction = {
            removeWindowInteraction()
            removeInteraction()
        }
    }

    /** Routes an app event to the projection's listeners. */
    fun receive(eventName: String, data: JSONObject? = null) {
        // Returns early if any match entry differs. Numbers are compared as doubles, so {"tab": 2}
        // accepts data {"tab": 2.0}. A missing key, or null data, gives a null actual value and
        // fails any non-null expectation. An empty match map never filters anything out.
        if (receiveListeners.match.any { (key, value) ->
                val actual = data?.opt(key)
                when {
                    actual is Number && value is Number -> actual.toDouble() != value.toDouble()
                    else -> actual != value
                }
            }
        ) return
        // Lists every route that names this event, so an event can fall into several routes.
        val routes = listOf(
            "native" to receiveListeners.projection.native,
            "web" to receiveListeners.projection.web,
            "none" to receiveListeners.projection.none
        ).filter { eventName in it.second }
        // Only a single matching route counts; an event listed under two routes leaves the earlier
        // destination unchanged.
        if (routes.size == 1) notificationDestination = routes.single().first
        // In the Cordova runtime, an event is forwarded to the page only when it appears in a
        // route list or in the update list.
        if (runtime == Runtime.CORDOVA && (routes.isNotEmpty() || eventName in receiveListeners.update)) {
            // The array is spread into notify(id, eventName, data), with an empty object in place
            // of null data.
            val message = JSONArray().put(id).put(eventName).put(data ?: JSONObject()).toString()
            webView.post {
                // The close check is repeated when the posted task runs, because close() may
                // happen between posting and running.
                if (!closed) evaluate(
                    "globalThis.WebViewNativeUIEngineRuntime?.notify(...$message)"
                )
            }
        }
    }

    // Each script runs only when the page's origin is in the allowed list; otherwise the if body
    // is skipped.
    private fun evaluate(script: String, callback: ValueCallback<String>? = null) {
        webView.evaluateJavascript(
            "if ($allowedOriginsJSON.includes(location.origin)) { $script }", callback
        )
    }

    // Returns the source view under the key "view", or an empty map when there is none, so "view"
    // is the only id that can match.
    private fun views(): Map<String, View> {
        return sourceView()?.let { mapOf("view" to it) }.orEmpty()
    }

    // Answers only Cordova paths that carry this projection's id prefix; null lets other handlers
    // take every other path. For example "__native_ui_engine__/<id>/ab12-3.png" is served from the
    // snapshot directory.
    fun handleResource(path: String): WebResourceResponse? {
        val prefix = "__native_ui_engine__/$id/"
        if (runtime != Runtime.CORDOVA || !path.startsWith(prefix)) return null
        val name = path.removePrefix(prefix)
        // Resource handlers may run off the main thread; the close flag stops lookups after teardown.
        val stream = if (closed || !Regex("[a-fA-F0-9-]+-[0-9]+\\.png").matches(name)) null else {
            // A missing file throws FileNotFoundException, which is an IOException, and leads to
            // the 404 branch.
            try { FileInputStream(File(snapshotDirectory, name)) } catch (_: IOException) { null }
        }
        return if (stream != null) {
            // no-store keeps the WebView from reusing an image after a token's file is replaced.
            WebResourceResponse("image/png", null, 200, "OK", mapOf("Cache-Control" to "no-store"), stream)
        } else {
            // A 404 with an empty body, so the page gets a failed load instead of a fallthrough to
            // other handlers.
            WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        }
    }

    /**
     * Covers an already captured projection before the WebView observes scrolling. This method
     * never consumes, delays or cancels an event.
     */
    internal fun coverBeforeScroll(drag: NativeUIWindowInteraction.Drag) {
        // Drags tied to another WebView are ignored.
        if (drag.nativeWebView != null && drag.nativeWebView !== webView) return
        // Precovering happens only while the projection is active, visible and routed to native.
        if (closed || suspended || !visible || destination != "native") return
        // A notification that routed the projection elsewhere wins.
        if (notificationDestination != null && notificationDestination != "native") return
        // Needs VIEW mode with a placement handler, and no cover currently shown.
        if (captureMode != CaptureMode.VIEW || updatePlacement == null || isProjecting) return
        // The latest token must already have a drawn web image and must not be hiding its views
        // yet.
        val token = latestReadyToken ?: return
        if (token !in webReadyTokens) return
        if (snapshots.hidesNativeViews(token)) return
        // Needs the gesture geometry from the last "track" action.
        val gesture = dragScroll ?: return
        val viewport = gesture.optJSONObject("viewport") ?: return
        val start = IntArray(2)
        webView.getLocationOnScreen(start)
        // dragScale is WebView pixels per page unit. With the WebView 1080 px wide, a
        // viewportWidth of 360 and the WebView at screen x 100, a touch at x 400 gives localX 100.
        val localX = (drag.downX - start[0]) / dragScale
        val localY = (drag.downY - start[1]) / dragScale
        // The touch point must lie inside the WebView and inside the gesture's viewport rect, both
        // in page units.
        if (localX < 0f || localY < 0f || localX >= webView.width / dragScale ||
            localY >= webView.height / dragScale || !viewport.coversPoint(localX, localY)
        ) return
        // Only precover when the gesture can still scroll in its direction.
        val vertical = abs(drag.dy) > abs(drag.dx)
        // The dominant axis decides which delta, offset and range are used.
        val delta = if (vertical) drag.dy else drag.dx
        val offset = gesture.optDouble(if (vertical) "offsetY" else "offsetX")
        // Total range minus current offset, i.e. how far the gesture can still scroll.
        val range = gesture.optDouble(if (vertical) "rangeY" else "rangeX") - offset
        // With offsetY 0 and rangeY 500, dy +10 returns here because offset is not above 0, while
        // dy -10 goes on because 500 is left.
        if (!offset.isFinite() || !range.isFinite() || offset < 0.0 || range < 0.0 ||
            (delta > 0f && offset <= 0.0) || (delta < 0f && range <= 0.0)
        ) return
        // The views captured under the latest token.
        val captureViews = captured[token] ?: return
        val current = views()
        // Precover only unchanged, shown, untransformed views whose size matches their anchors.
        if (
            captureViews.isEmpty() ||
            captureViews.any { (key, view) ->
                current[key] !== view || !view.isShown || view.isLayoutRequested
            } ||
            !canCapture() || !webView.isTranslationOnly || !captureViews.values.all { it.isTranslationOnly } ||
            captureViews.any { (key, view) ->
                val bounds = anchors[token]?.get(key)?.native
                // A difference of 0.1 px or more between a view's size and its captured anchor
                // means the layout has changed since capture.
                bounds == null || abs(bounds.width() - view.width) >= 0.1f ||
                    abs(bounds.height() - view.height) >= 0.1f
            }
        ) return
        // Without a known WebView, a drag that starts on a captured view belongs to that view.
        if (drag.nativeWebView == null) {
            // When the drag has no WebView, a touch that starts on a captured view is left to that
            // view, so no precover happens.
            val origin = IntArray(2)
            for (view in captureViews.values) {
                view.getLocationOnScreen(origin)
                if (drag.downX >= origin[0] && drag.downX < origin[0] + view.width &&
                    drag.downY >= origin[1] && drag.downY < origin[1] + view.height
                ) return
            }
        }
        // If the snapshots cannot cover the views, no state changes and nothing is sent.
        if (!snapshots.coverView(token, window, webView, captureViews.values.distinct())) return
        isProjecting = true
        // Recorded so that "release" of this token demands a placement unless a page "cover"
        // claims it first.
        unclaimedDragToken = token
        // Sent without a request id to tell the page that the precover for this token is active.
        reply(null, JSONObject().put("active", true).put("precovered", token))
    }

    /** Restores a visible cover when a contact begins inside the WebView. */
    internal fun restoreForContact(event: MotionEvent, complete: (Boolean) -> Unit): Boolean {
        // Returning false lets the contact go on as usual; true means complete will be called
        // later.
        if (closed || suspended || !visible || !isProjecting || destination != "native") return false
        // Every projected view must be hosted by this WebView.
        if (views().values.any { !NativeUIScrollHosting.owns(it, webView) }) return false
        // Half-open screen rect of the WebView: a contact exactly on the right or bottom edge
        // counts as outside.
        val inside = IntArray(2).let { webView.getLocationOnScreen(it); !(event.rawX < it[0] ||
            event.rawY < it[1] || event.rawX >= it[0] + webView.width ||
            event.rawY >= it[1] + webView.height) }
        if (!inside) return false
        // The first captured token whose native views the snapshots currently hide.
        val token = captured.keys.firstOrNull { snapshots.hidesNativeViews(it) } ?: return false
        // Later calls compare against this callback by identity, so a timer left over from an
        // earlier contact cannot finish a newer one.
        pendingContact = complete
        // Stop any running fling before the runtime restores the native views.
        webView.flingScroll(0, 0)
        // Any result other than "true" finishes at once with true; after a "true", the contact
        // completes when afterNativeDraw sees the native views drawn, or when the timeout fires.
        evaluate("globalThis.WebViewNativeUIEngineRuntime?.contact(...${JSONArray().put(id).put(token)})") { value ->
            if (value != "true" && pendingContact === complete) finishContact(true)
        }
        // After 900 ms without an answer, the contact finishes with false.
        webView.postDelayed({
            if (pendingContact === complete) finishContact(false)
        }, 900)
        return true
    }

    // The callback is cleared before it is invoked, so a reentrant call can never run it twice.
    private fun finishContact(ready: Boolean) {
        val pending = pendingContact
        pendingContact = null
        pending?.invoke(ready)
    }

    // Forgets the latest-ready and precover tokens, then resets the snapshots.
    private fun resetSnapshots() {
        latestReadyToken = null
        unclaimedDragToken = null
        snapshots.reset()
        // Carry the current window interaction state into the reset snapshots.
        snapshots.interaction(windowInteracting)
    }

    // True only when the snapshots hide this token's views, the capture is not empty and every
    // captured view is still the same instance that views() returns now.
    private fun ownsHiddenToken(token: String): Boolean {
        val hiddenViews = captured[token] ?: return false
        val current = views()
        return snapshots.hidesNativeViews(token) && hiddenViews.isNotEmpty() &&
            hiddenViews.all { (key, view) -> current[key] === view }
    }

    // Returns true when there is nothing to place or placement succeeded. On false, callers stop
    // without replying; the two error branches have already sent an error reply.
    private fun applyPlacement(
        message: JSONObject, token: String, mutationRequestID: String
    ): Boolean {
        if (closed || suspended || !visible) return false
        // A request without a placement needs no handler call and counts as success.
        val placement = message.optJSONObject("placement") ?: return true
        if (!ownsHiddenToken(token)) {
            reply(mutationRequestID, JSONObject(), "Native placement token is no longer active")
            return false
        }
        return try {
            updatePlacement?.invoke(placement)
            // The handler may close, hide or suspend the projection, so the state is checked again
            // after it returns.
            !closed && !suspended && visible
        } catch (error: Exception) {
            reply(mutationRequestID, JSONObject(), error.message ?: "Native placement update failed")
            false
        }
    }

    // Frame of a view relative to the WebView, in window pixels, including any translation. A
    // 100x40 view at (300, 500) with the WebView at (0, 200) gives (300, 300, 400, 340).
    private fun frame(view: View): RectF {
        val viewLocation = IntArray(2)
        val web = IntArray(2)
        view.getLocationInWindow(viewLocation)
        webView.getLocationInWindow(web)
        val x = viewLocation[0] - web[0]
        val y = viewLocation[1] - web[1]
        return RectF(x.toFloat(), y.toFloat(), (x + view.width).toFloat(), (y + view.height).toFloat())
    }

    // Keys look like "<id>:<generation>:…". A key with a new generation bumps coverGeneration, so
    // pending deferred covers fail their check, and then drops all per-token state before the
    // action is handled.
    private fun receive(message: JSONObject) {
        if (closed) return
        val requestID = message.optString("key")
        // Checked again here even though install() already routed the message by the part before
        // the first ":".
        if (!requestID.startsWith("$id:")) return
        val parts = requestID.split(":")
        val generation = parts.getOrNull(1)
        if (documentID != generation) {
            coverGeneration++
            prepareNativeReveal()
            resetSnapshots()
            webReadyTokens.clear()
            captured.clear()
            anchors.clear()
            documentID = generation
        }
        val request = message.optJSONObject("request") ?: return
        val token = request.optString("token")
        // Successful replies are dropped once the document generation has changed.
        fun reply(value: JSONObject) {
            if (!closed && documentID == generation) this@NativeUIProjection.reply(requestID, value)
        }
        when (request.optString("action")) {
            "destination" -> {
                // Values outside the three routes are ignored and leave connected unchanged, yet
                // the request is still acknowledged.
                val target = request.optString("destination").takeIf(
                    listOf("native", "web", "none")::contains
                )
                if (target != null) {
                    destination = target
                    connected = true
                }
                reply(JSONObject())
            }
            "change" -> {
                // captureOwner is passed as null when the key is absent, not as an empty string.
                snapshots.invalidateAcquisitions(
                    if (request.has("captureOwner")) request.optString("captureOwner") else null,
                    request.optBoolean("retainPending")
                )
                reply(JSONObject())
            }
            "prepared" -> {
                // The token is marked ready only if the web draw finishes while the projection is
                // open, active, visible and the token is still captured.
                awaitWebDraw(
                    webView,
                    { !closed && !suspended && visible && token in captured }
                ) { ready ->
                    if (ready) {
                        webReadyTokens.add(token)
                        latestReadyToken = token
                    }
                    reply(JSONObject())
                }
            }
            "prepare" -> {
                // Capture only when every requested view is currently present.
                val requested = request.optJSONArray("ids")?.let { ids ->
                    List(ids.length()) { ids.optString(it) }
                } ?: emptyList()
                // Because views() has only the key "view", the check below passes only when ids is
                // exactly ["view"]; a duplicate entry makes the sizes differ.
                val keep = views().filterKeys { it in requested }
                if (!visible || !canCapture() || requested.isEmpty() || keep.size != requested.size) {
                    reply(JSONObject())
                } else {
                    // Tells the snapshot step whether any kept view is hosted by this WebView.
                    request.put(
                        "stopScrollBeforeCapture",
                        keep.values.any { view ->
                            NativeUIScrollHosting.owns(view, webView)
                        }
                    )
                    // Arguments: a frame sampler that returns an empty map when the views went
                    // stale, the views to capture, the view map for VIEW mode (null otherwise),
                    // and the completion callback that records the token.
                    snapshots.prepare(
                        request, window, webView,
                        // Re-check identity, visibility and layout when the frames are sampled.
                        {
                            val latest = views()
                            if (
                                !this.visible || !canCapture() ||
                                keep.any { (key, view) -> latest[key] !== view || !view.isShown ||
                                    view.isLayoutRequested }
                            ) emptyMap()
                            else keep.mapValues { (_, view) -> frame(view) }
                        },
                        { keep.values.toList() },
                        if (captureMode == CaptureMode.VIEW) ({ keep }) else null
                    ) { value ->
                        val replyToken = value.optString("token").takeIf(String::isNotEmpty)
                        if (replyToken != null) {
                            captured[replyToken] = keep
                            // WebView pixels per page unit. With a width of 1080 and a
                            // viewportWidth of 360, a part at x 10, y 20, size 100x50 gives image
                            // (30, 60, 330, 210). anchorBounds x 5, y 5, size 20x10 then gives
                            // native (45, 75, 105, 105).
                            val scale = (webView.width / request.optDouble("viewportWidth")).toFloat()
                            val parts = value.optJSONArray("parts") ?: JSONArray()
                            // Image and anchor bounds are scaled from page units into WebView pixels.
                            anchors[replyToken] = buildMap {
                                for (partIndex in 0 until parts.length()) {
                                    val item = parts.getJSONObject(partIndex)
                                    val left = item.getDouble("x").toFloat() * scale
                                    val top = item.getDouble("y").toFloat() * scale
                                    val image = RectF(
                                        left, top,
                                        left + item.getDouble("width").toFloat() * scale,
                                        top + item.getDouble("height").toFloat() * scale
                                    )
                                    val ids = item.getJSONArray("ids")
                                    for (index in 0 until ids.length()) {
                                        val id = ids.getString(index)
                                        // Only kept ids receive anchors; when a later part names
                                        // the same id, its entry replaces the earlier one.
                                        if (id in keep) put(id, Anchor(item.getJSONObject("anchorBounds").let {
                                            RectF(
                                                left + it.getDouble("x").toFloat() * scale,
                                                top + it.getDouble("y").toFloat() * scale,
                                                left + (it.getDouble("x") + it.getDouble("width")).toFloat() * scale,
                                                top + (it.getDouble("y") + it.getDouble("height")).toFloat() * scale
                                            )
                                        }, image))
                                    }
                                }
                            }
                            if (captureMode == CaptureMode.VIEW) {
                                // In VIEW mode, the view bitmaps are discarded once the token and
                                // its anchors are recorded.
                                snapshots.discardViewBitmaps(replyToken)
                            }
                        }
                        reply(value)
                    }
                }
            }
            "cover" -> {
                // generationID lets the deferred path below detect any later cover, visibility,
                // restore, resume or reset.
                coverGeneration++
                val generationID = coverGeneration
                val covered = captured[token].orEmpty()
                val currentViews = views()
                // A cover is possible only when every captured view is still the same instance as
                // now.
                val canCover = visible && canCapture() && covered.isNotEmpty() &&
                    covered.all { currentViews[it.key] === it.value }
                val expectedParts = if (request.has("parts")) {
                    // When the request lists parts that projectionFrames cannot resolve, the reply
                    // is shown:false and no state changes beyond the generation bump.
                    snapshots.projectionFrames(request, webView) ?: return reply(JSONObject().put("shown", false))
                } else null
                restoreAccepted = true
                if (captureMode == CaptureMode.VIEW && canCover) {
                    // A token whose web image is already known to be drawn is covered at once;
                    // otherwise the cover waits for the next web draw.
                    if (token in webReadyTokens) {
                        val shown = coverView(token, covered)
                        reply(JSONObject().put("shown", shown))
                    } else {
                        // Checked both during the wait and after it. Any generation bump, hide or
                        // suspension, change of the captured map or replaced view, or a
                        // canCapture() of false cancels the cover.
                        val stillCurrent = {
                            !closed && generationID == coverGeneration && !suspended &&
                                visible && captured[token] == covered &&
                                covered.all { views()[it.key] === it.value } && canCapture()
                        }
                        awaitWebDraw(webView, stillCurrent) { ready ->
                            val current = ready && stillCurrent()
                            if (current) webReadyTokens.add(token)
                            reply(JSONObject().put("shown", current && coverView(token, covered)))
                        }
                    }
                } else {
                    // Composited mode, or VIEW mode when covering is impossible: the snapshots
                    // cover with awaitPaint, or shown is false.
                    val shown = if (canCover) snapshots.cover(
                        token, window, webView, covered.values.distinct(),
                        awaitPaint = true, expectedParts = expectedParts
                    ) else false
                    reply(JSONObject().put("shown", shown))
                }
            }
            "painted" -> {
                // VIEW mode keeps no copy to retire, so it acknowledges at once. Composited mode
                // waits until the web image is drawn, and reports a failure as an error.
                if (captureMode == CaptureMode.VIEW) reply(JSONObject()) else {
                    snapshots.retireCopyAfterWebDraw(token, webView) { drawn ->
                        if (drawn) reply(JSONObject())
                        else this@NativeUIProjection.reply(requestID, JSONObject(), "Web image did not draw")
                    }
                }
            }
            "restored" -> {
                snapshots.retireCopy(token, false)
                reply(JSONObject())
            }
            "track" -> {
                // dragScroll is kept only for a finite, positive viewportWidth; otherwise it
                // becomes null, which turns off precovering.
                dragScroll = request.optDouble("viewportWidth").takeIf {
                    it.isFinite() && it > 0.0
                }?.let {
                    request.optJSONObject("gesture")
                }
                // The scale uses the same WebView-pixels-per-page-unit ratio as the anchors in
                // "prepare".
                dragScroll?.let { dragScale = (webView.width / request.optDouble("viewportWidth")).toFloat() }
                // Always answers tracked:false.
                reply(JSONObject().put("tracked", false))
            }
            "connect" -> {
                if (!connected) {
                    // Before the first handshake, any visible view makes the destination native.
                    destination = if (views().values.any { it.visibility == View.VISIBLE }) "native" else "none"
                    connected = true
                }
                // A destination set by an app notification takes precedence over the page's own
                // choice.
                reply(JSONObject().put("destination", notificationDestination ?: destination))
            }
            "visibility" -> {
                coverGeneration++
                val nextVisible = request.optBoolean("visible") && !suspended
                visible = nextVisible
                if (nextVisible) {
                    // visible is already true if this fails; the handler then returns without a
                    // success reply.
                    if (!applyPlacement(request, token, requestID)) return
                    prepareNativeReveal()
                    snapshots.restoreViews()
                } else {
                    isProjecting = false
                    snapshots.dismiss()
                }
                if (visible) {
                    // Only views still INVISIBLE come back; views the app made GONE meanwhile are
                    // left alone.
                    hiddenByProjection.forEach {
                        if (it.visibility == View.INVISIBLE) it.visibility = View.VISIBLE
                    }
                    hiddenByProjection.clear()
                } else {
                    // Hiding records which views this projection made invisible, so close() and a
                    // later visibility change can undo exactly that.
                    val visibleNativeViews = views().values.filter { it.visibility == View.VISIBLE }
                    hiddenByProjection.addAll(visibleNativeViews)
                    visibleNativeViews.forEach {
                        it.visibility = View.INVISIBLE
                    }
                }
                reply(JSONObject())
            }
            "restore" -> {
                coverGeneration++
                restoreAccepted = false
                if (suspended || !visible) return reply(JSONObject().put("shown", false))
                // expected maps each view id to the bounds of its restored image, in WebView
                // pixels.
                val expected = snapshots.projectionFrames(request, webView)
                    ?: return reply(JSONObject().put("shown", false))
                if (!applyPlacement(request, token, requestID)) return
                prepareNativeReveal()
                val current = views()
                expected.forEach { (key, bounds) ->
                    val view = current[key]
                    val anchor = anchors[token]?.get(key)
                    // Each expected view must still be the captured instance, and both its native
                    // frame and its image bounds must match the anchor sizes to within 0.1 px;
                    // otherwise nothing moves.
                    if (view == null || captured[token]?.get(key) !== view || anchor == null ||
                        abs(frame(view).width() - anchor.native.width()) >= 0.1f ||
                        abs(frame(view).height() - anchor.native.height()) >= 0.1f ||
                        abs(bounds.width() - anchor.image.width()) >= 0.1f ||
                        abs(bounds.height() - anchor.image.height()) >= 0.1f
                    ) return reply(JSONObject().put("shown", false))
                }
                // With a placement handler and a placement, the handler positions the views.
                if (updatePlacement == null || request.optJSONObject("placement") == null) {
                    // With a placement handler and a placement, the handler positions the views.
                    expected.forEach { (key, bounds) ->
                        val view = current.getValue(key)
                        val origin = frame(view)
                        val anchor = anchors.getValue(token).getValue(key)
                        // Shift each view by the offset between its captured anchor and the restored image.
                        view.translationX += anchor.native.left + bounds.left - anchor.image.left - origin.left
                        view.translationY += anchor.native.top + bounds.top - anchor.image.top - origin.top
                    }
                }
                // Composited mode restores through the snapshots and records whether that was
                // accepted; VIEW mode counts as accepted.
                restoreAccepted = if (captureMode != CaptureMode.VIEW) {
                    snapshots.restore(token, window, webView, expected)
                } else true
                reply(JSONObject().put("shown", restoreAccepted))
            }
            "release" -> {
                // Placement and reveal happen only when this token's views are hidden and still
                // current.
                val claimsHiddenView = ownsHiddenToken(token)
                // A precover started by a native drag needs a placement before it can be released.
                if (claimsHiddenView) {
                    // A token that is not the unclaimed precover, or a request that carries a
                    // placement, is placed and revealed. An unclaimed precover without a placement
                    // is answered with requiresPlacement, and all of its state is kept.
                    if (
                        unclaimedDragToken != token || request.optJSONObject("placement") != null
                    ) {
                        if (!applyPlacement(request, token, requestID)) return
                        prepareNativeReveal()
                    } else if (unclaimedDragToken == token) {
                        return reply(JSONObject().put("requiresPlacement", true))
                    }
                }
                // From here on, every trace of the token is dropped.
                if (unclaimedDragToken == token) unclaimedDragToken = null
                snapshots.release(token)
                webReadyTokens.remove(token)
                if (latestReadyToken == token) latestReadyToken = null
                captured.remove(token)
                anchors.remove(token)
                // Reply once the native views have drawn again.
                if (claimsHiddenView) afterNativeDraw({ reply(JSONObject()) }) {
                    this@NativeUIProjection.reply(requestID, JSONObject(), "Native UI did not draw")
                } else reply(JSONObject())
            }
            "resume" -> {
                // Resume only after an accepted restore.
                coverGeneration++
                if (restoreAccepted && !suspended) {
                    prepareNativeReveal()
                    snapshots.restoreViews()
                    // Native views are restored and covering ends before the reply waits for a
                    // native draw.
                    snapshots.finishCovering()
                    afterNativeDraw({ reply(JSONObject()) }) {
                        this@NativeUIProjection.reply(requestID, JSONObject(), "Native UI did not draw")
                    }
                } else this@NativeUIProjection.reply(
                    requestID, JSONObject(), "Native UI geometry changed or hidden"
                )
            }
            "values" -> try {
                // Without a reader, the values are an empty object; an exception from the reader
                // becomes an error reply.
                reply(JSONObject().put("values", readValues?.invoke() ?: JSONObject()))
            } catch (error: Exception) {
                this@NativeUIProjection.reply(requestID, JSONObject(), error.message ?: "Cannot read native values")
            }
            "reset" -> {
                coverGeneration++
                if (!suspended && visible && !applyPlacement(request, token, requestID)) return
                prepareNativeReveal()
                resetSnapshots()
                webReadyTokens.clear()
                captured.clear()
                anchors.clear()
                reply(JSONObject())
            }
            else -> reply(JSONObject())
        }
    }

    // A null requestID marks an unsolicited message. Nothing is sent after close.
    private fun reply(requestID: String?, message: JSONObject, error: String? = null) {
        if (closed) return
        if (runtime == Runtime.CORDOVA) {
            val parts = message.optJSONArray("parts")
            if (parts != null) for (index in 0 until parts.length()) {
                val part = parts.getJSONObject(index)
                val uri = Uri.parse(part.optString("url"))
                if (uri.scheme == "file") part.put(
                    "url", "/__native_ui_engine__/$id/${uri.lastPathSegment}"
                )
            }
        }
        // Calls receive(id, requestID or null, message, error or null) in the page, inside the
        // origin guard.
        evaluate(
            "globalThis.WebViewNativeUIEngineRuntime?.receive(...${JSONArray()
                .put(id).put(requestID ?: JSONObject.NULL).put(message).put(error ?: JSONObject.NULL)})"
        )
    }

    /**
     * Hides the native views and reports whether the web runtime confirmed the hide within five
     * seconds.
     */
    fun hide(complete: (Boolean) -> Unit = {}) {
        // State is set to suspended, hidden and routed to none before the page is told, so the
        // message handlers reject new covers at once.
        check(Looper.myLooper() == Looper.getMainLooper())
        coverGeneration++
        isProjecting = false
        suspended = true
        visible = false
        destination = "none"
        notificationDestination = "none"
        connected = true
        snapshots.dismiss()
        webReadyTokens.clear()
        // Only views that were visible are hidden and recorded, so show() or close() restore no
        // more than this.
        views().values.filter { it.visibility == View.VISIBLE }.forEach {
            hiddenByProjection.add(it)
            it.visibility = View.INVISIBLE
        }
        // finished makes sure that exactly one of the timeout and the script result calls
        // complete.
        var finished = false
        lateinit var timeout: Runnable
        timeout = Runnable { if (!finished) { finished = true; complete(false) } }
        webView.postDelayed(timeout, 5000)
        // The callback receives the JSON-serialized result; only "true" counts as confirmed.
        evaluate("globalThis.WebViewNativeUIEngineRuntime?.hide('$id') === true") { value ->
            if (!finished) {
                finished = true
                webView.removeCallbacks(timeout)
                complete(value == "true")
            }
        }
    }

    /** Re-enables native projections after hide(). */
    fun show() {
        // Lifts the suspension and routes to native. visible stays false and hidden views stay
        // hidden; the "visibility" action is what sets them again.
        check(Looper.myLooper() == Looper.getMainLooper())
        suspended = false
        destination = "native"
        notificationDestination = "native"
        connected = true
        evaluate("globalThis.WebViewNativeUIEngineRuntime?.show('$id')")
    }

    override fun close() {
        // Runs on every call, so a pending contact is failed even when the projection is already
        // closed.
        finishContact(false)
        if (closed) return
        // Mark teardown before deleting the cache; resource handlers may run off the main thread.
        closed = true
        isProjecting = false
        coverGeneration++
        stopInteraction()
        evaluate("globalThis.WebViewNativeUIEngineRuntime?.stop('$id')")
        script.remove()
        registrations[webView]?.remove(id)
        // When the final route is "none", the visibility of every known view is captured before
        // snapshots.close() and reapplied after it, so the views keep the visibility they had
        // before teardown. For any other route, views hidden by this projection become visible
        // again.
        val fallbackDestination = notificationDestination ?: destination
        val preserveFallback = fallbackDestination == "none"
        val fallbackVisibility = if (preserveFallback) (views().values + hiddenByProjection +
            captured.values.flatMap { it.values }).associateWith { it.visibility } else emptyMap()
        snapshots.close()
        webReadyTokens.clear()
        captured.clear()
        anchors.clear()
        if (preserveFallback) {
            fallbackVisibility.forEach { (view, visibility) -> view.visibility = visibility }
        } else hiddenByProjection.forEach {
            if (it.visibility == View.INVISIBLE) it.visibility = View.VISIBLE
        }
        hiddenByProjection.clear()
    }

    // Resolves once: complete() after a draw followed by an animation frame, or failed() after 250
    // ms without one. invalidate() forces that draw.
    private fun afterNativeDraw(complete: () -> Unit, failed: () -> Unit) {
        val root = window.decorView
        val observer = root.viewTreeObserver
        var finished = false
        lateinit var listener: ViewTreeObserver.OnDrawListener
        val onDraw = Runnable {
            if (!finished) {
                finished = true
                if (observer.isAlive) observer.removeOnDrawListener(listener)
                complete()
                // A successful draw also completes a pending contact, but only while the
                // projection is active, visible and not projecting.
                if (!closed && visible && !suspended && !isProjecting) finishContact(true)
            }
        }
        // After a draw, wait for the next animation frame before treating the views as shown.
        listener = ViewTreeObserver.OnDrawListener { root.postOnAnimation { root.post(onDraw) } }
        observer.addOnDrawListener(listener)
        root.invalidate()
        root.postDelayed({
            if (!finished) {
                finished = true
                if (observer.isAlive) observer.removeOnDrawListener(listener)
                failed()
                finishContact(false)
            }
        }, 250)
    }

    // A cover requested by the page supersedes any precover, so the unclaimed drag token is
    // cleared when the cover shows.
    private fun coverView(token: String, covered: Map<String, View>): Boolean {
        val shown = snapshots.coverView(
            token, window, webView, covered.values.distinct()
        )
        if (shown) {
            isProjecting = true
            unclaimedDragToken = null
        }
        return shown
    }

    // Latest scroll gesture geometry reported by the runtime.
    private var dragScroll: JSONObject? = null
    // WebView pixels per page unit from the last "track"; stays 1 until a valid track arrives.
    private var dragScale = 1f

    // Defaults to NativeUIWebReadiness.awaitDraw; code in the same module can replace it.
    internal var awaitWebDraw: (WebView, () -> Boolean, (Boolean) -> Unit) -> Unit =
        NativeUIWebReadiness::awaitDraw

    companion object {
        /**
         * Weak keys by WebView; the inner map per WebView is the same one the message listener
         * reads, so adding an entry in init is enough to route messages.
         */
        private val registrations = WeakHashMap<WebView, MutableMap<String, WeakReference<NativeUIProjection>>>()
        private val origins = WeakHashMap<WebView, Set<String>>()

        @JvmStatic
        @JvmOverloads
        fun install(webView: WebView, allowedOrigins: Set<String>? = null) {
            check(Looper.myLooper() == Looper.getMainLooper())
            // The same order as in the constructor, except that here the configured origins are
            // the fallback for every runtime.
            val origins = allowedOrigins ?: this.origins[webView] ?: ProjectionOrigins.configured(webView.context)
            // A second install only checks that the origin set is equal as a set; the listener and
            // the map stay as they are.
            if (registrations.containsKey(webView)) {
                require(this.origins[webView] == origins) { "Native UI channel origins cannot change" }
                return
            }
            // Must run before the WebView navigates away from blank.
            check(webView.url == null || webView.url == "about:blank") {
                "Install NativeUIProjection during plugin load, before WebView navigation"
            }
            val projections = mutableMapOf<String, WeakReference<NativeUIProjection>>()
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                throw UnsupportedOperationException("WebView message listeners are required")
            }
            // The listener accepts only the given origins. Each message must be JSON whose key
            // starts with a projection id; closed or collected projections are skipped.
            WebViewCompat.addWebMessageListener(webView, "nativeUIEngine", origins) { _, message, _, mainFrame, _ ->
                // Only main-frame messages are accepted.
                if (!mainFrame) return@addWebMessageListener
                // Data that does not parse as JSON is dropped.
                val request = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull() ?: return@addWebMessageListener
                val id = request.optString("key").substringBefore(":")
                projections[id]?.get()?.takeIf { !it.closed }?.receive(request)
            }
            registrations[webView] = projections
            this.origins[webView] = origins.toSet()
        }

    }

    // Half-open rect test in page units. A missing field gives NaN, which makes the comparisons
    // false, so the point counts as outside.
    private fun JSONObject.coversPoint(x: Float, y: Float) =
        x >= optDouble("x") && y >= optDouble("y") &&
            x < optDouble("x") + optDouble("width") &&
            y < optDouble("y") + optDouble("height")

    // Walks from the view through each View ancestor. Any scale other than 1 or any rotation fails
    // it, while translation is allowed, because the size checks against anchors assume unscaled,
    // unrotated drawing.
    private val View.isTranslationOnly: Boolean
        get() = generateSequence(this) { it.parent as? View }.all {
            it.scaleX == 1f && it.scaleY == 1f && it.rotation == 0f &&
                it.rotationX == 0f && it.rotationY == 0f
        }

}

/*
 * Tests NativeUIProjection in a real Activity that holds a full-size WebView and a 200 x 100
 * native view placed at (40, 60). Each request is posted through SupportLibReflectionUtil.post as
 * a page message to the nativeUIEngine listener, keyed by the projection's id, a document
 * generation and a running sequence number. Its answer is read back from the receive calls held in
 * RecordingWebView.scripts, pumping the main looper until one carries the same key. Most tests
 * follow capture's prepare with prepared, cover and release on the returned token, while receive,
 * hide, show and close come from the plugin side.
 */
package io.github.miretia.engine

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.FrameLayout
import com.garvano.driver.RecordingWebView
import io.github.miretia.engine.NativeUIProjection.CaptureMode
import io.github.miretia.engine.NativeUIProjection.ReceiveListeners
import io.github.miretia.engine.NativeUIProjection.Runtime
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/** NativeUIProjection as a plugin drives it, with the page's messages posted through the WebView glue. */
@RunWith(RobolectricTestRunner::class)
// androidx.webkit settles on a WebView glue once per sandbox; naming the glue package here gives
// these tests a sandbox of their own, so the app's tests keep a WebView without it.
@Config(instrumentedPackages = ["org.chromium.support_lib_glue"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeUIProjectionTest {
    private lateinit var activity: Activity
    private lateinit var webView: WebView
    private lateinit var native: View
    /**
     * Counts requests within a test, so every key is distinct even when an action repeats.
     */
    private var sequence = 0

    @Before
    fun setUp() {
        // Robolectric's WebView factory names no class loader; this one lets androidx.webkit find the glue.
        @Suppress("UNCHECKED_CAST")
        val factory = Class.forName("android.webkit.WebViewFactoryProvider") as Class<Any>
        // plain answers every factory method except getWebViewClassLoader, which the proxy below
        // answers with the glue's class loader.
        val plain = ReflectionHelpers.createDeepProxy(factory)
        ReflectionHelpers.setStaticField(ShadowWebView::class.java, "webViewFactoryProvider",
            Proxy.newProxyInstance(factory.classLoader, arrayOf(factory)) { _, method, args ->
                if (method.name == "getWebViewClassLoader") SupportLibReflectionUtil::class.java.classLoader
                else method.invoke(plain, *args.orEmpty())
            })
        // setup() takes the activity through to resumed and visible, so it has a window for the
        // views.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        webView = SizedWebView()
        native = View(activity)
        activity.setContentView(FrameLayout(activity).apply {
            addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // The native view is 200 x 100 px at 40 from the left and 60 from the top; the part
            // sizes and pixel checks below rest on these numbers.
            addView(native, FrameLayout.LayoutParams(200, 100).apply { leftMargin = 40; topMargin = 60 })
        })
        // Lets layout run so both views have their sizes, then drops the scripts recorded so far
        // so that messages() sees only the test's own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        RecordingWebView.scripts.clear()
    }

    // Robolectric's WebView has no renderer to measure and place it, so it would stay 0 x 0.
    private inner class SizedWebView : WebView(activity) {
        /**
         * Takes the full size offered, so MATCH_PARENT fills the FrameLayout.
         */
        override fun onMeasure(widthSpec: Int, heightSpec: Int) =
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec))

        /**
         * Sets the four bounds directly, so width and height read back as laid out.
         */
        override fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
            this.left = left
            this.top = top
            this.right = right
            this.bottom = bottom
            return true
        }
    }

    /**
     * Builds a projection of the #map element for "Plugin" that captures with CaptureMode.VIEW and
     * whose view factory returns native; awaitWebDraw is replaced so it completes at once with the
     * current value instead of waiting for the page to draw.
     */
    private fun projection(
        runtime: Runtime = Runtime.CORDOVA,
        listeners: ReceiveListeners = ReceiveListeners(),
        updatePlacement: (JSONObject.() -> Unit)? = null
    ) = NativeUIProjection(
        activity.window, webView, "Plugin", "#map", listeners,
        captureMode = CaptureMode.VIEW, updatePlacement = updatePlacement, runtime = runtime
    ) { native }.also { it.awaitWebDraw = { _, current, complete -> complete(current()) } }

    /**
     * Taken from the last document-start script added for this WebView, where it appears as
     * "id":"nativeUI" followed by 32 hex digits.
     */
    private val NativeUIProjection.id: String
        get() = Regex("\"id\":\"(nativeUI[0-9a-f]{32})\"").find(SupportLibReflectionUtil.scripts.getValue(webView).last())!!
            .groupValues[1]

    /** Posts one request as the page would and returns the message answering it, or its error. */
    private fun NativeUIProjection.request(
        action: String, fields: JSONObject = JSONObject(), generation: String = "g1", origin: String = "https://localhost"
    ): JSONObject {
        // For the third request of a test in g1 the key is the id followed by :g1:3.
        val key = "$id:$generation:${++sequence}"
        SupportLibReflectionUtil.post(webView, "nativeUIEngine",
            JSONObject().put("key", key).put("request", fields.put("action", action)).toString(), origin)
        // Each round advances the looper 16 ms and also sleeps 5 ms of real time; after 200 rounds
        // without a matching key the test fails.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            messages().firstOrNull { it.optString(1) == key }?.let {
                // A null error slot returns the message itself; otherwise the error text is
                // wrapped as an error field, which is how the painted failure is checked.
                return if (it.isNull(3)) it.getJSONObject(2) else JSONObject().put("error", it.getString(3))
            }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        throw AssertionError("no answer to $action")
    }

    // What the projection evaluated as calls of the runtime's receive: [id, key, message, error].
    private fun messages() = RecordingWebView.scripts.mapNotNull {
        // Only complete receive calls are parsed; messages the projection sends without a request,
        // such as the drag's precovered notice, have a null key.
        Regex("""WebViewNativeUIEngineRuntime\?\.receive\(\.\.\.(\[.*])\) }$""").find(it)?.let { JSONArray(it.groupValues[1]) }
    }

    /**
     * Prepares the part with id view at half the WebView's width, so page units are half of
     * pixels, and returns the token the later requests use.
     */
    private fun NativeUIProjection.capture(): String = request("prepare",
        JSONObject().put("ids", JSONArray().put("view")).put("viewportWidth", webView.width / 2.0)).getString("token")

    // Touches reach the window as the system delivers them, through its callback.
    private fun touch(action: Int, x: Float, y: Float) {
        // Down and event times are 0; x and y are window pixels, in which the native view spans x
        // 40 to 240 and y 60 to 160.
        activity.window.callback.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    @Test
    fun talksOnlyToItsOriginsMainFrame() {
        // A Capacitor projection takes the origin of the app's server.url; Cordova's is the default.
        val capacitor = projection(runtime = Runtime.CAPACITOR)
        // A single listener on the WebView, whose rules allow only the origin with port 18443.
        assertEquals(setOf("https://localhost:18443"), SupportLibReflectionUtil.listeners.getValue(webView).single().rules)
        // With no routed event yet, connect reports native as the destination.
        assertEquals("native", capacitor.request("connect", origin = "https://localhost:18443").getString("destination"))
        // Every script the projection runs checks the page's origin first.
        assertEquals("https://localhost:18443", JSONArray(RecordingWebView.scripts.last().substringAfter("if (")
            .substringBefore(".includes(location.origin)")).getString(0))
        // A further install on the same WebView with a different origin set throws.
        assertThrows(IllegalArgumentException::class.java) { NativeUIProjection.install(webView, setOf("https://other")) }

        // A message from a subframe of the right origin gets no answer, so the count of receive
        // calls stays the same.
        val answered = messages().size
        val connect = JSONObject().put("key", "${capacitor.id}:g1:9").put("request", JSONObject().put("action", "connect"))
        SupportLibReflectionUtil.post(webView, "nativeUIEngine", connect.toString(), "https://localhost:18443", mainFrame = false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(answered, messages().size)

        // A new WebView takes a Cordova projection, whose listener gets ProjectionOrigins.defaults
        // as its rules.
        webView = SizedWebView()
        projection()
        assertEquals(ProjectionOrigins.defaults, SupportLibReflectionUtil.listeners.getValue(webView).single().rules)
    }

    @Test
    fun writesSnapshotsAsPngAndServesThemToCordova() {
        val projection = projection()
        // An id with no matching part gives an answer without a token.
        assertFalse(projection.request("prepare", JSONObject().put("ids", JSONArray().put("other"))
            .put("viewportWidth", webView.width / 2.0)).has("token"))
        val part = projection.request("prepare", JSONObject().put("ids", JSONArray().put("view"))
            .put("viewportWidth", webView.width / 2.0)).getJSONArray("parts").getJSONObject(0)
        // The page is half as wide in its units as the WebView in pixels.
        assertEquals(listOf(20.0, 30.0, 100.0, 50.0), listOf("x", "y", "width", "height").map(part::getDouble))
        // The url is a root path; without the slash it is the path handleResource takes, under the
        // projection's id.
        val path = part.getString("url").removePrefix("/")
        assertTrue(path, path.startsWith("__native_ui_engine__/${projection.id}/"))

        val response = projection.handleResource(path)!!
        assertEquals(200 to "image/png", response.statusCode to response.mimeType)
        // The image is served at full pixel size: 200 wide, not the 100 page units.
        assertEquals(200, BitmapFactory.decodeStream(response.data).width)
        // The same name with another extension is still this projection's path but has no file, so
        // 404; a path under another id is not its own, and the answer is null.
        assertEquals(404, projection.handleResource(path.replace(".png", ".jpg"))!!.statusCode)
        assertNull(projection.handleResource(path.replace(projection.id, "nativeUI0")))

        // close deletes the snapshot directory, and later requests for its files get 404.
        val directory = File(activity.cacheDir, "native-ui-engine/${projection.id}")
        assertTrue(directory.isDirectory)
        projection.close()
        assertFalse(directory.exists())
        assertEquals(404, projection.handleResource(path)!!.statusCode)
    }

    @Test
    fun routesAppEventsByListenerAndMatch() {
        // Events in projection.native and projection.web set the destination that connect reports,
        // changed is an update event, and match needs the data's map field to equal 1.
        val projection = projection(listeners = ReceiveListeners(
            update = listOf("changed"),
            projection = ReceiveListeners.Projection(native = listOf("closed"), web = listOf("opened")),
            match = mapOf("map" to 1)
        ))
        // 1.0 matches 1, so numbers are compared by value; opened sets the destination to web.
        projection.receive("opened", JSONObject().put("map", 1.0))
        assertEquals("web", projection.request("connect").getString("destination"))
        // closed fails the match twice, once with map 2 and once with no data, so the destination
        // stays web.
        projection.receive("closed", JSONObject().put("map", 2))
        projection.receive("closed")
        // changed matches but leaves the destination alone.
        projection.receive("changed", JSONObject().put("map", 1))
        assertEquals("web", projection.request("connect").getString("destination"))
        // Cordova's page hears the routed and update events that matched.
        val notified = RecordingWebView.scripts.mapNotNull {
            Regex("""notify\(\.\.\.(\[.*])\) }$""").find(it)?.let { JSONArray(it.groupValues[1]).getString(1) }
        }
        assertEquals(listOf("opened", "changed"), notified)
    }

    @Test
    fun coversTheViewUntilReleasedOrTheDocumentChanges() {
        val projection = projection()
        val token = projection.capture()
        projection.request("prepared", JSONObject().put("token", token))
        assertTrue(projection.request("cover", JSONObject().put("token", token)).getBoolean("shown"))
        // INVISIBLE keeps the view's place in the layout while the page shows its image.
        assertEquals(View.INVISIBLE, native.visibility)
        assertTrue(projection.isProjecting)
        projection.request("release", JSONObject().put("token", token))
        assertEquals(View.VISIBLE, native.visibility)

        val next = projection.capture()
        projection.request("prepared", JSONObject().put("token", next))
        assertTrue(projection.request("cover", JSONObject().put("token", next)).getBoolean("shown"))
        // A new document generation drops every token of the old one.
        projection.request("connect", generation = "g2")
        // Switching to g2 alone reveals the view, and the old token then covers nothing.
        assertEquals(View.VISIBLE, native.visibility)
        assertFalse(projection.request("cover", JSONObject().put("token", next), "g2").getBoolean("shown"))
    }

    @Test
    fun closeRevealsCoveredViewsButNotHiddenOnes() {
        val covering = projection()
        val token = covering.capture()
        covering.request("prepared", JSONObject().put("token", token))
        covering.request("cover", JSONObject().put("token", token))
        // close undoes a cover and shows the view again.
        covering.close()
        assertEquals(View.VISIBLE, native.visibility)

        val hiding = projection()
        var confirmed: Boolean? = null
        hiding.hide { confirmed = it }
        assertEquals(View.INVISIBLE, native.visibility)
        // hide() evaluated a script in the page; its reply is fed in by hand as the string true.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(true, confirmed)
        // The page cannot bring a hidden view back before show().
        hiding.request("visibility", JSONObject().put("visible", true))
        assertEquals(View.INVISIBLE, native.visibility)
        // After show() the page's visibility request is obeyed again.
        hiding.show()
        hiding.request("visibility", JSONObject().put("visible", true))
        assertEquals(View.VISIBLE, native.visibility)
        hiding.hide()
        hiding.close()
        // close leaves a view hidden by hide() hidden, unlike a covered one.
        assertEquals(View.INVISIBLE, native.visibility)
    }

    @Test
    fun aDragOnThePageCoversTheViewUntilThePageHandsBackItsPlace() {
        val placements = mutableListOf<JSONObject>()
        // updatePlacement runs with the placement as receiver; the lambda keeps each one it gets.
        val projection = projection(updatePlacement = { placements += this })
        val token = projection.capture()
        projection.request("prepared", JSONObject().put("token", token))
        // Full scale this time: viewportWidth equals the WebView's pixel width, the gesture
        // viewport fills the WebView, and the vertical range is 500 while the horizontal one is 0.
        projection.request("track", JSONObject().put("viewportWidth", webView.width.toDouble()).put("gesture", JSONObject()
            .put("viewport", JSONObject().put("x", 0).put("y", 0).put("width", webView.width).put("height", webView.height))
            .put("offsetX", 0).put("offsetY", 0).put("rangeX", 0).put("rangeY", 500)))
        // Upwards on the page below the view: the page can scroll that way.
        touch(MotionEvent.ACTION_DOWN, 100f, 300f)
        // A 50 px move up from (100, 300), below the native view's bottom edge at 160, covers the
        // view before any request.
        touch(MotionEvent.ACTION_MOVE, 100f, 250f)
        assertEquals(View.INVISIBLE, native.visibility)
        // The cover is announced in a message with no key, carrying the token as precovered.
        assertEquals(token, messages().last { it.isNull(1) }.getJSONObject(2).getString("precovered"))

        // After a drag the first release answers that a placement is needed.
        assertTrue(projection.request("release", JSONObject().put("token", token)).getBoolean("requiresPlacement"))
        val placement = JSONObject().put("x", 20).put("y", 5)
        // The placement reaches updatePlacement unchanged and only once, and the view shows again.
        projection.request("release", JSONObject().put("token", token).put("placement", placement))
        assertEquals(listOf(placement.toString()), placements.map { it.toString() })
        assertEquals(View.VISIBLE, native.visibility)
    }

    @Test
    fun aCompositedCoverDrawsACopyOfTheViewOverThePage() {
        native.setBackgroundColor(Color.RED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Unlike projection(), this one uses the default capture mode and the real awaitWebDraw.
        val projection = NativeUIProjection(activity.window, webView, "Plugin", "#map", runtime = Runtime.CORDOVA) { native }
        val token = projection.capture()
        // With no prepared step, cover still answers shown, but the view stays visible until a
        // frame is drawn.
        assertTrue(projection.request("cover", JSONObject().put("token", token)).getBoolean("shown"))
        assertEquals(View.VISIBLE, native.visibility)
        // Robolectric draws no frames, so the test dispatches the one that puts the copy on screen.
        activity.window.decorView.viewTreeObserver.dispatchOnDraw()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.INVISIBLE, native.visibility)
        // The copy is drawn into the WebView: red at (100, 100), inside the native box from (40,
        // 60) to (240, 160), and nothing at (20, 20), outside it.
        val shot = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.ARGB_8888)
        webView.draw(Canvas(shot))
        assertEquals(Color.RED, shot.getPixel(100, 100))
        assertEquals(0, shot.getPixel(20, 20))
        // The copy is retired only once the page has drawn its image, which Robolectric's WebView never does.
        assertEquals("Web image did not draw", projection.request("painted", JSONObject().put("token", token)).getString("error"))
    }
}

package io.github.miretia.engine

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.webkit.WebView
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Captures native views into PNG files in [directory] and stands in for them while the page shows
 * those images: it hides the views and, where the page has not drawn an image yet, draws a copy
 * of it over the WebView.
 */
internal class NativeUISnapshots(private val directory: File) : AutoCloseable {
    // Frame is in WebView pixels at capture time. The bitmap is kept for copies until discarded.
    private class Part(val file: File, val frame: RectF, val ids: List<String>, var bitmap: Bitmap?)

    private class Snapshot(val parts: List<Part>) {
        // Only views this snapshot itself made invisible; the others are left as the app set them.
        val hidden = mutableSetOf<View>()
        val copies = mutableListOf<Pair<WebView, BitmapDrawable>>()
    }

    // A capture between its request and its reply. A stale one replies without a token.
    private class Acquisition(val owner: String?) {
        var sampled = false
        var stale = false
    }

    private val snapshots = mutableMapOf<String, Snapshot>()
    private val acquisitions = mutableSetOf<Acquisition>()
    private val main = Handler(Looper.getMainLooper())
    private var interactions: ((JSONObject) -> Unit)? = null
    private var interacting = false
    private var closed = false

    /**
     * Captures the views at [frames] into one PNG part per id and replies with the token and the
     * parts in page units (viewportWidth of the request), or with no token when nothing was taken.
     * [viewCapture] draws each view on its own; without it the window's composited pixels are copied.
     */
    fun prepare(
        request: JSONObject, window: Window, webView: WebView,
        frames: () -> Map<String, RectF>, views: () -> List<View>,
        viewCapture: (() -> Map<String, View>)?, complete: (JSONObject) -> Unit
    ) {
        val acquisition = Acquisition(if (request.has("captureOwner")) request.optString("captureOwner") else null)
        acquisitions.add(acquisition)
        val scale = webView.width / request.optDouble("viewportWidth")
        fun finish(token: String?, parts: List<Part>) {
            acquisitions.remove(acquisition)
            if (closed || acquisition.stale || token == null) {
                parts.forEach { it.file.delete(); it.bitmap?.recycle() }
                return complete(JSONObject())
            }
            snapshots[token] = Snapshot(parts)
            complete(JSONObject().put("token", token).put("parts", JSONArray(parts.map { part ->
                JSONObject().put("url", Uri.fromFile(part.file).toString())
                    .put("x", part.frame.left / scale).put("y", part.frame.top / scale)
                    .put("width", part.frame.width() / scale).put("height", part.frame.height() / scale)
                    .put("ids", JSONArray(part.ids))
                    .put("anchorBounds", JSONObject().put("x", 0).put("y", 0)
                        .put("width", part.frame.width() / scale).put("height", part.frame.height() / scale))
            })))
        }
        if (request.optBoolean("stopScrollBeforeCapture")) webView.flingScroll(0, 0)
        // Frames are sampled on the next frame, after a stopped scroll has settled.
        webView.postOnAnimation {
            acquisition.sampled = true
            val sampled = frames()
            if (closed || acquisition.stale || sampled.isEmpty() || !scale.isFinite() || scale <= 0.0) {
                return@postOnAnimation finish(null, emptyList())
            }
            val token = UUID.randomUUID().toString()
            val keys = sampled.keys.toList()
            // PNG encoding runs off the main thread; the reply comes back on it.
            fun write(bitmaps: List<Bitmap?>) {
                if (bitmaps.any { it == null }) return finish(null, emptyList())
                val parts = keys.mapIndexed { index, key ->
                    Part(File(directory, "$token-$index.png"), sampled.getValue(key), listOf(key), bitmaps[index])
                }
                Thread {
                    val written = runCatching {
                        directory.mkdirs()
                        parts.forEach { part ->
                            FileOutputStream(part.file).use { part.bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        }
                    }.isSuccess
                    main.post { finish(token.takeIf { written }, parts) }
                }.start()
            }
            if (viewCapture != null) {
                val byKey = viewCapture()
                write(keys.map { key ->
                    byKey[key]?.takeIf { it.width > 0 && it.height > 0 }?.let { view ->
                        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
                    }
                })
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Window pixel copies need API 26.
                finish(null, emptyList())
            } else {
                val web = IntArray(2).also(webView::getLocationInWindow)
                val rects = keys.map { key ->
                    sampled.getValue(key).let { Rect(it.left.toInt(), it.top.toInt(), it.right.toInt(), it.bottom.toInt()) }
                }
                val union = Rect().apply { rects.forEach(::union) }
                if (union.isEmpty) return@postOnAnimation finish(null, emptyList())
                val shot = Bitmap.createBitmap(union.width(), union.height(), Bitmap.Config.ARGB_8888)
                PixelCopy.request(window, Rect(union).apply { offset(web[0], web[1]) }, shot, { result ->
                    // A view that went away while the copy ran would leave a wrong image.
                    write(rects.map { rect ->
                        if (result != PixelCopy.SUCCESS || !views().all { it.isShown } || rect.isEmpty) null
                        else Bitmap.createBitmap(shot, rect.left - union.left, rect.top - union.top, rect.width(), rect.height())
                    })
                }, main)
            }
        }
    }

    /** Frees the bitmaps a VIEW capture keeps; its covers need no copies. */
    fun discardViewBitmaps(token: String) {
        snapshots[token]?.parts?.forEach {
            it.bitmap?.recycle()
            it.bitmap = null
        }
    }

    /** Marks the captures of [owner] (all owners when null) stale; [retainPending] spares those not yet sampled. */
    fun invalidateAcquisitions(owner: String?, retainPending: Boolean) {
        acquisitions.filter { (owner == null || it.owner == owner) && !(retainPending && !it.sampled) }
            .forEach { it.stale = true }
    }

    /** The part frames of a request in WebView pixels by id, or null when any is unreadable. */
    fun projectionFrames(request: JSONObject, webView: WebView): Map<String, RectF>? {
        val scale = webView.width / request.optDouble("viewportWidth")
        val parts = request.optJSONArray("parts") ?: return null
        if (!scale.isFinite() || scale <= 0.0) return null
        return buildMap {
            for (index in 0 until parts.length()) {
                val part = parts.optJSONObject(index) ?: return null
                val values = listOf("x", "y", "width", "height").map { part.optDouble(it) * scale }
                val ids = part.optJSONArray("ids")
                if (ids == null || values.any { !it.isFinite() }) return null
                val (x, y, width, height) = values.map { it.toFloat() }
                for (idIndex in 0 until ids.length()) put(ids.getString(idIndex), RectF(x, y, x + width, y + height))
            }
        }
    }

    /** Shows copies over the WebView and hides the views once the copies have drawn. */
    fun cover(
        token: String, window: Window, webView: WebView, views: List<View>,
        awaitPaint: Boolean, expectedParts: Map<String, RectF>?
    ): Boolean {
        val snapshot = snapshots[token] ?: return false
        if (views.isEmpty() || snapshot.parts.any { it.bitmap == null }) return false
        showCopies(snapshot, webView, expectedParts)
        if (!awaitPaint) {
            hide(snapshot, views)
            return true
        }
        val root = window.decorView
        val observer = root.viewTreeObserver
        var drawn = false
        lateinit var listener: ViewTreeObserver.OnDrawListener
        listener = ViewTreeObserver.OnDrawListener {
            root.post {
                if (drawn) return@post
                drawn = true
                if (observer.isAlive) observer.removeOnDrawListener(listener)
                // A cover dismissed or released meanwhile hides nothing.
                if (snapshots[token] === snapshot && snapshot.copies.isNotEmpty()) hide(snapshot, views)
            }
        }
        observer.addOnDrawListener(listener)
        root.invalidate()
        return true
    }

    /** Hides the views at once; the page has already drawn their image. */
    fun coverView(token: String, window: Window, webView: WebView, views: List<View>): Boolean {
        val snapshot = snapshots[token] ?: return false
        if (views.isEmpty()) return false
        hide(snapshot, views)
        return true
    }

    fun hidesNativeViews(token: String): Boolean = snapshots[token]?.hidden?.isNotEmpty() == true

    /** Removes the copies once the WebView has drawn the page's image beneath them. */
    fun retireCopyAfterWebDraw(token: String, webView: WebView, complete: (Boolean) -> Unit) {
        NativeUIWebReadiness.awaitDraw(webView, { token in snapshots }) { drawn ->
            if (drawn) retireCopy(token, true)
            complete(drawn)
        }
    }

    fun retireCopy(token: String, keepHidden: Boolean) {
        val snapshot = snapshots[token] ?: return
        removeCopies(snapshot)
        if (!keepHidden) reveal(snapshot)
    }

    /** Shows the views again with copies at the image frames until the page's image is gone. */
    fun restore(token: String, window: Window, webView: WebView, expected: Map<String, RectF>): Boolean {
        val snapshot = snapshots[token] ?: return false
        if (snapshot.parts.all { it.bitmap != null }) showCopies(snapshot, webView, expected)
        reveal(snapshot)
        return true
    }

    fun restoreViews() = snapshots.values.forEach(::reveal)

    fun finishCovering() = snapshots.values.forEach(::removeCopies)

    fun dismiss() {
        restoreViews()
        finishCovering()
    }

    fun release(token: String) {
        val snapshot = snapshots.remove(token) ?: return
        removeCopies(snapshot)
        reveal(snapshot)
        snapshot.parts.forEach {
            it.file.delete()
            it.bitmap?.recycle()
        }
    }

    fun reset() {
        acquisitions.forEach { it.stale = true }
        snapshots.keys.toList().forEach(::release)
        interacting = false
    }

    /** Reports {"active": …} as touches on the window begin and end. Returns the remover. */
    fun observeInteractions(window: Window, send: (JSONObject) -> Unit): () -> Unit {
        interactions = send
        val stop = NativeUIWindowInteraction.observe(window, {}, { _, _ -> false }, ::interaction)
        return {
            interactions = null
            stop()
        }
    }

    fun interaction(active: Boolean) {
        if (active == interacting) return
        interacting = active
        interactions?.invoke(JSONObject().put("active", active))
    }

    override fun close() {
        closed = true
        reset()
        directory.deleteRecursively()
    }

    private fun hide(snapshot: Snapshot, views: List<View>) = views.forEach {
        if (it.visibility == View.VISIBLE) {
            it.visibility = View.INVISIBLE
            snapshot.hidden.add(it)
        }
    }

    private fun reveal(snapshot: Snapshot) {
        snapshot.hidden.forEach { if (it.visibility == View.INVISIBLE) it.visibility = View.VISIBLE }
        snapshot.hidden.clear()
    }

    // Copies live in the WebView's overlay, which draws in content coordinates, so the scroll
    // offset is added.
    private fun showCopies(snapshot: Snapshot, webView: WebView, frames: Map<String, RectF>?) {
        removeCopies(snapshot)
        for (part in snapshot.parts) {
            val bitmap = part.bitmap ?: continue
            val frame = frames?.get(part.ids.first()) ?: part.frame
            val copy = BitmapDrawable(webView.resources, bitmap)
            copy.setBounds(Rect(frame.left.toInt(), frame.top.toInt(), frame.right.toInt(), frame.bottom.toInt())
                .apply { offset(webView.scrollX, webView.scrollY) })
            webView.overlay.add(copy)
            snapshot.copies.add(webView to copy)
        }
    }

    private fun removeCopies(snapshot: Snapshot) {
        snapshot.copies.forEach { (webView, copy) -> webView.overlay.remove(copy) }
        snapshot.copies.clear()
    }
}

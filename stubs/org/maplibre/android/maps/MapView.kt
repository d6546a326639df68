// Stands in for the MapLibre Android SDK (org.maplibre.gl:android-sdk 11.13.5): its native renderer
// cannot load on this JVM. Only the members the app calls.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

/** An ordinary view holding one [MapLibreMap]; it draws nothing but its load colour. */
open class MapView(context: Context, options: MapLibreMapOptions?) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private val main = Handler(Looper.getMainLooper())
    private val frameListeners = ArrayList<OnDidFinishRenderingFrameWithStatsListener>()
    private var destroyed = false

    init {
        setWillNotDraw(false)
        options?.let { setBackgroundColor(it.loadColor) }
    }

    /** The map is handed out on the main thread, after the call returns, as the SDK does. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        main.post { if (!destroyed) callback.onMapReady(map) }
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {
        destroyed = true
        frameListeners.clear()
    }

    fun addOnDidFinishRenderingFrameListener(listener: OnDidFinishRenderingFrameWithStatsListener) {
        frameListeners.add(listener)
    }

    fun removeOnDidFinishRenderingFrameListener(listener: OnDidFinishRenderingFrameWithStatsListener) {
        frameListeners.remove(listener)
    }

    // Each draw pass of this view counts as one frame; it is full once a style is loaded.
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val fully = map.style != null
        for (l in frameListeners.toList()) l.onDidFinishRenderingFrame(fully, RenderingStats())
    }

    fun interface OnDidFinishRenderingFrameWithStatsListener {
        fun onDidFinishRenderingFrame(fully: Boolean, renderingStats: RenderingStats)
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(maplibreMap: MapLibreMap)
}

class RenderingStats

class MapLibreMapOptions {
    private var textureMode = false
    private var logoEnabled = true
    private var compassEnabled = true
    private var attributionEnabled = true
    internal var loadColor = 0

    fun textureMode(textureMode: Boolean): MapLibreMapOptions = apply { this.textureMode = textureMode }
    fun logoEnabled(enabled: Boolean): MapLibreMapOptions = apply { logoEnabled = enabled }
    fun compassEnabled(enabled: Boolean): MapLibreMapOptions = apply { compassEnabled = enabled }
    fun attributionEnabled(enabled: Boolean): MapLibreMapOptions = apply { attributionEnabled = enabled }
    fun foregroundLoadColor(loadColor: Int): MapLibreMapOptions = apply { this.loadColor = loadColor }

    companion object {
        @JvmStatic
        fun createFromAttributes(context: Context): MapLibreMapOptions = MapLibreMapOptions()
    }
}

class UiSettings {
    var isLogoEnabled = true
    var isCompassEnabled = true
    var isAttributionEnabled = true
    var isTiltGesturesEnabled = true
    var isRotateGesturesEnabled = true
    var attributionGravity = 0
    private var attributionTint = -1
    private val attributionMargins = IntArray(4)

    fun setAttributionTintColor(tintColor: Int) {
        attributionTint = tintColor
    }

    fun setAttributionMargins(left: Int, top: Int, right: Int, bottom: Int) {
        attributionMargins[0] = left; attributionMargins[1] = top
        attributionMargins[2] = right; attributionMargins[3] = bottom
    }
}

// Stands in for the MapLibre Android SDK (org.maplibre.gl:android-sdk 11.13.5): its native renderer
// cannot load on this JVM. Only the members the app calls.
package org.maplibre.android.maps

import android.graphics.PointF
import android.graphics.RectF
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.location.LocationComponent
import org.maplibre.geojson.Feature
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

/**
 * The map: its style, camera and location component. Camera updates apply at once and fire the
 * move-started, move and idle listeners in turn.
 */
class MapLibreMap internal constructor(internal val view: MapView) {
    val uiSettings = UiSettings()
    val projection = Projection(this)
    val locationComponent = LocationComponent(this)

    var style: Style? = null
        private set

    private var camera = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0, doubleArrayOf(0.0, 0.0, 0.0, 0.0))
    private var minZoom = 0.0
    private var maxZoom = 25.5
    private var maxPitch = 60.0
    private val moveStarted = ArrayList<OnCameraMoveStartedListener>()
    private val moves = ArrayList<OnCameraMoveListener>()
    private val idles = ArrayList<OnCameraIdleListener>()

    var cameraPosition: CameraPosition
        get() = camera
        set(value) = moveCamera(CameraUpdateFactory.newCameraPosition(value))

    /** Builds the style from its JSON and calls back at once; nothing is fetched or drawn. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded?) {
        val st = Style(builder.json)
        style = st
        callback?.onStyleLoaded(st)
    }

    fun setMinZoomPreference(minZoom: Double) {
        this.minZoom = minZoom
    }

    fun setMaxPitchPreference(maxPitch: Double) {
        this.maxPitch = maxPitch
    }

    fun moveCamera(update: CameraUpdate) = applyUpdate(update)

    fun animateCamera(update: CameraUpdate, durationMs: Int) = applyUpdate(update)

    fun easeCamera(update: CameraUpdate, durationMs: Int, easingInterpolator: Boolean) = applyUpdate(update)

    private fun applyUpdate(update: CameraUpdate) {
        val p = update.getCameraPosition(this) ?: return
        for (l in moveStarted.toList()) l.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION)
        camera = CameraPosition(p.target ?: camera.target, p.zoom.coerceIn(minZoom, maxZoom),
            p.tilt.coerceIn(0.0, maxPitch), p.bearing, p.padding ?: camera.padding)
        for (l in moves.toList()) l.onCameraMove()
        for (l in idles.toList()) l.onCameraIdle()
    }

    /** The camera that shows [latLngBounds] inside the view less [padding] (left, top, right,
     *  bottom px); null while that area is empty. */
    fun getCameraForLatLngBounds(latLngBounds: LatLngBounds, padding: IntArray, bearing: Double, tilt: Double): CameraPosition? {
        val w = view.width - padding[0] - padding[2]
        val h = view.height - padding[1] - padding[3]
        if (w <= 0 || h <= 0) return null
        val x1 = Projection.x(latLngBounds.longitudeWest, 1.0)
        val x2 = Projection.x(latLngBounds.longitudeEast, 1.0)
        val y1 = Projection.y(latLngBounds.latitudeNorth, 1.0)
        val y2 = Projection.y(latLngBounds.latitudeSouth, 1.0)
        val zoom = log2(min(w / (x2 - x1), h / (y2 - y1)) / Projection.TILE).coerceIn(minZoom, maxZoom)
        // The bounds' centre sits at the centre of the padded area, so the view centre is offset by
        // half the padding difference.
        val world = Projection.TILE * 2.0.pow(zoom)
        val cx = (x1 + x2) / 2 * world + (padding[2] - padding[0]) / 2.0
        val cy = (y1 + y2) / 2 * world + (padding[3] - padding[1]) / 2.0
        return CameraPosition(Projection.latLng(cx, cy, world), zoom, tilt, bearing, null)
    }

    /** Nothing is rendered, so nothing is found. */
    fun queryRenderedFeatures(coordinates: RectF, vararg layerIds: String): List<Feature> = emptyList()

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) {
        moveStarted.add(listener)
    }

    fun addOnCameraMoveListener(listener: OnCameraMoveListener) {
        moves.add(listener)
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) {
        idles.add(listener)
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 2
            const val REASON_API_ANIMATION = 3
        }
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }
}

/**
 * Screen points and coordinates by Web Mercator (512 px tiles) at the camera's target, zoom and
 * bearing over the view's size; the target sits at the centre of the padded area. Tilt is ignored.
 */
class Projection internal constructor(private val map: MapLibreMap) {
    fun toScreenLocation(location: LatLng): PointF {
        val c = map.cameraPosition
        val t = c.target ?: return PointF(Float.NaN, Float.NaN)
        val world = TILE * 2.0.pow(c.zoom)
        val dx = x(location.longitude, world) - x(t.longitude, world)
        val dy = y(location.latitude, world) - y(t.latitude, world)
        val b = Math.toRadians(c.bearing)
        val o = centre()
        return PointF((o[0] + dx * cos(b) + dy * sin(b)).toFloat(), (o[1] - dx * sin(b) + dy * cos(b)).toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val c = map.cameraPosition
        val t = c.target ?: return LatLng(Double.NaN, Double.NaN)
        val world = TILE * 2.0.pow(c.zoom)
        val o = centre()
        val sx = point.x - o[0]
        val sy = point.y - o[1]
        val b = Math.toRadians(c.bearing)
        return latLng(x(t.longitude, world) + sx * cos(b) - sy * sin(b),
            y(t.latitude, world) + sx * sin(b) + sy * cos(b), world)
    }

    private fun centre(): DoubleArray {
        val p = map.cameraPosition.padding ?: DoubleArray(4)
        val v = map.view
        return doubleArrayOf(p[0] + (v.width - p[0] - p[2]) / 2, p[1] + (v.height - p[1] - p[3]) / 2)
    }

    internal companion object {
        const val TILE = 512.0

        fun x(lng: Double, world: Double) = (lng + 180) / 360 * world

        fun y(lat: Double, world: Double) =
            (1 - ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / PI) / 2 * world

        fun latLng(x: Double, y: Double, world: Double) =
            LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * y / world)))), x / world * 360 - 180)
    }
}

// Stands in for the MapLibre Android SDK (org.maplibre.gl:android-sdk 11.13.5): its native renderer
// cannot load on this JVM. Only the members the app calls.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

class CameraPosition(
    @JvmField val target: LatLng?,
    @JvmField val zoom: Double,
    @JvmField val tilt: Double,
    @JvmField val bearing: Double,
    @JvmField val padding: DoubleArray?,
) {
    class Builder() {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0
        private var padding: DoubleArray? = null

        constructor(previous: CameraPosition?) : this() {
            if (previous != null) {
                target = previous.target; zoom = previous.zoom; tilt = previous.tilt
                bearing = previous.bearing; padding = previous.padding
            }
        }

        fun target(location: LatLng?): Builder = apply { target = location }
        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }
        /**
         * The SDK's builder clamps tilt into its allowed range; this stub keeps any value, and
         * only MapLibreMap clamps it when the update is applied.
         */
        fun tilt(tilt: Double): Builder = apply { this.tilt = tilt }
        /**
         * The SDK's builder wraps a bearing into 0 to 360 degrees; this stub keeps it as given, so
         * 370 stays 370.
         */
        fun bearing(bearing: Double): Builder = apply { this.bearing = bearing }
        fun padding(padding: DoubleArray?): Builder = apply { this.padding = padding }
        fun padding(left: Double, top: Double, right: Double, bottom: Double): Builder =
            apply { padding = doubleArrayOf(left, top, right, bottom) }

        fun build() = CameraPosition(target, zoom, tilt, bearing, padding)
    }

    override fun toString() = "Target: $target, Zoom:$zoom, Bearing:$bearing, Tilt:$tilt, Padding:${padding?.contentToString()}"
}

fun interface CameraUpdate {
    fun getCameraPosition(maplibreMap: MapLibreMap): CameraPosition?
}

object CameraUpdateFactory {
    /** Fields the position leaves unset (no target, no padding) keep the camera's current value. */
    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition): CameraUpdate = CameraUpdate { m ->
        val now = m.cameraPosition
        CameraPosition(cameraPosition.target ?: now.target, cameraPosition.zoom, cameraPosition.tilt,
            cameraPosition.bearing, cameraPosition.padding ?: now.padding)
    }

    @JvmStatic
    fun paddingTo(left: Double, top: Double, right: Double, bottom: Double): CameraUpdate =
        CameraUpdate { m -> CameraPosition.Builder(m.cameraPosition).padding(left, top, right, bottom).build() }

    @JvmStatic
    fun bearingTo(bearing: Double): CameraUpdate =
        CameraUpdate { m -> CameraPosition.Builder(m.cameraPosition).bearing(bearing).build() }
}

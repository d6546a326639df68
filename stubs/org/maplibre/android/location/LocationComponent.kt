// Stands in for the MapLibre Android SDK (org.maplibre.gl:android-sdk 11.13.5): its native renderer
// cannot load on this JVM. Only the members the app calls.
package org.maplibre.android.location

import android.content.Context
import android.location.Location
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.location.engine.LocationEngineRequest
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

/**
 * Keeps the activation, enabled state, camera and render modes and the last location pushed in;
 * no location engine runs. A tracking camera mode moves the camera onto that location at once.
 */
class LocationComponent internal constructor(private val map: MapLibreMap) {
    private var activation: LocationComponentActivationOptions? = null
    private var options: LocationComponentOptions? = null
    private var mode = CameraMode.NONE
    private var location: Location? = null
    private var maxAnimationFps = Int.MAX_VALUE
    private val trackingListeners = ArrayList<OnCameraTrackingChangedListener>()

    val isLocationComponentActivated: Boolean get() = activation != null
    var isLocationComponentEnabled = false
    var renderMode = RenderMode.NORMAL
    val cameraMode: Int get() = mode
    val lastKnownLocation: Location? get() = location

    fun activateLocationComponent(activationOptions: LocationComponentActivationOptions) {
        activation = activationOptions
        options = activationOptions.locationComponentOptions
    }

    fun applyStyle(options: LocationComponentOptions) {
        this.options = options
    }

    fun setMaxAnimationFps(maxAnimationFps: Int) {
        this.maxAnimationFps = maxAnimationFps
    }

    /**
     * Nothing in this stub calls onCameraTrackingDismissed, which the SDK calls when a gesture
     * breaks tracking.
     */
    fun addOnCameraTrackingChangedListener(listener: OnCameraTrackingChangedListener) {
        trackingListeners.add(listener)
    }

    fun setCameraMode(cameraMode: Int) = setCameraMode(cameraMode, 750L, null, null, null, null)

    /** Null zoom, bearing or tilt keeps the camera's own (bearing: the tracked one, if any). */
    fun setCameraMode(
        cameraMode: Int, transitionDuration: Long, zoom: Double?, bearing: Double?, tilt: Double?,
        transitionListener: OnLocationCameraTransitionListener?,
    ) {
        // The SDK throws when this is called before activation; this stub has no such check. It
        // also moves the camera and reports the transition finished at once, where the SDK
        // animates.
        val changed = cameraMode != mode
        mode = cameraMode
        location?.let { track(it, zoom, bearing, tilt) }
        transitionListener?.onLocationCameraTransitionFinished(cameraMode)
        if (changed) for (l in trackingListeners.toList()) l.onCameraTrackingChanged(cameraMode)
    }

    /**
     * The animationDuration is ignored and the padding applies at once, whereas the SDK animates
     * it over that duration.
     */
    fun paddingWhileTracking(padding: DoubleArray, animationDuration: Long) {
        map.moveCamera(CameraUpdateFactory.paddingTo(padding[0], padding[1], padding[2], padding[3]))
    }

    fun forceLocationUpdate(location: Location?) {
        this.location = location
        location?.let { track(it, null, null, null) }
    }

    private fun track(loc: Location, zoom: Double?, bearing: Double?, tilt: Double?) {
        val gpsBearing = when (mode) {
            // The SDK turns the camera with the device compass in TRACKING_COMPASS; with no
            // compass here, that mode keeps the camera's bearing.
            CameraMode.TRACKING, CameraMode.TRACKING_COMPASS -> null
            CameraMode.TRACKING_GPS -> loc.bearing.toDouble()
            CameraMode.TRACKING_GPS_NORTH -> 0.0
            else -> return
        }
        val c = map.cameraPosition
        map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder(c)
            .target(LatLng(loc.latitude, loc.longitude)).zoom(zoom ?: c.zoom)
            .bearing(bearing ?: gpsBearing ?: c.bearing).tilt(tilt ?: c.tilt).build()))
    }
}

interface OnCameraTrackingChangedListener {
    fun onCameraTrackingDismissed()

    fun onCameraTrackingChanged(currentMode: Int)
}

interface OnLocationCameraTransitionListener {
    fun onLocationCameraTransitionFinished(cameraMode: Int)

    fun onLocationCameraTransitionCanceled(cameraMode: Int)
}

/** The puck's look, kept as set by name. */
class LocationComponentOptions private constructor(private val values: Map<String, Any?>) {
    class Builder internal constructor() {
        private val values = HashMap<String, Any?>()
        private fun set(name: String, value: Any?): Builder = apply { values[name] = value }

        fun foregroundName(name: String?) = set("foregroundName", name)
        fun backgroundName(name: String?) = set("backgroundName", name)
        fun gpsName(name: String?) = set("gpsName", name)
        fun foregroundStaleName(name: String?) = set("foregroundStaleName", name)
        fun backgroundStaleName(name: String?) = set("backgroundStaleName", name)
        fun bearingName(name: String?) = set("bearingName", name)
        fun accuracyColor(accuracyColor: Int) = set("accuracyColor", accuracyColor)
        fun accuracyAlpha(accuracyAlpha: Float) = set("accuracyAlpha", accuracyAlpha)
        fun accuracyAnimationEnabled(accuracyAnimationEnabled: Boolean?) = set("accuracyAnimationEnabled", accuracyAnimationEnabled)
        fun pulseEnabled(pulseEnabled: Boolean?) = set("pulseEnabled", pulseEnabled)
        fun elevation(elevation: Float) = set("elevation", elevation)
        fun minZoomIconScale(minZoomIconScale: Float) = set("minZoomIconScale", minZoomIconScale)
        fun maxZoomIconScale(maxZoomIconScale: Float) = set("maxZoomIconScale", maxZoomIconScale)
        fun trackingGesturesManagement(trackingGesturesManagement: Boolean) = set("trackingGesturesManagement", trackingGesturesManagement)
        fun compassAnimationEnabled(compassAnimationEnabled: Boolean?) = set("compassAnimationEnabled", compassAnimationEnabled)
        fun build() = LocationComponentOptions(HashMap(values))
    }

    companion object {
        @JvmStatic
        fun builder(context: Context): Builder = Builder()
    }
}

class LocationComponentActivationOptions private constructor(
    internal val style: Style,
    internal val locationComponentOptions: LocationComponentOptions?,
    internal val useDefaultLocationEngine: Boolean,
    internal val locationEngineRequest: LocationEngineRequest?,
) {
    class Builder internal constructor(private val style: Style) {
        private var options: LocationComponentOptions? = null
        private var useDefaultEngine = true
        private var request: LocationEngineRequest? = null

        fun locationComponentOptions(locationComponentOptions: LocationComponentOptions?): Builder =
            apply { options = locationComponentOptions }

        fun useDefaultLocationEngine(useDefaultLocationEngine: Boolean): Builder =
            apply { useDefaultEngine = useDefaultLocationEngine }

        fun locationEngineRequest(locationEngineRequest: LocationEngineRequest?): Builder =
            apply { request = locationEngineRequest }

        fun build() = LocationComponentActivationOptions(style, options, useDefaultEngine, request)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context, fullyLoadedMapStyle: Style): Builder = Builder(fullyLoadedMapStyle)
    }
}

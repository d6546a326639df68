// Stands in for the MapLibre Android SDK (org.maplibre.gl:android-sdk 11.13.5): its native renderer
// cannot load on this JVM. Only the members the app calls.
package org.maplibre.android.location.modes

object CameraMode {
    const val NONE = 8
    const val TRACKING = 24
    const val TRACKING_COMPASS = 32
    const val TRACKING_GPS = 34
    const val TRACKING_GPS_NORTH = 36
}

object RenderMode {
    const val GPS = 8
    const val NORMAL = 18
}

// Stands in for the MapLibre Android SDK (org.maplibre.gl:android-sdk 11.13.5): its native renderer
// cannot load on this JVM. Only the members the app calls.
package org.maplibre.android.geometry

class LatLng(var latitude: Double, var longitude: Double) {
    override fun toString() = "LatLng [latitude=$latitude, longitude=$longitude]"
}

class LatLngBounds internal constructor(
    @JvmField val latitudeNorth: Double,
    @JvmField val longitudeEast: Double,
    @JvmField val latitudeSouth: Double,
    @JvmField val longitudeWest: Double,
) {
    class Builder {
        private val points = ArrayList<LatLng>()

        fun include(latLng: LatLng): Builder = apply { points.add(latLng) }

        fun build(): LatLngBounds = LatLngBounds(
            points.maxOf { it.latitude }, points.maxOf { it.longitude },
            points.minOf { it.latitude }, points.minOf { it.longitude })
    }
}

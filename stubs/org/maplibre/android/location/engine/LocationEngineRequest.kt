// Stands in for the MapLibre Android SDK (org.maplibre.gl:android-sdk 11.13.5): its native renderer
// cannot load on this JVM. Only the members the app calls.
package org.maplibre.android.location.engine

class LocationEngineRequest private constructor(val interval: Long, val priority: Int, val fastestInterval: Long) {
    class Builder(private val interval: Long) {
        private var priority = PRIORITY_HIGH_ACCURACY
        private var fastestInterval = 0L

        fun setPriority(priority: Int): Builder = apply { this.priority = priority }

        fun setFastestInterval(interval: Long): Builder = apply { fastestInterval = interval }

        fun build() = LocationEngineRequest(interval, priority, fastestInterval)
    }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 0
    }
}

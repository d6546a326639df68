// Stands in for the MapLibre Android SDK (org.maplibre.gl:android-sdk 11.13.5): its native renderer
// cannot load on this JVM. Only the members the app calls.
package org.maplibre.android.style.light

/** The style's light: colour and intensity, as set. */
class Light internal constructor(private var color: String, private var intensity: Float) {
    fun setColor(color: String) {
        this.color = color
    }

    fun getColor(): String = color

    fun setIntensity(intensity: Float) {
        this.intensity = intensity
    }

    fun getIntensity(): Float = intensity
}

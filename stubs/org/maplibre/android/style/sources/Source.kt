// Stands in for the MapLibre Android SDK (org.maplibre.gl:android-sdk 11.13.5): its native renderer
// cannot load on this JVM. Only the members the app calls.
package org.maplibre.android.style.sources

import org.json.JSONObject
import org.maplibre.android.style.expressions.Expression
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

abstract class Source internal constructor(val id: String) {
    internal class Other(id: String, val type: String) : Source(id)
}

/** A GeoJSON source keeping the last GeoJSON set on it. */
class GeoJsonSource @JvmOverloads constructor(id: String, geoJson: String?, options: GeoJsonOptions? = null) : Source(id) {
    private var json: String? = geoJson
    private val options = options ?: GeoJsonOptions()

    fun setGeoJson(json: String) {
        this.json = json
    }

    /** The features of the data last set (the filter is not evaluated here). */
    fun querySourceFeatures(filter: Expression?): List<Feature> {
        val j = json ?: return emptyList()
        return if (JSONObject(j).optString("type") == "FeatureCollection") FeatureCollection.fromJson(j).features().orEmpty()
            else listOf(Feature.fromJson(j))
    }
}

class GeoJsonOptions : HashMap<String, Any>() {
    fun withLineMetrics(lineMetrics: Boolean): GeoJsonOptions = apply { put("lineMetrics", lineMetrics) }

    fun withTolerance(tolerance: Float): GeoJsonOptions = apply { put("tolerance", tolerance) }
}

// Stands in for the MapLibre Android SDK (org.maplibre.gl:android-sdk 11.13.5): its native renderer
// cannot load on this JVM. Only the members the app calls.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.layers.TransitionOptions
import org.maplibre.android.style.light.Light
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source

/** A style document: its sources and layers by id, in order, plus what the app adds to it. */
class Style internal constructor(val json: String) {
    private val sources = LinkedHashMap<String, Source>()
    private val layers = ArrayList<Layer>()
    private val images = HashMap<String, Bitmap>()
    private var transition = TransitionOptions(300, 0, true)
    val light: Light?

    init {
        val doc = JSONObject(json)
        doc.optJSONObject("sources")?.let { s ->
            for (id in s.keys()) {
                val src = s.getJSONObject(id)
                val type = src.optString("type")
                // Inline GeoJSON data is kept; a data URL is not fetched, so that source starts empty.
                sources[id] = if (type == "geojson") GeoJsonSource(id, (src.opt("data") as? JSONObject)?.toString())
                    else Source.Other(id, type)
            }
        }
        val arr = doc.optJSONArray("layers") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val id = o.optString("id")
            val source = o.optString("source")
            val layer = when (o.optString("type")) {
                "line" -> LineLayer(id, source)
                "symbol" -> SymbolLayer(id, source)
                else -> Layer.Other(id, o.optString("type"))
            }
            for (group in listOf("layout", "paint")) {
                val g = o.optJSONObject(group) ?: continue
                for (k in g.keys()) layer.props[k] = value(g.get(k))
            }
            o.optJSONArray("filter")?.let { layer.props[Layer.FILTER] = Expression.raw(it.toString()) }
            layers.add(layer)
        }
        val l = doc.optJSONObject("light")
        light = Light(l?.optString("color", "#ffffff") ?: "#ffffff", (l?.optDouble("intensity", 0.5) ?: 0.5).toFloat())
    }

    /** Arrays that start with an operator name are expressions; numbers read as floats. */
    private fun value(v: Any?): Any? = when {
        v is JSONArray && v.length() > 0 && v.opt(0) is String -> Expression.raw(v.toString())
        v is Number -> v.toFloat()
        v == JSONObject.NULL -> null
        else -> v
    }

    fun getSource(id: String): Source? = sources[id]

    fun addSource(source: Source) {
        sources[source.id] = source
    }

    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }

    fun addLayer(layer: Layer) {
        layers.removeAll { it.id == layer.id }
        layers.add(layer)
    }

    /** Above a layer the style lacks, the layer goes on top. */
    fun addLayerAbove(layer: Layer, above: String) {
        layers.removeAll { it.id == layer.id }
        val i = layers.indexOfFirst { it.id == above }
        if (i < 0) layers.add(layer) else layers.add(i + 1, layer)
    }

    fun addImage(name: String, image: Bitmap) {
        images[name] = image
    }

    fun getImage(id: String): Bitmap? = images[id]

    fun setTransition(transition: TransitionOptions) {
        this.transition = transition
    }

    class Builder {
        internal var json = "{}"

        fun fromJson(styleJson: String): Builder = apply { json = styleJson }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}

// Stands in for the MapLibre Android SDK (org.maplibre.gl:android-sdk 11.13.5): its native renderer
// cannot load on this JVM. Only the members the app calls.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/** A style layer; its layout and paint properties are kept by name and read back as set. */
abstract class Layer internal constructor(val id: String) {
    internal val props = LinkedHashMap<String, Any?>()

    /**
     * This stub only stores each value under its property name, so a later value for the same name
     * replaces an earlier one. Nothing is validated or drawn, and there is no thread check.
     * MapLibre's Layer instead hands each property to its native layer.
     */
    fun setProperties(vararg properties: PropertyValue<*>) {
        for (p in properties) props[p.name] = p.value
    }

    @Suppress("UNCHECKED_CAST")
    internal fun <T> paint(name: String): PropertyValue<T> = PaintPropertyValue(name, props[name] as T)

    internal class Other(id: String, val type: String) : Layer(id)

    internal companion object {
        const val FILTER = "filter"
    }
}

class LineLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg properties: PropertyValue<*>): LineLayer = apply { setProperties(*properties) }

    fun withFilter(filter: Expression): LineLayer = apply { setFilter(filter) }

    fun setFilter(filter: Expression) {
        props[FILTER] = filter
    }

    val filter: Expression? get() = props[FILTER] as? Expression

    val lineWidth: PropertyValue<Float> get() = paint("line-width")
}

class SymbolLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg properties: PropertyValue<*>): SymbolLayer = apply { setProperties(*properties) }

    fun setFilter(filter: Expression) {
        props[FILTER] = filter
    }

    val filter: Expression? get() = props[FILTER] as? Expression
}

open class PropertyValue<T>(@JvmField val name: String, @JvmField val value: T) {
    /** The value when it is an expression, else null. */
    val expression: Expression? get() = value as? Expression

    override fun toString() = "$name: $value"
}

class PaintPropertyValue<T>(name: String, value: T) : PropertyValue<T>(name, value)

class LayoutPropertyValue<T>(name: String, value: T) : PropertyValue<T>(name, value)

class TransitionOptions(val duration: Long, val delay: Long, val isEnablePlacementTransitions: Boolean)

object PropertyFactory {
    @JvmStatic fun lineCap(value: String): PropertyValue<String> = LayoutPropertyValue("line-cap", value)
    @JvmStatic fun lineJoin(value: String): PropertyValue<String> = LayoutPropertyValue("line-join", value)
    @JvmStatic fun lineWidth(expression: Expression): PropertyValue<Expression> = PaintPropertyValue("line-width", expression)
    @JvmStatic fun lineColor(value: String): PropertyValue<String> = PaintPropertyValue("line-color", value)
    @JvmStatic fun visibility(value: String): PropertyValue<String> = LayoutPropertyValue("visibility", value)
    @JvmStatic fun symbolSpacing(value: Float): PropertyValue<Float> = LayoutPropertyValue("symbol-spacing", value)
    @JvmStatic fun symbolZOrder(value: String): PropertyValue<String> = LayoutPropertyValue("symbol-z-order", value)
    @JvmStatic fun iconImage(value: String): PropertyValue<String> = LayoutPropertyValue("icon-image", value)
    @JvmStatic fun iconSize(expression: Expression): PropertyValue<Expression> = LayoutPropertyValue("icon-size", expression)
    @JvmStatic fun iconOpacity(value: Float): PropertyValue<Float> = PaintPropertyValue("icon-opacity", value)
    @JvmStatic fun iconAnchor(value: String): PropertyValue<String> = LayoutPropertyValue("icon-anchor", value)
    @JvmStatic fun iconAllowOverlap(value: Boolean): PropertyValue<Boolean> = LayoutPropertyValue("icon-allow-overlap", value)
    @JvmStatic fun iconIgnorePlacement(value: Boolean): PropertyValue<Boolean> = LayoutPropertyValue("icon-ignore-placement", value)
    @JvmStatic fun iconPitchAlignment(value: String): PropertyValue<String> = LayoutPropertyValue("icon-pitch-alignment", value)
    @JvmStatic fun iconRotationAlignment(value: String): PropertyValue<String> = LayoutPropertyValue("icon-rotation-alignment", value)
}

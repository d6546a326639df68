// Stands in for the MapLibre Android SDK (org.maplibre.gl:android-sdk 11.13.5): its native renderer
// cannot load on this JVM. Only the members the app calls.
package org.maplibre.android.style.expressions

import org.json.JSONArray
import org.json.JSONObject

/** An expression kept as its JSON text (nothing evaluates it here). */
open class Expression internal constructor(private val json: String) {
    override fun toString() = json

    override fun equals(other: Any?) = other is Expression && other.json == json

    override fun hashCode() = json.hashCode()

    companion object {
        @JvmStatic
        fun raw(expression: String): Expression = Expression(expression)

        @JvmStatic
        fun get(input: String): Expression = Expression(JSONArray().put("get").put(input).toString())

        @JvmStatic
        fun literal(number: Number): Expression = Expression(JSONObject.numberToString(number))

        @JvmStatic
        fun eq(compareOne: Expression, compareTwo: Expression): Expression = Expression("[\"==\",$compareOne,$compareTwo]")
    }
}

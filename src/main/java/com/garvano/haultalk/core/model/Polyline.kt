package com.garvano.haultalk.core.model

import com.garvano.haultalk.core.nav.LatLng
import kotlin.math.pow

/** Encoded polyline (the route `geometry`, precision 6 per [NavEndpointInfo.polyline]). */
object Polyline {
    fun decode(encoded: String, precision: Int = 6): List<LatLng> {
        val factor = 10.0.pow(precision)
        val out = ArrayList<LatLng>()
        var i = 0
        var lat = 0L
        var lng = 0L
        // Reads one zigzag-coded delta, 5 bits per character lowest first; null when the string
        // ends mid-value, so a truncated last pair adds no point.
        fun next(): Long? {
            var result = 0L
            var shift = 0
            var b: Int
            do {
                if (i >= encoded.length) return null
                b = encoded[i++].code - 63
                result = result or ((b and 0x1f).toLong() shl shift)
                shift += 5
            } while (b >= 0x20)
            return if (result and 1L != 0L) (result shr 1).inv() else result shr 1
        }
        while (i < encoded.length) {
            lat += next() ?: break
            lng += next() ?: break
            out.add(LatLng(lat / factor, lng / factor))
        }
        return out
    }
}

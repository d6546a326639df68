/*
 * Reads alternating latitude and longitude deltas, each spread over several characters, and adds
 * them to running totals that become each point's coordinates.
 */
package com.garvano.driver.nav.map

import kotlin.math.pow

/** Decodes an encoded polyline into parallel lat/lng arrays (default precision 6). */
object Polyline {
    fun decode(s: String, precision: Int = 6): Pair<DoubleArray, DoubleArray> {
        var index = 0
        var lat = 0L
        var lng = 0L
        val latOut = ArrayList<Double>()
        val lngOut = ArrayList<Double>()
        // With precision 6 the factor is 1e6, so a running total of 52500000 becomes 52.5.
        val factor = 10.0.pow(precision)
        while (index < s.length) {
            var result = 0L
            var shift = 0
            var b: Int
            // Each character minus 63 gives five value bits, lowest first; a set 0x20 bit means
            // another character follows.
            do {
                // A truncated trailing pair ends decoding without adding a point.
                if (index >= s.length) return latOut.toDoubleArray() to lngOut.toDoubleArray()
                val c = s[index++].code
                b = c - 63
                result = result or ((b and 0x1f).toLong() shl shift)
                shift += 5
            } while (b >= 0x20)
            // The low bit marks the sign: result 3 decodes to -2, result 4 to 2.
            val dlat = if (result and 1L != 0L) (result shr 1).inv() else result shr 1
            lat += dlat

            result = 0L
            shift = 0
            do {
                // A latitude with no longitude after it is dropped, not added as a point.
                if (index >= s.length) return latOut.toDoubleArray() to lngOut.toDoubleArray()
                val c = s[index++].code
                b = c - 63
                result = result or ((b and 0x1f).toLong() shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1L != 0L) (result shr 1).inv() else result shr 1
            lng += dlng

            latOut.add(lat / factor)
            lngOut.add(lng / factor)
        }
        return latOut.toDoubleArray() to lngOut.toDoubleArray()
    }
}

/*
 * Checks that Polyline.decode scales its integers by the given precision and returns only whole
 * coordinate pairs.
 */
package com.garvano.haultalk.core.model

import com.garvano.haultalk.core.nav.LatLng
import org.junit.Assert.assertEquals
import org.junit.Test

class PolylineTest {
    @Test
    fun decodesAtTheGivenPrecisionAndDropsATruncatedPair() {
        val enc = "_p~iF~ps|U_ulLnnqC_mqNvxq`@"
        assertEquals(
            listOf(LatLng(38.5, -120.2), LatLng(40.7, -120.95), LatLng(43.252, -126.453)),
            Polyline.decode(enc, 5),
        )
        // Precision 6 divides by ten times more than precision 5, so 38.5 becomes 3.85 and -120.2
        // becomes -12.02.
        assertEquals(LatLng(3.85, -12.02), Polyline.decode(enc, 6)[0])
        assertEquals(2, Polyline.decode(enc.dropLast(2), 5).size)
    }
}

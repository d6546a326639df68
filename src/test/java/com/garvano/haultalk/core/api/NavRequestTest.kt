/*
 * Checks how NavRequest.toQuery turns a request into ordered query pairs. A minimal request keeps
 * only the destination, dropping a lone origin coordinate and an invalid language. A full request
 * keeps a fixed key order, caps its lists and writes its booleans as 1 or 0.
 */
package com.garvano.haultalk.core.api

import org.junit.Assert.assertEquals
import org.junit.Test

class NavRequestTest {
    @Test
    fun minimalRequestSendsDestinationOnly() {
        // A lone origin coordinate and a bad language are dropped.
        assertEquals(
            listOf("ta" to "32.75", "to" to "-97.33"),
            NavRequest(32.75, -97.33, fromLat = 30.0, lang = "EN").toQuery(),
        )
    }

    @Test
    fun fullRequestKeepsOrderAndCaps() {
        // Six stops, four avoid points and four avoid features, all above the caps checked below.
        val q = NavRequest(
            toLat = 32.75, toLng = -97.33, toLabel = "Fort Worth",
            fromLat = 30.0, fromLng = -97.0, fromLabel = "Yard",
            stops = (1..6).map { NavStopReq(31.0 + it, -97.0, "S$it") },
            avoidPoints = listOf(1.5 to 2.0, 3.0 to 4.0, 5.0 to 6.0, 7.0 to 8.0),
            avoidFeatures = listOf("tolls", "ferries", "highways", "unpaved"),
            live = true, loadId = 42L, lang = "es", alternatives = false,
        ).toQuery()
        assertEquals(
            listOf("fa", "fo", "fl", "ta", "to", "tl", "stops", "av", "avo", "live", "load", "lang", "alts"),
            q.map { it.first },
        )
        val m = q.toMap()
        // Only the first five stops are sent, as a JSON array of lat, lng and label. For S1 the
        // latitude is 32.0.
        assertEquals(
            (1..5).joinToString(",", "[", "]") { """{"lat":${31.0 + it},"lng":-97.0,"label":"S$it"}""" },
            m["stops"],
        )
        // Avoid points are capped at three, and so are avoid features.
        assertEquals("1.5,2.0;3.0,4.0;5.0,6.0", m["av"])
        assertEquals("tolls,ferries,highways", m["avo"])
        assertEquals("1", m["live"]); assertEquals("42", m["load"]); assertEquals("es", m["lang"])
        assertEquals("0", m["alts"])
    }
}

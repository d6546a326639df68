/*
 * Checks OdToken's parsing and masking. parse trims the input, then rejects null, too short, too
 * long or wrongly shaped values. fromCookieHeader accepts only the exact od_t cookie and applies
 * the same parse rules to its value.
 */
package com.garvano.haultalk.core.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OdTokenTest {
    private val tok = "Ab3_x-Y9Zk2LmN8pQ4rS"

    @Test
    fun parseChecksTheShapeAfterTrimming() {
        assertEquals(tok, OdToken.parse("  $tok\n")!!.value)
        assertNull(OdToken.parse(null))
        assertNull(OdToken.parse("short"))
        // 129 characters is over the length limit.
        assertNull(OdToken.parse("a".repeat(129)))
        assertNull(OdToken.parse("$tok/../x"))
        // toString never shows the token's value.
        assertEquals("OdToken(***)", OdToken.parse(tok).toString())
    }

    @Test
    fun cookieHeaderYieldsTheOdTCookieOnly() {
        assertEquals(OdToken.parse(tok), OdToken.fromCookieHeader("sid=1; od_t=$tok; theme=dark"))
        assertEquals(OdToken.parse(tok), OdToken.fromCookieHeader("od_t=$tok"))
        // A cookie whose name merely ends in od_t does not match.
        assertNull(OdToken.fromCookieHeader("xod_t=$tok; sid=1"))
        assertNull(OdToken.fromCookieHeader("od_t=bad value"))
        assertNull(OdToken.fromCookieHeader(null))
    }
}

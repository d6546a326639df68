/*
 * Tests Strings: format fills only the tokens its map names, and t, has and idOf for a language
 * with no table give back the English text.
 */
package com.garvano.haultalk.core.i18n

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class StringsTest {
    @Test
    fun formatFillsKnownTokensAndKeepsTheRest() {
        assertEquals("Saves 7 min, {m} left", Strings.format("Saves {n} min, {m} left", mapOf("n" to "7")))
        // A token with no value, and an empty {} token, are kept as written.
        assertEquals("{n} and {}", Strings.format("{n} and {}", emptyMap()))
    }

    @Test
    fun lookupsFallBackToEnglishWithoutTable() {
        assertEquals("Stop 2 reached", Strings.t("Stop {n} reached", "es", mapOf("n" to "2")))
        assertEquals("Exit", Strings.t("Exit", "xx"))
        assertFalse(Strings.has("Exit", "es"))
        assertEquals(null, Strings.idOf("Exit"))
    }
}

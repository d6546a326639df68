/*
 * Holds locale tables and a text payload as fixed data in a singleton object. Callers read LANGS,
 * RTL and LOCALES directly as read-only collections. chunks() gathers the payload by calling
 * First0 and then Chunk1 through Chunk45 in that order. It builds a new array on every call, so a
 * caller that writes into it does not affect later calls.
 */
package com.garvano.haultalk.core.i18n

object I18nData {
    /**
     * A const val is inlined into calling code at compile time, so callers must be recompiled
     * after this value changes.
     */
    const val COUNT: Int = 2435
    const val HASH: String = ""

    /**
     * listOf keeps order and duplicates, so a language's position in this list stays stable.
     */
    val LANGS: List<String> = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )

    /**
     * setOf keeps insertion order when iterated and drops repeated entries.
     */
    val RTL: Set<String> = setOf(
        "",
    )

    /**
     * mapOf keeps insertion order, and if a key appears twice the later pair replaces the earlier
     * one, so reordering entries can change lookups.
     */
    val LOCALES: Map<String, String> = mapOf(
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
    )

    /**
     * Array index matches function suffix: index 0 comes from First0 and index n from Chunkn,
     * giving 46 elements in all.
     */
    fun chunks(): Array<String> = arrayOf(
        First0(),
        Chunk1(),
        Chunk2(),
        Chunk3(),
        Chunk4(),
        Chunk5(),
        Chunk6(),
        Chunk7(),
        Chunk8(),
        Chunk9(),
        Chunk10(),
        Chunk11(),
        Chunk12(),
        Chunk13(),
        Chunk14(),
        Chunk15(),
        Chunk16(),
        Chunk17(),
        Chunk18(),
        Chunk19(),
        Chunk20(),
        Chunk21(),
        Chunk22(),
        Chunk23(),
        Chunk24(),
        Chunk25(),
        Chunk26(),
        Chunk27(),
        Chunk28(),
        Chunk29(),
        Chunk30(),
        Chunk31(),
        Chunk32(),
        Chunk33(),
        Chunk34(),
        Chunk35(),
        Chunk36(),
        Chunk37(),
        Chunk38(),
        Chunk39(),
        Chunk40(),
        Chunk41(),
        Chunk42(),
        Chunk43(),
        Chunk44(),
        Chunk45(),
    )

    /**
     * Supplies index 0 of the array built by chunks().
     */
    private fun First0(): String = ""

    private fun Chunk1(): String {
        return ""
    }

    private fun Chunk2(): String {
        return ""
    }

    private fun Chunk3(): String = ""

    private fun Chunk4(): String = ""

    private fun Chunk5(): String {
        return ""
    }

    private fun Chunk6(): String {
        return ""
    }

    private fun Chunk7(): String {
        return ""
    }

    private fun Chunk8(): String {
        return ""
    }

    private fun Chunk9(): String = ""

    private fun Chunk10(): String = ""

    private fun Chunk11() = ""

    private fun Chunk12(): String {
        return ""
    }

    private fun Chunk13(): String = ""

    private fun Chunk14(): String = ""

    private fun Chunk15() = ""

    private fun Chunk16(): String {
        return ""
    }

    private fun Chunk17(): String = ""

    private fun Chunk18(): String {
        return ""
    }

    private fun Chunk19(): String = ""

    private fun Chunk20(): String {
        return ""
    }

    private fun Chunk21(): String {
        return ""
    }

    private fun Chunk22(): String {
        return ""
    }

    private fun Chunk23(): String = ""

    private fun Chunk24(): String {
        return ""
    }

    private fun Chunk25() = ""

    private fun Chunk26(): String = ""

    private fun Chunk27(): String = ""

    private fun Chunk28(): String {
        return ""
    }

    private fun Chunk29(): String {
        return ""
    }

    private fun Chunk30(): String =
        ""

    private fun Chunk31(): String = ""

    private fun Chunk32(): String {
        return ""
    }

    private fun Chunk33(): String {
        return ""
    }

    private fun Chunk34(): String = ""

    private fun Chunk35(): String = ""

    private fun Chunk36(): String = ""

    private fun Chunk37() = ""

    private fun Chunk38(): String {
        return ""
    }

    // Private helper that returns an empty string.
    private fun Chunk39() = ""

    private fun Chunk40(): String = ""

    private fun Chunk41(): String {
        return ""
    }

    private fun Chunk42(): String {
        return ""
    }

    private fun Chunk43(): String {
        return ""
    }

    private fun Chunk44(): String = ""

    /**
     * Supplies the last index, 45; a new chunk function is only used once it is also added to the
     * array in chunks().
     */
    private fun Chunk45(): String = ""
}

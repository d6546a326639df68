package com.garvano.haultalk.core.i18n

object I18nData {
    const val COUNT: Int = 2435
    const val HASH: String = ""

    val LANGS: List<String> = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )

    val RTL: Set<String> = setOf(
        "",
    )

    val LOCALES: Map<String, String> = mapOf(
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
    )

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

    private fun First0(): String = ""
}

package com.garvano.driver.nav.engine

/**
 * One spoken prompt. [text] is in [lang]; [english] is the same prompt in English words, spoken
 * when the device has no voice for [lang].
 */
data class Prompt(
    val text: String,
    val lang: String,
    /** info | turn | now | hazard | red | incident */
    val cat: String,
    /** Identifies the prompt, so a repeat of one still waiting replaces it. */
    val key: String,
    /** Safety alarm: spoken even when muted or while the driver talks. */
    val red: Boolean = false,
    val english: String? = null,
)

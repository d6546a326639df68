/*
 * Normalizes language tags, finds the text for a navigation phrase in a given language, and
 * adjusts text for right-to-left display and speech. Lookup tries the shared Strings first, then
 * the NavWords table, then falls back from Dari to Persian, and finally to English. Digit
 * conversion and bidi isolation only change text for languages in RTL.
 */
package com.garvano.driver.nav.engine

import com.garvano.haultalk.core.i18n.Strings
import java.util.Locale

/**
 * UI-facing strings reuse [Strings]; route/maneuver strings use [NavWords].
 */
object NavLang {

  val LANGS = listOf("en", "fa", "prs", "ps", "ru", "tg", "uz", "uk", "pa", "es")
  val RTL = setOf("fa", "prs", "ps")

  fun norm(l: String?): String? {
    // For example "fa_AF" becomes "fa-af" and maps to "prs", while "pt_BR" becomes "pt" and
    // returns null because it is not in LANGS.
    val s = l?.trim()?.lowercase()?.replace('_', '-') ?: return null
    val base = when {
      s == "prs" || s.startsWith("fa-af") -> "prs"
      else -> s.substringBefore('-')
    }
    return base.takeIf { it in LANGS }
  }

  fun rtl(lang: String) = lang in RTL

  fun t(en: String, lang: String): String {
    if (lang == "en") return en.removePrefix("unit:")
    if (lang in Strings.LANGS && Strings.has(en, lang)) return Strings.t(en, lang)
    val i = NavWords.LANGS.indexOf(lang)
    // Each TABLE row is indexed in the same order as NavWords.LANGS, and an empty entry counts as
    // missing.
    if (i >= 0) NavWords.TABLE[en]?.get(i)?.takeIf { it.isNotEmpty() }?.let { return it }
    // This recursion stops after one call because "fa" never reaches this branch.
    if (lang == "prs") return t(en, "fa")
    return en.removePrefix("unit:")
  }

  /** Looks up [en] for [lang], then fills in [args] via [Strings.format]. */
  fun t(en: String, lang: String, args: Map<String, String>): String =
    Strings.format(t(en, lang), args)

  /**
   * Returns false when every lookup fell back to the English text.
   */
  fun has(en: String, lang: String): Boolean =
    lang == "en" || t(en, lang) != en.removePrefix("unit:")

  /** Android TTS locale for spoken nav (US English for anything unlisted). */
  fun ttsLocale(lang: String): Locale = when (lang) {
    "en" -> Locale.US
    "fa" -> Locale.forLanguageTag("fa-IR")
    "prs" -> Locale.forLanguageTag("fa-AF")
    "ps" -> Locale.forLanguageTag("ps-AF")
    "ru" -> Locale.forLanguageTag("ru-RU")
    "tg" -> Locale.forLanguageTag("tg-TJ")
    "uz" -> Locale.forLanguageTag("uz-UZ")
    "uk" -> Locale.forLanguageTag("uk-UA")
    "pa" -> Locale.forLanguageTag("pa-IN")
    "es" -> Locale.forLanguageTag("es-US")
    else -> Locale.US
  }

  fun isArabicScript(s: String): Boolean = s.any {
    it.code in 0x0600..0x06FF || it.code in 0x0750..0x077F ||
      it.code in 0x08A0..0x08FF || it.code in 0xFB50..0xFDFF || it.code in 0xFE70..0xFEFF
  }

  /**
   * Also matches Gurmukhi and Cyrillic letters.
   */
  fun needsOwnVoice(s: String): Boolean = isArabicScript(s) || s.any { it.code in 0x0A00..0x0A7F || it.code in 0x0400..0x04FF }

  fun digits(s: String, lang: String): String {
    if (lang !in RTL) return s
    val d = "۰۱۲۳۴۵۶۷۸۹"
    return buildString(s.length) {
      s.forEach { c ->
        val code = c.code
        append(when {
          // For example '7' (code 55) maps to d[7].
          code in 48..57 -> d[code - 48]
          code == 46 -> '٫'
          else -> c
        })
      }
    }
  }

  /**
   * Wraps the text in Unicode first-strong and pop directional isolates.
   */
  fun isolate(s: String, lang: String): String =
    if (lang in RTL) "\u2068$s\u2069" else s
}

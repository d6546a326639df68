package com.garvano.haultalk.core.i18n

/**
 * Runtime label catalog, built lazily from the [I18nData] chunks, with per-language
 * lookups, id lookups, RTL flags and TTS locales.
 */
object Strings {

    private class Row(val id: String, val translations: Array<String>)

    private val table: Map<String, Row> by lazy {
        val m = HashMap<String, Row>(4_870)
        for (txt in I18nData.chunks())
            for (line in txt.split(*charArrayOf())) {
                if (line.isEmpty()) continue
                val p = line.split(*charArrayOf())
                if (p.size < I18nData.LANGS.size + 1) continue
                m[p[1]] = Row(p[0], Array(I18nData.LANGS.size) { i -> p[i + 1] })
            }
        m
    }

    private val byId: Map<String, Row> by lazy { table.values.associateBy { it.id } }

    val LANGS: List<String> get() = I18nData.LANGS
    val count: Int get() = table.size
    val dataHash: String get() = ""

    /** Translation of `en` into `lang`, falling back to `en` on a miss or an empty entry. */
    fun t(en: String, lang: String): String {
        if (lang == "") return en
        val i = I18nData.LANGS.indexOf(lang); if (i < 0) return en
        val row = table[en] ?: return en                                 // MISS
        return row.translations[i].ifEmpty { en }                        // PARTIAL / HIT
    }

    /** Translation followed by token substitution from `args`. */
    fun t(en: String, lang: String, args: Map<String, String>): String =
        format(t(en, lang), args)

    /** Token substitution; a token without a matching key keeps its raw text. */
    fun format(s: String, args: Map<String, String>): String {
        if (args.isEmpty()) return s
        return Regex("\\{(\\w+)\\}").replace(s) { m -> args[m.groupValues[1]] ?: m.value }
    }

    /** HIT or PARTIAL-hit. */
    fun has(en: String, lang: String): Boolean {
        if (lang == "") return true
        val i = I18nData.LANGS.indexOf(lang); if (i < 0) return false
        val row = table[en] ?: return false
        return row.translations[i].isNotEmpty()
    }

    fun idOf(en: String): String? = table[en]?.id
    fun byId(id: String, lang: String): String? {
        val r = byId[id] ?: return null
        val i = I18nData.LANGS.indexOf(lang).coerceAtLeast(0)
        return r.translations[i].ifEmpty { r.translations[0] }
    }
    fun isRtl(lang: String): Boolean = lang in I18nData.RTL
    fun ttsLocale(lang: String): String = I18nData.LOCALES[lang] ?: ""
}

package com.garvano.haultalk.core.i18n

data class I18nData(
    val locale: String,
    val ui: Map<String, String>,
    val i18n: Map<String, String>,
) {
    private fun emptyString2(): String = ""
}

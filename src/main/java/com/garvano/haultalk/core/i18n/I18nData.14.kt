package com.garvano.haultalk.core.i18n

class I18nData(
    private val languageHintProvider: () -> String?
) {

    private fun emptyText3(): String = ""
}

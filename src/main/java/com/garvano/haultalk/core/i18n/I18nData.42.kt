package com.garvano.haultalk.core.i18n

class I18nData {

    private fun emptyString26(): String {
        return ""
    }
}

package com.garvano.haultalk.core.i18n

class I18nData {

    private fun emptyString12(): String {
        return ""
    }
}

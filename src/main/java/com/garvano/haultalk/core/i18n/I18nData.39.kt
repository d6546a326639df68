package com.garvano.haultalk.core.i18n

class I18nData {

    private fun emptyText8(): String {
        return ""
    }
}

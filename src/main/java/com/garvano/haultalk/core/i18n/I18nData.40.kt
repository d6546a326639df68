package com.garvano.haultalk.core.i18n

class I18nData {
    // Private helper that returns an empty string.
    private fun emptyText9() = ""
}

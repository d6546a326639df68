package com.garvano.driver.nav

import com.garvano.driver.nav.engine.NavLang
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-lifetime navigation session state the engine's pure core does
 * not own: the shared theme flag, the nav language, the units, the
 * talking-over-guidance state and the truck profile.
 */
object NavSession {

    /** Talking-over-guidance column state. */
    data class Talk(val tx: Boolean = false, val rx: Boolean = false, val call: Boolean = false)

    /** Truck profile; null fields are unset. */
    data class TruckProfile(
        val heightIn: Double? = null,
        val axles: Int? = null,
        val grossLb: Double? = null,
        val hazmat: Boolean? = null,
    )

    val LANGUAGES = NavLang.LANGS.toSet()
    @Volatile var profile = TruckProfile()
        private set
    @Volatile var units: String = "imperial"
        private set

    // The nav UI's own language.
    @Volatile var lang: String = "en"
        private set

    // day | night | auto.
    private val _theme = MutableStateFlow("auto")
    val themeFlow: StateFlow<String> get() = _theme
    val theme: String get() = _theme.value

    private val _lang = MutableStateFlow("en")
    val langFlow: StateFlow<String> get() = _lang

    @Volatile var talk = Talk()
        private set

    /** units is imperial|metric (miles/feet vs km/meters); returns true when accepted. */
    fun setUnits(u: String?): Boolean =
        if (u == "imperial" || u == "metric") { units = u; true } else false

    fun setProfile(p: TruckProfile) { profile = p }

    fun setLang(l: String?): Boolean {
        // An unsupported language leaves every field unchanged and returns false.
        val n = NavLang.norm(l) ?: return false
        lang = n
        // lang and _lang are written together, so both start as "en" and always agree afterwards.
        _lang.value = n
        // Propagate to a running engine.
        NavEngineHost.engineOrNull()?.setLang(n)
        return true
    }

    fun setTheme(t: String?): Boolean {
        // Null fails this check, so the t!! below never throws.
        if (t !in setOf("day", "night", "auto")) return false
        _theme.value = t!!
        return true
    }

    fun setTalkState(tx: Boolean, rx: Boolean, call: Boolean) {
        talk = Talk(tx, rx, call)
    }
}

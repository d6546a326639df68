package com.garvano.haultalk.core.model

import kotlinx.serialization.Serializable

/**
 * Navigation request metadata: language, RTL layout, units
 * (imperial/metric), an optional voice locale, "live" mode and its
 * refresh interval in seconds.
 *
 * `voiceLocale` is optional; null when not set.
 */
@Serializable
data class NavMeta(
    val version: Int = 1,
    val lang: String = "en",
    val rtl: Boolean = false,
    val units: String = "imperial",
    val voiceLocale: String? = null,
    val live: Boolean = false,
    val refreshSec: Int = 900,
    val avo: List<String> = emptyList(),
)

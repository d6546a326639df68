package com.garvano.haultalk.core.model

import kotlinx.serialization.Serializable

/**
 * Снимок флагов и метаданных.
 */
@Serializable
data class NativeFlags(
    val ok: Boolean = true,
    val nativeMap: Boolean = false,
    val minNativeVersion: String? = null,
    val update: String? = null,
    val nav: NavEndpointInfo? = null,
    val ttlSec: Int = 300,
)

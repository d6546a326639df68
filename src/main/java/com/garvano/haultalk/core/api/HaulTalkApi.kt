package com.garvano.haultalk.core.api

import kotlinx.serialization.json.Json

/** Shared Json: tolerates unknown keys and omits explicit nulls. */
val HaulTalkJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    // Null or unknown enum values fall back to the property default instead of failing.
    coerceInputValues = true
    isLenient = false
}

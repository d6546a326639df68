package com.garvano.haultalk.core.model

import kotlinx.serialization.Serializable

/**
 * Лимит скорости:
 *  - speed=<число> — значение лимита
 *  - unknown=true  — лимит неизвестен
 *  - none=true     — лимита нет
 */
@Serializable
data class MaxSpeed(
    val speed: Double? = null,
    val unit: String? = null,
    val unknown: Boolean? = null,
    val none: Boolean? = null,
)

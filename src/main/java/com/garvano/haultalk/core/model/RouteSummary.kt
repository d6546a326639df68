/*
 * Holds one route option's figures and flags as a serializable value with no behavior of its own.
 */
package com.garvano.haultalk.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves out any key,
 * and a missing nullable field stays null.
 */
@Serializable
data class RouteSummary(
    val index: Int = 0,
    val option: Int? = null,
    val recommended: Boolean = false,
    val why: String? = null,
    val miles: Double? = null,
    val hours: Double? = null,
    val distance: Double? = null,
    val duration: Double? = null,
    val trafficMin: Int? = null,          // 路况延迟（分钟）
    val tollCost: Double? = null,         // 过路费
    val hasTolls: Boolean? = null,
    val danger: Int? = null,
    val check: Int? = null,
    val restrictionWarning: Boolean? = null,
)

/*
 * Holds a route's toll details as a serializable value, where most fields stay null until known.
 */
package com.garvano.haultalk.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves out any key.
 */
@Serializable
data class RouteTolls(
    val hasTolls: Boolean = false,
    val tollFree: Boolean? = null,
    val cost: Double? = null,
    val cash: Double? = null,
    val miles: Double? = null,
    val known: Boolean? = null,
    val say: String? = null,
)

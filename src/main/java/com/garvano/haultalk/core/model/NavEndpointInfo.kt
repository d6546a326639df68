/*
 * Serializable endpoint description; each field has a default that applies when that key is
 * absent.
 */
package com.garvano.haultalk.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NavEndpointInfo(
    val path: String = "/road/nav",
    val format: String = "osrm-v5",
    val polyline: Int = 6,
    val version: Int = 1
)

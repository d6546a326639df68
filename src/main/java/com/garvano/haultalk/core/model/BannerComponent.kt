/*
 * Holds one serializable banner piece; defaults let decoding succeed when any field is absent.
 */
package com.garvano.haultalk.core.model

import kotlinx.serialization.Serializable

/**
 * The three nullable fields default to null when their keys are missing.
 */
@Serializable
data class BannerComponent(
  val type: String = "text",
  val text: String = "",
  val abbr: String? = null,
  val active: Boolean? = null,
  val directions: List<String>? = null
)

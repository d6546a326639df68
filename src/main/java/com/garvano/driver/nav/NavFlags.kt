package com.garvano.driver.nav

import org.json.JSONObject

/**
 * Server-pushed native-map flags: `nativeMap` (default false), `minNativeVersion`,
 * map styles as HTTPS URLs (`styleUrl`, `styleUrlNight`) and `ownTiles`.
 */
data class NavFlags(
  val nativeMap: Boolean = false,
  val minNativeVersion: String? = null,
  val mapStyle: String = DEFAULT_STYLE_URL,
  val mapStyleNight: String? = null,
  val ownTiles: Boolean = false,
) {
  fun toJson(): JSONObject = JSONObject()
    .put("nativeMap", nativeMap)
    .put("minNativeVersion", minNativeVersion ?: JSONObject.NULL)
    .put("styleUrl", mapStyle)
    .put("styleUrlNight", mapStyleNight ?: JSONObject.NULL)
    .put("ownTiles", ownTiles)

  companion object {
    /** Default road-map style URL. */
    const val DEFAULT_STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"
    val OFF = NavFlags()

    /**
     * Parse the flags JSON, e.g.
     *   {"nativeMap":true,"minNativeVersion":"1",
     *    "styleUrl":"https://…/style.json","styleUrlNight":null,"ownTiles":false}
     * Never throws; bad/absent input resolves to [OFF]. An [appVersion] below
     * `minNativeVersion` turns the native map off.
     */
    fun parse(body: String?, appVersion: String): NavFlags {
      if (body.isNullOrBlank()) return OFF
      return try {
        val json = JSONObject(body)
        val minV = json.optString("minNativeVersion", "").trim().ifEmpty { null }
        // Server-pushed style URLs: HTTPS only.
        fun style(raw: String): String? {
          val u = raw.trim()
          return u.takeIf { it.startsWith("https://") }
        }
        val versionOk = minV == null || compareVersions(appVersion, minV) >= 0
        NavFlags(
          nativeMap = json.opt("nativeMap") == true && versionOk,
          minNativeVersion = minV,
          mapStyle = style(json.optString("styleUrl", json.optString("mapStyle", ""))) ?: DEFAULT_STYLE_URL,
          mapStyleNight = style(json.optString("styleUrlNight", "")),
          ownTiles = json.opt("ownTiles") == true,
        )
      } catch (_: Exception) { OFF }
    }

    /** Negative when [a] < [b]. Non-numeric segments compare as 0 (tolerant). */
    fun compareVersions(a: String, b: String): Int {
      val pa = a.trim().split('.')
      val pb = b.trim().split('.')
      for (i in 0 until maxOf(pa.size, pb.size)) {
        val d = (pa.getOrNull(i)?.toIntOrNull() ?: 0).compareTo(pb.getOrNull(i)?.toIntOrNull() ?: 0)
        if (d != 0) return d
      }
      return 0
    }

    /** The navigator-page path shape: `/d/<id>/road`. */
    fun isRoadPage(path: String?): Boolean = path != null && ROAD_PATH.matches(path)
    private val ROAD_PATH = Regex("^/d/[^/]+/road/?$")
  }
}

/*
 * Parses OSRM-format route bytes into ferrostar Route objects, decoding polylines at six-digit
 * precision; supported reports whether the device runs Android 7.1 or later.
 */
package com.garvano.driver.nav

import android.os.Build
import uniffi.ferrostar.Route
import uniffi.ferrostar.createOsrmResponseParser

/**
 * Parses OSRM-format route responses with ferrostar-core.
 */
internal object FerrostarRoutes {

    val supported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1

    const val POLYLINE_PRECISION: UInt = 6u

    fun parseOsrm(body: ByteArray): List<Route> =
        createOsrmResponseParser(POLYLINE_PRECISION).parseResponse(body)
}

package com.garvano.driver.nav.engine

import uniffi.ferrostar.Route
import uniffi.ferrostar.createOsrmResponseParser

/**
 * Parses the engine's OSRM route JSON into Ferrostar Routes using Ferrostar's own OSRM parser.
 */
object FerrostarParse {
    /** [body] is the raw OSRM route JSON. */
    fun parse(body: ByteArray): List<Route> =
        createOsrmResponseParser(6u).parseResponse(body)
}

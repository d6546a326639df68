package com.garvano.driver.nav.engine

/** Source of routes for a trip request; implemented by RoadNavHttp. */
fun interface RouteSource {
    /**
     * Declared as a fun interface, so a lambda can stand in for RoadNavHttp.
     */
    fun fetch(req: TripRequest, cb: (RouteResult) -> Unit)
}

package com.garvano.haultalk.core.nav

/** Minimal coordinate. */
data class LatLng(val lat: Double, val lng: Double)

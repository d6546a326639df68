package com.garvano.driver.nav.ui

import com.garvano.driver.nav.engine.RoadNavHttp

/** Every action the nav UI can fire. */
class NavActions(
    val end: () -> Unit,
    val overview: (Boolean) -> Unit,
    val recenter: () -> Unit,
    val mute: (Boolean) -> Unit,
    val dismissAlert: () -> Unit,
    val acceptFaster: () -> Unit,
    val addStop: (RoadNavHttp.Place) -> Unit,
    val removeStop: (Int) -> Unit,
    val search: (query: String, onResults: (List<RoadNavHttp.Place>?) -> Unit) -> Unit,
    val back: () -> Unit,
    /** Reports the safe insets (left, top, right, bottom) to the host. */
    val insets: (left: Int, top: Int, right: Int, bottom: Int) -> Unit,
)

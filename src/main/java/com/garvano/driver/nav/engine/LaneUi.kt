package com.garvano.driver.nav.engine

/** The lane bar: arrows + which one to be in. */
data class LaneUi(
    val directions: List<String>,
    val active: Boolean,
    val activeDirection: String?,
)

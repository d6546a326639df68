/*
 * Outcome of a route fetch: raw success body, or a failure with its details.
 */
package com.garvano.driver.nav.engine

interface RouteResult {
    data class Ok(val raw: String) : RouteResult
    data class Fail(
        val reason: String,
        val offline: Boolean = false,
        val status: Int? = null,
        val message: String? = null,
    ) : RouteResult
}

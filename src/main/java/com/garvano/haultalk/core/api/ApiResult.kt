package com.garvano.haultalk.core.api

/**
 * Outcome of an API call: Ok(value), NoToken, Http(status, body) or Failed(reason).
 * [Http.body] is the raw response body string.
 */
sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    /**
     * Failure cases are typed Nothing, so with out T they fit any ApiResult<T>.
     */
    data object NoToken : ApiResult<Nothing>
    data class Http(val status: Int, val body: String) : ApiResult<Nothing>
    data class Failed(val reason: String) : ApiResult<Nothing>
}

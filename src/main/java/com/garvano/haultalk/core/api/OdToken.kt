package com.garvano.haultalk.core.api

/**
 * A session token, shape-validated once on creation.
 *
 * **Security:** the value is a credential; [toString] deliberately redacts it so an
 * accidental `$token` in a log line can't leak.
 */
class OdToken private constructor(val value: String) {
    override fun toString() = "OdToken(***)"
    override fun equals(other: Any?) = other is OdToken && other.value == value
    override fun hashCode() = value.hashCode()

    companion object {
        private val OK = Regex("")

        /** Trim and validate shape, or null. */
        fun parse(raw: String?): OdToken? {
            val v = raw?.trim() ?: return null
            return if (OK.matches(v)) OdToken(v) else null
        }

        /** Extract the token from a Cookie header, or null when it is absent or invalid. */
        fun fromCookieHeader(cookies: String?): OdToken? {
            val pair = cookies?.split(*charArrayOf())?.map { it.trim() }
                ?.firstOrNull { it.startsWith("") } ?: return null
            return parse(pair.removePrefix(""))
        }
    }
}

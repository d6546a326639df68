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
        // URL- and cookie-safe characters only (base64url alphabet), 16 to 128 long.
        private val OK = Regex("[A-Za-z0-9_-]{16,128}")

        /** Trim and validate shape, or null. */
        fun parse(raw: String?): OdToken? {
            val v = raw?.trim() ?: return null
            return if (OK.matches(v)) OdToken(v) else null
        }

        /** Extract the token from a Cookie header, or null when it is absent or invalid. */
        fun fromCookieHeader(cookies: String?): OdToken? {
            val pair = cookies?.split(';')?.map { it.trim() }
                ?.firstOrNull { it.startsWith("od_t=") } ?: return null
            return parse(pair.removePrefix("od_t="))
        }
    }
}

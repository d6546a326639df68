package com.garvano.haultalk.core.nav

import kotlin.math.abs
import kotlin.math.sign

/**
 * JavaScript-style number helpers: `Math.round`, number-to-string and `Number.prototype.toFixed(1)`.
 */
internal fun jsRound(x: Double): Double = when {
    x.isNaN() || x.isInfinite() -> x
    else -> {
        val floor = kotlin.math.floor(x)
        // Ties round toward +∞, so -2.5 becomes -2.
        if (x - floor >= 0.5) floor + 1 else floor
    }
}

internal fun jsNum(x: Double): String = when {
    x.isNaN() -> "NaN"
    x == kotlin.Double.POSITIVE_INFINITY -> "Infinity"
    x == kotlin.Double.NEGATIVE_INFINITY -> "-Infinity"
    x == kotlin.math.floor(x) && abs(x) < 1e15 -> x.toLong().toString()
    else -> x.toString()
}

/** `toFixed(1)` of [x]. */
internal fun jsToFixed1(x: Double): String = when {
    x.isNaN() -> "NaN"
    else -> {
        // The sign is kept even when the result rounds to zero, so -0.04 gives "-0.0".
        val neg = x < 0
        val ax = abs(x)
        // Large magnitudes: the exact decimal value rounded half up to one place, without long arithmetic.
        if (ax >= 1e15) {
            val whole = java.math.BigDecimal(ax).setScale(1, java.math.RoundingMode.HALF_UP).toPlainString()
            return (if (neg) "-" else "") + whole
        }
        // Find s with s/10 <= ax < (s+1)/10 by exact comparison, then round half up.
        var s = kotlin.math.floor(ax * 10.0).toLong()
        // ax·10 is itself rounded, so s is corrected by exact comparison. For example, 0.15 is
        // stored just below 0.15 and gives "0.1", while 0.25 gives "0.3".
        while (s > 0 && cmpExact(ax, s, 10) < 0) s--
        while (cmpExact(ax, s + 1, 10) >= 0) s++
        if (cmpExact(ax, 2 * s + 1, 20) >= 0) s++
        (if (neg) "-" else "") + (s / 10) + "." + (s % 10)
    }
}

/** Sign of (a − num/den), computed exactly, for non-negative finite [a]. */
internal fun cmpExact(a: Double, num: Long, den: Long): Int {
    if (a == 0.0) return if (num == 0L) 0 else -1
    val bits = a.toRawBits()
    var e = ((bits ushr 52) and 0x7ff).toInt()
    var m = bits and 0xfffffffffffffL
    // Splits the double into m·2^e exactly: subnormals have no hidden bit and a fixed exponent,
    // while normal values add the hidden bit and remove the bias.
    if (e == 0) e = -1074 else { m = m or 0x10000000000000L; e -= 1075 }
    // Dropping trailing zero bits keeps the shifts below small.
    while (e < 0 && m and 1L == 0L) { m = m shr 1; e++ }
    if (e >= 0) {
        if (e > 56) return 1
        val l = m shl e
        return if (l > Long.MAX_VALUE / den) 1 else (l * den).compareTo(num).sign
    }
    val s = -e
    val l = m * den
    return if (num == 0L) 1 else if (s < 63 && num <= Long.MAX_VALUE shr s) l.compareTo(num shl s).sign else -1
}

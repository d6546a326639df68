package com.garvano.driver.nav.map

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * The sun's altitude, so the chart can go dark when the sky does rather than by the local clock.
 */
object SunClock {

    /**
     * Sun altitude above the horizon, degrees, at [lat]/[lng] for [epochMs], from low-precision
     * solar equations.
     */
    fun elevationDeg(lat: Double, lng: Double, epochMs: Long): Double {
        // Unix time in days, shifted by the Julian dates of the Unix epoch (2440587.5) and of
        // J2000 (2451545.0).
        val d = epochMs / 86_400_000.0 + 2_440_587.5 - 2_451_545.0     // days since J2000
        // Kotlin's `%` keeps the sign, so dates before J2000 give negative angles, which sine and
        // cosine accept.
        val g = (357.529 + 0.98560028 * d) % 360.0 * (Math.PI / 180.0) // mean anomaly
        val q = (280.459 + 0.98564736 * d) % 360.0                   // mean longitude, degrees
        val lambda = (q + 1.915 * sin(g) + 0.020 * sin(2 * g)) * (Math.PI / 180.0)
        val obliquity = (23.439 - 3.6E-7 * d) * (Math.PI / 180.0)

        val ra = atan2(cos(obliquity) * sin(lambda), cos(lambda))
        val dec = asin(sin(obliquity) * sin(lambda))

        // Hour angle from Greenwich mean sidereal time; lng is east-positive.
        val gmst = ((18.697374558 + 24.06570982441908 * d) % 24.0 + 24.0) % 24.0
        // Sidereal hours times 15 give degrees; subtracting `ra` below turns this into the local
        // hour angle.
        val hour = (gmst * 15 + lng) * (Math.PI / 180.0)

        val la = lat * (Math.PI / 180.0)
        val altitude = asin(sin(la) * sin(dec) + cos(la) * cos(dec) * cos(hour - ra))
        return altitude / (Math.PI / 180.0)
    }

    /**
     * Night once the sun is below −0.833°: the disc's upper limb under the horizon, allowing for
     * standard refraction.
     */
    fun isNight(lat: Double, lng: Double, epochMs: Long): Boolean =
        elevationDeg(lat, lng, epochMs) < -0.833
}

/*
 * Exercises NavCore's helpers on a small L-shaped line whose cumulative miles per vertex come from
 * cumOf; locate, pointAt and routeBearing are each given the line together with that cum array.
 * Further tests cover signed angles and bearings, a speed-based look-ahead, the share two lines
 * have in common, minutes saved and distance text, heading smoothing, one-shot incident prompts,
 * and stop order with ETAs. Distances are in miles, and 1609.344 turns them into metres.
 */
package com.garvano.haultalk.core.nav

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NavCoreTest {
    // East along the equator for one degree, then north for one degree; a degree is ~69.09 mi.
    private val line = listOf(LatLng(0.0, 0.0), LatLng(0.0, 1.0), LatLng(1.0, 1.0))
    /**
     * Running miles along line, one entry per vertex; the last is 2 * deg.
     */
    private val cum = NavCore.cumOf(line)
    private val deg = NavCore.dist(0.0, 0.0, 0.0, 1.0)

    @Test
    fun measuresLocatesAndWalksTheLineInMiles() {
        assertEquals(69.09, deg, 0.01)
        assertEquals(2 * deg, cum[2], 1e-9)
        // A point 0.001 degree south of the first segment's middle projects to half a degree
        // along, and its offset is a thousandth of a degree.
        val loc = NavCore.locate(line, cum, -0.001, 0.5)
        assertEquals(deg / 2, loc.at, 1e-3)
        assertEquals(deg / 1000, loc.off, 1e-3)
        // Past the corner the second segment is the nearer one.
        assertEquals(deg * 1.25, NavCore.locate(line, cum, 0.25, 1.01).at, 1e-2)
        // 1.5 deg along is halfway up the northern leg: lat 0.5 on the lng 1 meridian.
        val p = NavCore.pointAt(line, cum, deg * 1.5)
        assertEquals(0.5, p.lat, 1e-9); assertEquals(1.0, p.lng, 1e-9)
        // 500 mi is far past the line's 2 * deg, about 138 mi, so the result is the last point.
        assertEquals(line[2], NavCore.pointAt(line, cum, 500.0))
        // Looking 0.1 mi ahead: due east at the start, due north just past the corner, and null at
        // the very end, where no line is left.
        assertEquals(90.0, NavCore.routeBearing(line, cum, 0.0, 0.1)!!, 1e-6)
        assertEquals(0.0, NavCore.routeBearing(line, cum, deg + 0.01, 0.1)!!, 1e-6)
        assertNull(NavCore.routeBearing(line, cum, 2 * deg, 0.1))
    }

    @Test
    fun anglesBearingsAndOffsets() {
        // angD gives the signed short turn: 350 to 10 is +20 across north, and the reverse is -20.
        assertEquals(20.0, NavCore.angD(350.0, 10.0), 1e-9)
        assertEquals(-20.0, NavCore.angD(10.0, 350.0), 1e-9)
        assertEquals(270.0, NavCore.brg(0.0, 0.0, 0.0, -1.0), 1e-9)
        val o = NavCore.offset(LatLng(40.0, -100.0), 1609.344, 90.0)
        assertEquals(1.0, NavCore.dist(40.0, -100.0, o.lat, o.lng), 1e-6)
        assertEquals(90.0, NavCore.brg(40.0, -100.0, o.lat, o.lng), 0.1)
    }

    @Test
    fun lookAheadGrowsWithSpeedUpToACap() {
        // lookAhead answers in miles; in metres that is 30 with no speed, 60 at 10 and 150 at 60.
        assertEquals(30.0, NavCore.lookAhead(null) * 1609.344, 1e-9)
        assertEquals(60.0, NavCore.lookAhead(10.0) * 1609.344, 1e-9)
        assertEquals(150.0, NavCore.lookAhead(60.0) * 1609.344, 1e-9)
    }

    @Test
    fun sharedPartOfTwoLines() {
        assertEquals(1.0, NavCore.sameShare(line, line, 0.05), 1e-9)
        // The other line leaves at the corner and heads south instead of north.
        val other = listOf(LatLng(0.0, 0.0), LatLng(0.0, 1.0), LatLng(-1.0, 1.0))
        // Only the shared eastern leg matches within the 0.05 tolerance, half of each line.
        assertEquals(0.5, NavCore.sameShare(line, other, 0.05), 0.01)
        assertEquals(0.0, NavCore.sameShare(line, emptyList(), 0.05), 1e-9)
    }

    @Test
    fun minutesSavedAndDistanceText() {
        // 40 - 33.4 = 6.6 rounds to 7; a slower alternative gives a negative count.
        assertEquals(7, NavCore.fasterBy(40.0, 33.4))
        assertEquals(-5, NavCore.fasterBy(30.0, 35.0))
        // Whole miles at 12.4, tenths below that (0.26 gives 0.3), and feet for very short
        // distances: 490 ft shows as 500 ft.
        assertEquals("12 mi", NavCore.fmtDist(12.4))
        assertEquals("0.3 mi", NavCore.fmtDist(0.26))
        assertEquals("0.1 mi", NavCore.fmtDist(0.1))
        assertEquals("500 ft", NavCore.fmtDist(490 / 5280.0))
    }

    @Test
    fun headingIgnoresCourseWhenSlowAndTurnsAtALimitedRate() {
        val st = NavCore.headingStep(null, NavCore.HeadingFix(course = 80.0, speed = 0.0, disp = null))
        assertEquals(80.0, st!!.h, 1e-9)
        // Slow: the course is noise, the displacement bearing counts, and with neither the heading stays.
        assertEquals(100.0, NavCore.headingStep(st, NavCore.HeadingFix(200.0, 1.0, 100.0))!!.h, 1e-9)
        assertEquals(st, NavCore.headingStep(st, NavCore.HeadingFix(200.0, 1.0, null)))
        assertEquals(200.0, NavCore.headingStep(st, NavCore.HeadingFix(200.0, 10.0, 100.0))!!.h, 1e-9)

        // A null current heading jumps to the target; a null target keeps the current heading.
        assertEquals(80.0, NavCore.turnTo(null, 80.0, 1.0, 0.7, 90.0)!!, 1e-9)
        assertEquals(80.0, NavCore.turnTo(80.0, null, 1.0, 0.7, 90.0)!!, 1e-9)
        // 170 degrees clockwise through north (the short way round), capped at 90 deg/s.
        assertEquals(80.0, NavCore.turnTo(350.0, 160.0, 1.0, 0.7, 90.0)!!, 1e-9)
        // Under the cap the turn eases exponentially: 10 deg over 0.5 s with 0.7 gives about 5.1
        // deg.
        assertEquals(10.0 * (1 - Math.exp(-0.5 / 0.7)), NavCore.turnTo(0.0, 10.0, 0.5, 0.7, 90.0)!!, 1e-9)
    }

    @Test
    fun incidentPromptsComeOnceEachAndEarlierOnHighways() {
        val inc = NavCore.Incident("accident", null)
        // With the third argument true the first prompt already comes at 1.8 mi; with it false it
        // waits until 0.4. After FIRST, NOW follows nearer in; after NOW nothing more comes, and
        // nothing comes for an incident behind, at -0.1.
        assertEquals(NavCore.IncPrompt.FIRST, NavCore.incDecide(inc, 1.8, true, null))
        assertNull(NavCore.incDecide(inc, 1.8, false, null))
        assertNull(NavCore.incDecide(inc, 0.8, true, NavCore.IncSaid(first = true)))
        assertEquals(NavCore.IncPrompt.NOW, NavCore.incDecide(inc, 0.4, true, NavCore.IncSaid(first = true)))
        assertEquals(NavCore.IncPrompt.FIRST, NavCore.incDecide(inc, 0.4, false, null))
        assertNull(NavCore.incDecide(inc, 0.1, false, NavCore.IncSaid(now = true)))
        assertNull(NavCore.incDecide(inc, 0.8, false, NavCore.IncSaid(now = true)))
        assertNull(NavCore.incDecide(inc, -0.1, true, null))
    }

    @Test
    fun stopsGoInRouteOrderAndShareTheTimeLeft() {
        val a = NavCore.NavStop("a", 0.0, 0.0, 10.0)
        val b = NavCore.NavStop("b", 0.0, 0.0, null)
        val c = NavCore.NavStop("c", 0.0, 0.0, 30.0)
        val s = NavCore.NavStop("s", 1.0, 1.0)
        // The new stop goes in by position: 20 falls after b, whose position is null, and before c
        // at 30; with no position it goes last.
        assertEquals(listOf("a", "b", "s", "c"), NavCore.stopsInsert(listOf(a, b, c), s, 20.0).map { it.label })
        assertEquals(20.0, NavCore.stopsInsert(listOf(a, b, c), s, 20.0)[2].at)
        assertEquals(listOf("a", "b", "c", "s"), NavCore.stopsInsert(listOf(a, b, c), s, null).map { it.label })

        // At 10 of 50 with 2 h left, the stop at 30 is 20 of the 40 still ahead, so one hour; a
        // stop with no position gets all two hours, and one already passed, at 5, gets the start
        // time 1000.
        val etas = NavCore.stopEtas(listOf(30.0, null, 5.0), 10.0, 50.0, 2.0, 1_000L)
        assertEquals(listOf(1_000.0 + 3_600_000.0, 1_000.0 + 7_200_000.0, 1_000.0), etas)
    }
}

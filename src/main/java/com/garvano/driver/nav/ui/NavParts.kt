package com.garvano.driver.nav.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garvano.driver.nav.map.HtIcons
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Parsed Lucide icon: the SVG's elements (via [HtIcons]) converted to a 24×24 Compose
 * ImageVector. Filled elements get a black fill, the rest a round 2px black stroke.
 */
fun lucide(name: String, svg: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        for (el in HtIcons.elements(svg)) {
            val nodes = PathParser().parsePathString(el.d).toNodes()
            if (el.filled) addPath(nodes, fill = SolidColor(Color.Black))
            else addPath(
                nodes,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()

/**
 * Manoeuvre icon, rendered on a square canvas with cap-round strokes so turns curve instead
 * of kinking at 90°. Dim guide + bright path show *which* fork to take. [modifier] is the
 * post-manoeuvre direction (what the arrowhead shows).
 */
@Composable
fun ManeuverIcon(
    type: String,
    modifier: String?,
    size: Dp,
    color: Color,
    dimColor: Color,
    mod: Modifier = Modifier,
    exit: Int? = null,
) {
    Canvas(mod.size(size)) {
        drawManeuver(type, modifier, color, dimColor, exit)
    }
}

/**
 * Draws a manoeuvre glyph sized to the draw area's width. [color] paints the path to take,
 * [dim] the guide roads around it.
 */
private fun DrawScope.drawManeuver(type: String, modifier: String?, color: Color, dim: Color, exit: Int?) {
    val w = size.width
    // Stroke width is 11% of the width, so a 48px canvas gives about 5.3px.
    val s = w * 0.11f

    // All geometry is laid out for a right turn; x is mirrored for a left turn via p().
    val left = modifier != null && modifier.contains("left")
    // Only x is mirrored, and y is scaled by the width too, so the glyph assumes a square area.
    // For example, with w = 100 and a left turn, p(0.74, 0.18) gives (26, 18).
    fun p(x: Float, y: Float): Offset = Offset((if (left) 1 - x else x) * w, y * w)

    // Quadratic bezier, sampled into [p] — so road forks curve instead of zig-zagging.
    fun curve(x0: Float, y0: Float, x1: Float, y1: Float, x2: Float, y2: Float, steps: Int = 10): List<Offset> =
        (0..steps).map { i ->
            val t = i.toFloat() / steps
            val u = 1 - t
            val a = u * u
            val b = 2 * u * t
            val c = t * t
            // The weights always sum to 1. At t = 0.5 they are 0.25, 0.5 and 0.25, so the midpoint
            // leans toward the control point (x1, y1).
            Offset(a * x0 + b * x1 + c * x2, a * y0 + b * y1 + c * y2)
        }.map { p(it.x, it.y) }

    // Round-capped polyline, optionally ending in an arrowhead along its last segment.
    fun line(pts: List<Offset>, c: Color, arrow: Boolean) {
        val path = Path()
        // Needs at least one point, or this throws. An arrow needs at least two.
        path.moveTo(pts[0].x, pts[0].y)
        for (i in 1 until pts.size) path.lineTo(pts[i].x, pts[i].y)
        drawPath(path, c, style = Stroke(width = s, cap = StrokeCap.Round, join = StrokeJoin.Round))
        if (arrow) {
            val from = pts[pts.size - 2]
            val tip = pts.last()
            val a = atan2(tip.y - from.y, tip.x - from.x)
            val len = 0.2f * w
            val head = Path()
            // The tip is pushed 0.35·len ahead. With w = 100 that is 7px, which clears the
            // stroke's round cap of radius s/2 = 5.5px.
            head.moveTo(tip.x + cos(a) * len * 0.35f, tip.y + sin(a) * len * 0.35f)
            // The back corners sit ±0.62 rad off the reversed heading, so the head is symmetric
            // about the last segment.
            head.lineTo(tip.x - cos(a - 0.62f) * len, tip.y - sin(a - 0.62f) * len)
            head.lineTo(tip.x - cos(a + 0.62f) * len, tip.y - sin(a + 0.62f) * len)
            head.close()
            drawPath(head, c)
        }
    }

    val isRound = type == "roundabout" || type == "rotary" || type == "roundabout turn"

    if (type == "arrive") {
        // Arrive: a ring with a centre dot and a short staff below it.
        val cx = w * 0.5f
        val centre = Offset(cx, 0.4f * w)
        drawCircle(color, w * 0.24f, centre, style = Stroke(width = s))
        drawCircle(color, w * 0.08f, centre)
        line(listOf(Offset(cx, 0.64f * w), Offset(cx, 0.9f * w)), color, false) // staff
    } else if (isRound) {
        // Roundabout / rotary: side road UP a stem, a ring to turn ON, the exit you take
        // leaving it in the turn's direction.
        val cx = w * 0.5f
        val ring = Offset(cx, w * 0.45f)
        val rr = w * 0.20f
        drawCircle(dim, rr, ring, style = Stroke(width = s * 0.8f))
        // The stem ends at the ring's bottom edge, 0.65w down.
        line(listOf(Offset(cx, 0.95f * w), Offset(cx, ring.y + rr)), color, false) // side-road stem
        val a = Math.toRadians(
            when {
                modifier == null || modifier == "straight" -> -90.0 // straight → up
                // Left is tested before "slight", so a slight left still exits at 180°.
                left -> 180.0
                modifier.contains("slight") -> -45.0
                else -> 0.0
            },
        ).toFloat()
        // These offsets skip p(), so the angle alone sets left or right. Screen y grows downward,
        // so -90° points up and -45° points up-right.
        val tip = Offset(ring.x + cos(a) * rr, ring.y + sin(a) * rr)
        // The exit arm runs from the ring's edge (0.20w) out to 0.42w from its centre.
        line(listOf(tip, Offset(ring.x + cos(a) * w * 0.42f, ring.y + sin(a) * w * 0.42f)), color, true)
    } else if (modifier == "uturn") {
        line(
            listOf(p(0.68f, 0.92f), p(0.68f, 0.42f)) +
                curve(0.68f, 0.42f, 0.68f, 0.12f, 0.50f, 0.12f).drop(1) +
                curve(0.50f, 0.12f, 0.32f, 0.12f, 0.32f, 0.42f).drop(1) +
                listOf(p(0.32f, 0.62f)),
            color, true,
        )
    } else if (type == "merge") {
        // Merge: a DIM entry ramp joining from below + the BRIGHT main road straight through.
        line(listOf(p(0.25f, 0.92f), p(0.25f, 0.65f), p(0.50f, 0.40f)), dim, false) // dim entry ramp join
        line(listOf(p(0.50f, 0.92f), p(0.50f, 0.12f)), color, true) // bright main road merged through
    } else if (type == "fork" || type == "off ramp" || type == "on ramp") {
        // Fork / ramps: the other road is drawn DIM (the far prong of a fork, or the main road
        // straight on for a ramp), the road you take peels off BRIGHT.
        val isFork = type == "fork"
        if (isFork) line(listOf(p(0.50f, 0.92f), p(0.50f, 0.55f), p(0.30f, 0.15f)), dim, false) // dim other prong
        else line(listOf(p(0.45f, 0.92f), p(0.45f, 0.12f)), dim, false) // dim main road straight on
        val x = if (isFork) 0.50f else 0.45f
        line(listOf(p(x, 0.92f), p(x, 0.58f)) + curve(x, 0.58f, if (isFork) 0.50f else x, 0.42f, 0.74f, 0.18f).drop(1), color, true) // bright chosen road
    } else if (modifier == null || modifier == "straight") {
        line(listOf(p(0.5f, 0.92f), p(0.5f, 0.12f)), color, true)
    } else {
        // Turns: start heading UP from the bottom, then curve onto the new road.
        when {
            // "sharp" is tested before "slight", so a modifier containing both draws the sharp
            // path.
            modifier.contains("sharp") -> line(
                listOf(p(0.32f, 0.92f), p(0.32f, 0.30f)) +
                    curve(0.32f, 0.30f, 0.32f, 0.12f, 0.50f, 0.20f).drop(1) +
                    listOf(p(0.74f, 0.62f)),
                color, true,
            )
            modifier.contains("slight") -> line(
                listOf(p(0.40f, 0.92f), p(0.40f, 0.55f)) +
                    curve(0.40f, 0.55f, 0.40f, 0.38f, 0.72f, 0.14f).drop(1),
                color, true,
            )
            else -> line( // turn
                listOf(p(0.32f, 0.92f), p(0.32f, 0.50f)) +
                    curve(0.32f, 0.50f, 0.32f, 0.28f, 0.56f, 0.28f).drop(1) +
                    listOf(p(0.82f, 0.28f)),
                color, true,
            )
        }
    }
}

/**
 * Lane guidance: one glyph per direction the lane allows, drawn with [drawManeuver] in
 * [on] when the lane is active and [off] otherwise.
 */
@Composable
fun LaneIcon(directions: List<String>, active: Boolean, size: Dp, on: Color, off: Color) {
    Canvas(Modifier.size(size)) {
        // Empty → straight-only.
        val dirs = directions.ifEmpty { listOf("straight") }
        dirs.forEach { d ->
            val (type, mod) = when (d) {
                "none" -> "turn" to "straight"
                "uturn" -> "turn" to "uturn"
                "straight" -> "turn" to "straight"
                else -> "turn" to d
            }
            // Every direction is drawn onto the same canvas, so the glyphs overlap. Guides always
            // use off.
            drawManeuver(type, mod, if (active) on else off, off, null)
        }
    }
}

// Stands in for Ferrostar's native core and bindings: the navigator (snapping, step and waypoint
// advance, progress), its step advance conditions, the navigation session and location simulation.
package uniffi.ferrostar

import java.time.Instant
import java.util.logging.Logger
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Set by createFerrostarLogger; the navigator tells it of step advances and arrival. */
internal var coreLog: Logger? = null

private const val EARTH_RADIUS_M = 6371008.8

internal fun distanceM(a: GeographicCoordinate, b: GeographicCoordinate): Double {
    val p1 = Math.toRadians(a.lat)
    val p2 = Math.toRadians(b.lat)
    val h = sin((p2 - p1) / 2).let { it * it } + cos(p1) * cos(p2) * sin(Math.toRadians(b.lng - a.lng) / 2).let { it * it }
    return 2 * EARTH_RADIUS_M * asin(sqrt(min(1.0, h)))
}

internal fun bearingDeg(a: GeographicCoordinate, b: GeographicCoordinate): Double {
    val p1 = Math.toRadians(a.lat)
    val p2 = Math.toRadians(b.lat)
    val dl = Math.toRadians(b.lng - a.lng)
    val deg = Math.toDegrees(atan2(sin(dl) * cos(p2), cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)))
    return (deg + 360) % 360
}

/** The point [metres] from [a] heading [bearing] degrees. */
private fun moved(a: GeographicCoordinate, bearing: Double, metres: Double): GeographicCoordinate {
    val d = metres / EARTH_RADIUS_M
    val b = Math.toRadians(bearing)
    val p1 = Math.toRadians(a.lat)
    val p2 = asin(sin(p1) * cos(d) + cos(p1) * sin(d) * cos(b))
    val l2 = Math.toRadians(a.lng) + atan2(sin(b) * sin(d) * cos(p1), cos(d) - sin(p1) * sin(p2))
    return GeographicCoordinate(Math.toDegrees(p2), Math.toDegrees(l2))
}

private fun lengthM(line: List<GeographicCoordinate>) = line.zipWithNext(::distanceM).sum()

private fun course(degrees: Double) = CourseOverGround((degrees.roundToInt() % 360).toUShort(), null)

/** The point of a line nearest to a location: its distance from it, metres along the line, the line's bearing there. */
private class OnLine(val point: GeographicCoordinate, val offM: Double, val alongM: Double, val bearing: Double?)

private fun nearestOn(line: List<GeographicCoordinate>, p: GeographicCoordinate): OnLine? {
    if (line.size < 2) return line.firstOrNull()?.let { OnLine(it, distanceM(p, it), 0.0, null) }
    // metres per degree around p; plenty for the short distances a fix is off its road
    val kx = cos(Math.toRadians(p.lat)) * EARTH_RADIUS_M * PI / 180
    val ky = EARTH_RADIUS_M * PI / 180
    var best: OnLine? = null
    var done = 0.0
    for ((a, b) in line.zipWithNext()) {
        val ax = (a.lng - p.lng) * kx
        val ay = (a.lat - p.lat) * ky
        val dx = (b.lng - a.lng) * kx
        val dy = (b.lat - a.lat) * ky
        val l2 = dx * dx + dy * dy
        val t = if (l2 == 0.0) 0.0 else ((-ax * dx - ay * dy) / l2).coerceIn(0.0, 1.0)
        val seg = distanceM(a, b)
        val off = hypot(ax + t * dx, ay + t * dy)
        if (best == null || off < best.offM) {
            val q = GeographicCoordinate(a.lat + t * (b.lat - a.lat), a.lng + t * (b.lng - a.lng))
            best = OnLine(q, off, done + t * seg, if (seg > 0) bearingDeg(a, b) else null)
        }
        done += seg
    }
    return best
}

/**
 * What the step advance conditions look at for one fix on the current step. The exit distances are
 * 0 until the fix lies nearer the next step that covers ground than the current step.
 */
internal class StepFix(
    val accuracyM: Double,
    /** Straight from the fix to the step's end. */
    val toEndM: Double,
    /** Straight from the step's end to the fix. */
    val pastEndM: Double,
    /** Along the next step to the fix's snapped point. */
    val pastEndSnappedM: Double,
    /** From the fix to the current step's line. */
    val offStepM: Double,
    val nextNearer: Boolean,
) {
    fun accurate(limit: UShort) = accuracyM <= limit.toDouble()
}

/** When to leave the current step. Conditions that remember an earlier fix start afresh with each step. */
sealed class StepAdvanceCondition {
    internal class Check(val advance: Boolean, val next: StepAdvanceCondition)

    internal abstract fun check(at: StepFix): Check

    internal open fun newInstance(): StepAdvanceCondition = this

    /** Only advanceToNextStep leaves the step. */
    data object Manual : StepAdvanceCondition() {
        override fun check(at: StepFix) = Check(false, this)
    }

    data class DistanceToEndOfStep(val distance: UShort, val minimumHorizontalAccuracy: UShort) : StepAdvanceCondition() {
        override fun check(at: StepFix) = Check(at.accurate(minimumHorizontalAccuracy) && at.toEndM <= distance.toDouble(), this)
    }

    data class DistanceFromStep(
        val distance: UShort, val minimumHorizontalAccuracy: UShort, val calculationPolicy: DeviationCalculationPolicy,
    ) : StepAdvanceCondition() {
        override fun check(at: StepFix) = Check(
            at.accurate(minimumHorizontalAccuracy) && at.offStepM > distance.toDouble() &&
                (calculationPolicy == DeviationCalculationPolicy.STEP_LINE || at.nextNearer),
            this,
        )
    }

    /** Advances once the user has come within distanceToEndOfStep of the end and then gone distanceAfterEndOfStep past it. */
    data class DistanceEntryAndExit(
        val distanceToEndOfStep: UShort, val distanceAfterEndOfStep: UShort, val minimumHorizontalAccuracy: UShort,
        val snappedExit: Boolean, val entered: Boolean = false,
    ) : StepAdvanceCondition() {
        override fun check(at: StepFix): Check {
            if (!at.accurate(minimumHorizontalAccuracy)) return Check(false, this)
            val inside = entered || at.toEndM <= distanceToEndOfStep.toDouble()
            val after = if (snappedExit) at.pastEndSnappedM else at.pastEndM
            return Check(inside && after >= distanceAfterEndOfStep.toDouble(), copy(entered = inside))
        }

        override fun newInstance() = copy(entered = false)
    }

    data class And(val conditions: List<StepAdvanceCondition>) : StepAdvanceCondition() {
        override fun check(at: StepFix) = conditions.map { it.check(at) }.let { r -> Check(r.all { it.advance }, And(r.map { it.next })) }
        override fun newInstance() = And(conditions.map { it.newInstance() })
    }

    data class Or(val conditions: List<StepAdvanceCondition>) : StepAdvanceCondition() {
        override fun check(at: StepFix) = conditions.map { it.check(at) }.let { r -> Check(r.any { it.advance }, Or(r.map { it.next })) }
        override fun newInstance() = Or(conditions.map { it.newInstance() })
    }
}

/** The conditions are plain data already, so they are their own recordable form. */
typealias SerializableStepAdvanceCondition = StepAdvanceCondition

/**
 * Follows one route. The steps are those of all legs in order; the step advance condition runs on
 * each step up to the last one that covers ground, the arrival condition from there on (its end is
 * the destination), and leaving the final step completes the trip.
 */
internal class RouteNavigator(private val route: Route, private val config: NavigationControllerConfig) : Navigator {
    private val steps = route.steps
    private val moving = steps.map { lengthM(it.geometry) > 0 }
    private val arrivalFrom = moving.lastIndexOf(true).coerceAtLeast(0)
    private val startM = steps.runningFold(0.0) { a, s -> a + s.distance }
    private val startS = steps.runningFold(0.0) { a, s -> a + s.duration }

    private fun conditionFor(i: Int) =
        (if (i >= arrivalFrom) config.arrivalStepAdvanceCondition else config.stepAdvanceCondition).newInstance()

    // the first waypoint is the start, passed already
    override fun getInitialState(location: UserLocation) =
        if (steps.isEmpty()) NavState(TripState.Idle, config.stepAdvanceCondition)
        else NavState(navigating(0, location, route.waypoints.drop(1)), conditionFor(0))

    override fun updateUserLocation(location: UserLocation, state: NavState): NavState {
        val ts = state.tripState as? TripState.Navigating ?: return state
        var waypoints = ts.remainingWaypoints
        when (val w = config.waypointAdvance) {
            is WaypointAdvanceMode.WaypointWithinRange ->
                while (waypoints.isNotEmpty() && distanceM(location.coordinates, waypoints[0].coordinate) <= w.range) waypoints = waypoints.drop(1)
        }
        var i = steps.size - ts.remainingSteps.size
        var condition = state.stepAdvanceCondition
        while (true) {
            // A step that covers no ground before the arrival ones (a stop between legs) is passed
            // with the step that ends there; a fix at speed seldom lands within its entry distance.
            val c = if (i < arrivalFrom && !moving[i]) StepAdvanceCondition.Check(true, condition)
                else condition.check(fixOn(i, location))
            if (!c.advance) {
                condition = c.next
                break
            }
            i++
            coreLog?.info(if (i == steps.size) "arrived" else "advanced to step $i of ${steps.size}")
            if (i == steps.size) return NavState(TripState.Complete(location), condition)
            condition = conditionFor(i)
        }
        return NavState(navigating(i, location, waypoints), condition)
    }

    override fun advanceToNextStep(state: NavState): NavState {
        val ts = state.tripState as? TripState.Navigating ?: return state
        val i = steps.size - ts.remainingSteps.size + 1
        return if (i >= steps.size) NavState(TripState.Complete(ts.userLocation), state.stepAdvanceCondition)
        else NavState(navigating(i, ts.userLocation, ts.remainingWaypoints), conditionFor(i))
    }

    private fun fixOn(i: Int, u: UserLocation): StepFix {
        val line = steps[i].geometry
        val next = (i + 1 until steps.size).firstOrNull { moving[it] }?.let { nearestOn(steps[it].geometry, u.coordinates) }
        val on = nearestOn(line, u.coordinates)
        val beyond = on != null && next != null && next.offM < on.offM
        val toEnd = line.lastOrNull()?.let { distanceM(u.coordinates, it) } ?: 0.0
        return StepFix(u.horizontalAccuracy, toEnd, if (beyond) toEnd else 0.0, if (beyond) next.alongM else 0.0, on?.offM ?: 0.0, beyond)
    }

    private fun navigating(i: Int, u: UserLocation, waypoints: List<Waypoint>): TripState.Navigating {
        val step = steps[i]
        val on = nearestOn(step.geometry, u.coordinates)
        val length = lengthM(step.geometry)
        val ahead = if (on == null || length <= 0) 0.0 else 1 - on.alongM / length
        val snapped = if (on == null) u else u.copy(
            coordinates = on.point,
            courseOverGround = on.bearing?.takeIf { config.snappedLocationCourseFiltering == CourseFiltering.SNAP_TO_ROUTE }
                ?.let(::course) ?: u.courseOverGround,
        )
        val toManeuver = ahead * step.distance
        return TripState.Navigating(
            u, snapped, steps.subList(i, steps.size), waypoints,
            TripProgress(toManeuver, toManeuver + startM.last() - startM[i + 1], ahead * step.duration + startS.last() - startS[i + 1]),
        )
    }
}

/** Drives a navigator and tells every observer of each new state. */
class NavigationSession internal constructor(
    private val navigator: Navigator, route: Route, private val observers: List<NavigationObserver>,
) : Navigator {
    init {
        observers.forEach { it.onRouteAvailable(route) }
    }

    override fun getInitialState(location: UserLocation) =
        navigator.getInitialState(location).also { s -> observers.forEach { it.onGetInitialState(s) } }

    override fun updateUserLocation(location: UserLocation, state: NavState) =
        navigator.updateUserLocation(location, state).also { s -> observers.forEach { it.onUserLocationUpdate(location, s) } }

    override fun advanceToNextStep(state: NavState) =
        navigator.advanceToNextStep(state).also { s -> observers.forEach { it.onAdvanceToNextStep(s) } }
}

private fun simulated(at: GeographicCoordinate, heading: Double?, bias: LocationBias): UserLocation {
    val shifted = heading?.let {
        when (bias) {
            is LocationBias.Left -> moved(at, it - 90, bias.distance)
            is LocationBias.Right -> moved(at, it + 90, bias.distance)
            LocationBias.None -> null
        }
    } ?: at
    return UserLocation(shifted, 0.0, heading?.let(::course), Instant.now(), null)
}

/** A simulation walking [points], with extra points so that none lies more than [resampleDistance] metres from the last. */
internal fun simulationAlong(points: List<GeographicCoordinate>, resampleDistance: Double?, bias: LocationBias): LocationSimulationState {
    if (points.size < 2) throw SimulationException("a simulation needs at least two points")
    val path = if (resampleDistance == null || resampleDistance <= 0) points else buildList {
        add(points[0])
        for ((a, b) in points.zipWithNext()) {
            val n = ceil(distanceM(a, b) / resampleDistance).toInt()
            for (j in 1 until n) add(GeographicCoordinate(a.lat + (b.lat - a.lat) * j / n, a.lng + (b.lng - a.lng) * j / n))
            add(b)
        }
    }
    return LocationSimulationState(simulated(path[0], bearingDeg(path[0], path[1]), bias), path.drop(1), bias)
}

internal fun advanceSimulation(state: LocationSimulationState): LocationSimulationState {
    val rest = state.remainingLocations
    if (rest.isEmpty()) return state
    val heading = rest.getOrNull(1)?.let { bearingDeg(rest[0], it) } ?: state.currentLocation.courseOverGround?.degrees?.toDouble()
    return LocationSimulationState(simulated(rest[0], heading, state.bias), rest.drop(1), state.bias)
}

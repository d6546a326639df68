// Stands in for Ferrostar's native core and bindings: the records, enums and interfaces that the
// bindings and the app pass across.
package uniffi.ferrostar

import java.time.Instant

data class GeographicCoordinate(var lat: Double, var lng: Double)

data class CourseOverGround(var degrees: UShort, var accuracy: UShort?)

data class Speed(var value: Double, var accuracy: Double?)

data class UserLocation(
    var coordinates: GeographicCoordinate,
    var horizontalAccuracy: Double,
    var courseOverGround: CourseOverGround?,
    var timestamp: Instant,
    var speed: Speed?,
)

enum class WaypointKind { BREAK, VIA }

/** Location options a Valhalla request carries for one waypoint. */
data class ValhallaWaypointProperties(
    var heading: UShort? = null,
    var headingTolerance: UShort? = null,
    var radius: UShort? = null,
    var preferredSide: String? = null,
)

data class Route(
    var geometry: List<GeographicCoordinate>,
    var distance: Double,
    var duration: Double,
    var waypoints: List<Waypoint>,
    var steps: List<RouteStep>,
)

data class RouteStep(
    var geometry: List<GeographicCoordinate>,
    var distance: Double,
    var duration: Double,
    var roadName: String?,
    var instruction: String,
    var maneuverType: ManeuverType?,
    var maneuverModifier: ManeuverModifier?,
    var visualInstructions: List<VisualInstruction>,
    var spokenInstructions: List<SpokenInstruction>,
)

/** A banner; distanceAlongGeometry is as the route response gives it. */
data class VisualInstruction(
    var primaryContent: VisualInstructionContent,
    var secondaryContent: VisualInstructionContent?,
    var subContent: VisualInstructionContent?,
    var distanceAlongGeometry: Double,
)

data class SpokenInstruction(var text: String, var ssml: String?, var distanceAlongGeometry: Double)

data class LaneInfo(var active: Boolean, var directions: List<String>, var activeDirection: String?)

/** The OSRM maneuver types, with the words a response spells them in. */
enum class ManeuverType(internal val word: String) {
    TURN("turn"), NEW_NAME("new name"), DEPART("depart"), ARRIVE("arrive"), MERGE("merge"),
    ON_RAMP("on ramp"), OFF_RAMP("off ramp"), FORK("fork"), END_OF_ROAD("end of road"),
    CONTINUE("continue"), ROUNDABOUT("roundabout"), ROTARY("rotary"), ROUNDABOUT_TURN("roundabout turn"),
    NOTIFICATION("notification"), EXIT_ROUNDABOUT("exit roundabout"), EXIT_ROTARY("exit rotary");

    internal companion object {
        fun of(word: String?) = entries.firstOrNull { it.word == word }
    }
}

enum class ManeuverModifier(internal val word: String) {
    U_TURN("uturn"), SHARP_RIGHT("sharp right"), RIGHT("right"), SLIGHT_RIGHT("slight right"),
    STRAIGHT("straight"), SLIGHT_LEFT("slight left"), LEFT("left"), SHARP_LEFT("sharp left");

    internal companion object {
        fun of(word: String?) = entries.firstOrNull { it.word == word }
    }
}

enum class GraphHopperVoiceUnits { METRIC, IMPERIAL }

sealed class WaypointAdvanceMode {
    /** A waypoint counts as passed once the user is within [range] metres of it. */
    data class WaypointWithinRange(val range: Double) : WaypointAdvanceMode()
}

sealed class RouteDeviationTracking {
    data object None : RouteDeviationTracking()
}

enum class CourseFiltering { SNAP_TO_ROUTE, RAW }

/** How [StepAdvanceCondition.DistanceFromStep] tells that the user has left the current step. */
enum class DeviationCalculationPolicy {
    /** Far enough from the step's line in any direction. */
    STEP_LINE,
    /** Far enough from the step's line and nearer to the next step's line. */
    NEXT_STEP_NEARER,
}

data class TripProgress(var distanceToNextManeuver: Double, var distanceRemaining: Double, var durationRemaining: Double)

sealed class TripState {
    data object Idle : TripState()

    /** remainingSteps starts with the current step; snappedUserLocation lies on it. */
    data class Navigating(
        val userLocation: UserLocation,
        val snappedUserLocation: UserLocation,
        val remainingSteps: List<RouteStep>,
        val remainingWaypoints: List<Waypoint>,
        val progress: TripProgress,
    ) : TripState()

    data class Complete(val userLocation: UserLocation) : TripState()
}

interface RouteResponseParser {
    @Throws(ParsingException::class)
    fun parseResponse(response: ByteArray): List<Route>
}

sealed class RouteRequest {
    data class HttpPost(val url: String, val headers: Map<String, String>, val body: ByteArray) : RouteRequest()
}

interface RouteRequestGenerator {
    fun generateRequest(userLocation: UserLocation, waypoints: List<Waypoint>): RouteRequest
}

interface Navigator {
    fun getInitialState(location: UserLocation): NavState
    fun updateUserLocation(location: UserLocation, state: NavState): NavState
    fun advanceToNextStep(state: NavState): NavState
}

interface NavigationObserver {
    fun onRouteAvailable(route: Route)
    fun onGetInitialState(state: NavState)
    fun onUserLocationUpdate(location: UserLocation, state: NavState)
    fun onAdvanceToNextStep(state: NavState)
}

sealed class LocationBias {
    data class Left(val distance: Double) : LocationBias()
    data class Right(val distance: Double) : LocationBias()
    data object None : LocationBias()
}

/** currentLocation carries the bias; remainingLocations are the unbiased points still ahead. */
data class LocationSimulationState(
    var currentLocation: UserLocation,
    var remainingLocations: List<GeographicCoordinate>,
    var bias: LocationBias,
)

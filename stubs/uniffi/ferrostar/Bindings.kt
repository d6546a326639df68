// Stands in for Ferrostar's native core and the binding glue (UniFFI) that Ferrostar.kt calls into.
// Both sides run in Kotlin here: a RustBuffer carries the Kotlin value itself and every converter
// hands values through unchanged.
package uniffi.ferrostar

open class RustBuffer(@JvmField var value: Any? = null) {
    /** Byte length of a carried string or byte array; 1 for any other value, 0 when empty. */
    val len: Long
        get() = when (val v = value) {
            null -> 0
            is String -> v.toByteArray().size.toLong()
            is ByteArray -> v.size.toLong()
            else -> 1
        }

    class ByValue(value: Any? = null) : RustBuffer(value)
}

@Suppress("UNCHECKED_CAST")
internal fun <T> RustBuffer.get(): T = value as T

class UniffiRustCallStatus {
    @JvmField var code: Byte = UNIFFI_CALL_SUCCESS
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess() = code == UNIFFI_CALL_SUCCESS
    fun isError() = code == UNIFFI_CALL_ERROR
    fun isPanic() = code == UNIFFI_CALL_UNEXPECTED_ERROR
}

interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}

object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue) = InternalException("Unexpected CALL_ERROR")
}

class InternalException(message: String) : Exception(message)

class ParsingException(message: String) : Exception(message) {
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<ParsingException> {
        override fun lift(error_buf: RustBuffer.ByValue): ParsingException = error_buf.get()
    }
}

class InstantiationException(message: String) : Exception(message) {
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<InstantiationException> {
        override fun lift(error_buf: RustBuffer.ByValue): InstantiationException = error_buf.get()
    }
}

class ModelException(message: String) : Exception(message) {
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<ModelException> {
        override fun lift(error_buf: RustBuffer.ByValue): ModelException = error_buf.get()
    }
}

class SimulationException(message: String) : Exception(message) {
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<SimulationException> {
        override fun lift(error_buf: RustBuffer.ByValue): SimulationException = error_buf.get()
    }
}

interface Disposable {
    fun destroy()

    companion object {
        fun destroy(vararg args: Any?) {
            for (a in args) when (a) {
                is Disposable -> a.destroy()
                is Iterable<*> -> a.forEach { destroy(it) }
                is Map<*, *> -> a.values.forEach { destroy(it) }
            }
        }
    }
}

// Nothing here holds native memory, so the cleaners have nothing to free.
interface UniffiCleaner {
    companion object
}

class JavaLangRefCleaner : UniffiCleaner

class UniffiJnaCleaner : UniffiCleaner

/**
 * In UniFFI only strings, records, enums, options and sequences go through a RustBuffer; UInt,
 * UShort and Boolean lower to plain primitives, and object types such as Navigator lower to a
 * handle. Here every converter, whatever its type, wraps the value itself and lift gives it back.
 */
open class FfiConverterRustBuffer<T> {
    fun lift(buf: RustBuffer.ByValue): T = buf.get()
    fun lower(value: T) = RustBuffer.ByValue(value)
}

object FfiConverterString : FfiConverterRustBuffer<String>()
object FfiConverterUInt : FfiConverterRustBuffer<UInt>()
object FfiConverterUShort : FfiConverterRustBuffer<UShort>()
object FfiConverterBoolean : FfiConverterRustBuffer<Boolean>()
object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray>()
object FfiConverterOptionalString : FfiConverterRustBuffer<String?>()
object FfiConverterOptionalDouble : FfiConverterRustBuffer<Double?>()
object FfiConverterTypeRoute : FfiConverterRustBuffer<Route>()
object FfiConverterTypeNavigator : FfiConverterRustBuffer<Navigator>()
object FfiConverterTypeNavigationControllerConfig : FfiConverterRustBuffer<NavigationControllerConfig>()
object FfiConverterTypeStepAdvanceCondition : FfiConverterRustBuffer<StepAdvanceCondition>()
object FfiConverterTypeDeviationCalculationPolicy : FfiConverterRustBuffer<DeviationCalculationPolicy>()
object FfiConverterTypeNavigationSession : FfiConverterRustBuffer<NavigationSession>()
object FfiConverterTypeGeographicCoordinate : FfiConverterRustBuffer<GeographicCoordinate>()
object FfiConverterTypeWaypointKind : FfiConverterRustBuffer<WaypointKind>()
object FfiConverterTypeValhallaWaypointProperties : FfiConverterRustBuffer<ValhallaWaypointProperties>()
object FfiConverterTypeWaypoint : FfiConverterRustBuffer<Waypoint>()
object FfiConverterTypeLocationSimulationState : FfiConverterRustBuffer<LocationSimulationState>()
object FfiConverterTypeLocationBias : FfiConverterRustBuffer<LocationBias>()
object FfiConverterTypeRouteResponseParser : FfiConverterRustBuffer<RouteResponseParser>()
object FfiConverterTypeRouteRequestGenerator : FfiConverterRustBuffer<RouteRequestGenerator>()
object FfiConverterTypeRecordingError : FfiConverterRustBuffer<RecordingException>()
object FfiConverterSequenceTypeWaypoint : FfiConverterRustBuffer<List<Waypoint>>()
object FfiConverterSequenceTypeStepAdvanceCondition : FfiConverterRustBuffer<List<StepAdvanceCondition>>()
object FfiConverterSequenceTypeNavigationObserver : FfiConverterRustBuffer<List<NavigationObserver>>()
object FfiConverterSequenceTypeGeographicCoordinate : FfiConverterRustBuffer<List<GeographicCoordinate>>()

/** Answers the contract version and checksums that Ferrostar.kt checks against. */
object IntegrityCheckingUniffiLib {
    // The real library reports values derived from its interface definition; these are fixed
    // constants, so the checks in Ferrostar.kt pass only while each one equals the value expected
    // there.
    fun ffi_ferrostar_uniffi_contract_version(): Int = 30
    fun uniffi_ferrostar_checksum_func_create_ferrostar_logger(): Short = 18551.toShort()
    fun uniffi_ferrostar_checksum_func_create_osrm_response_parser(): Short = 64123.toShort()
    fun uniffi_ferrostar_checksum_func_create_route_from_osrm(): Short = 52689.toShort()
    fun uniffi_ferrostar_checksum_func_create_route_from_osrm_route(): Short = 46273.toShort()
    fun uniffi_ferrostar_checksum_func_create_valhalla_request_generator(): Short = 52153.toShort()
    fun uniffi_ferrostar_checksum_func_get_route_polyline(): Short = 23279.toShort()
    fun uniffi_ferrostar_checksum_func_create_navigator(): Short = 10765.toShort()
    fun uniffi_ferrostar_checksum_func_step_advance_and(): Short = 24491.toShort()
    fun uniffi_ferrostar_checksum_func_step_advance_distance_entry_and_exit(): Short = 35865.toShort()
    fun uniffi_ferrostar_checksum_func_step_advance_distance_entry_and_snapped_exit(): Short = 17502.toShort()
    fun uniffi_ferrostar_checksum_func_step_advance_distance_from_step(): Short = 14034.toShort()
    fun uniffi_ferrostar_checksum_func_step_advance_distance_to_end_of_step(): Short = 37822.toShort()
    fun uniffi_ferrostar_checksum_func_step_advance_manual(): Short = 17011.toShort()
    fun uniffi_ferrostar_checksum_func_step_advance_or(): Short = 23842.toShort()
    fun uniffi_ferrostar_checksum_func_create_navigation_session(): Short = 43697.toShort()
    fun uniffi_ferrostar_checksum_func_create_waypoint_with_valhalla_properties(): Short = 18027.toShort()
    fun uniffi_ferrostar_checksum_func_advance_location_simulation(): Short = 60721.toShort()
    fun uniffi_ferrostar_checksum_func_location_simulation_from_coordinates(): Short = 53271.toShort()
    fun uniffi_ferrostar_checksum_func_location_simulation_from_polyline(): Short = 48832.toShort()
    fun uniffi_ferrostar_checksum_func_location_simulation_from_route(): Short = 41168.toShort()
    fun uniffi_ferrostar_checksum_method_routedeviationdetector_check_route_deviation(): Short = 30835.toShort()
    fun uniffi_ferrostar_checksum_method_navigator_route(): Short = 4544.toShort()
    fun uniffi_ferrostar_checksum_method_navigator_get_initial_state(): Short = 64859.toShort()
    fun uniffi_ferrostar_checksum_method_navigator_advance_to_next_step(): Short = 23061.toShort()
    fun uniffi_ferrostar_checksum_method_navigator_update_user_location(): Short = 49085.toShort()
    fun uniffi_ferrostar_checksum_method_stepadvancecondition_should_advance_step(): Short = 41599.toShort()
    fun uniffi_ferrostar_checksum_method_stepadvancecondition_new_instance(): Short = 47605.toShort()
    fun uniffi_ferrostar_checksum_method_navigationobserver_on_get_initial_state(): Short = 20746.toShort()
    fun uniffi_ferrostar_checksum_method_navigationobserver_on_user_location_update(): Short = 57067.toShort()
    fun uniffi_ferrostar_checksum_method_navigationobserver_on_advance_to_next_step(): Short = 31176.toShort()
    fun uniffi_ferrostar_checksum_method_navigationobserver_on_route_available(): Short = 55256.toShort()
    fun uniffi_ferrostar_checksum_method_navigationsession_advance_to_next_step(): Short = 3078.toShort()
    fun uniffi_ferrostar_checksum_method_navigationsession_get_initial_state(): Short = 50596.toShort()
    fun uniffi_ferrostar_checksum_method_navigationsession_route(): Short = 30746.toShort()
    fun uniffi_ferrostar_checksum_method_navigationsession_update_user_location(): Short = 6536.toShort()
    fun uniffi_ferrostar_checksum_method_navigationcache_save(): Short = 20879.toShort()
    fun uniffi_ferrostar_checksum_method_navigationcache_load(): Short = 32732.toShort()
    fun uniffi_ferrostar_checksum_method_navigationcache_delete(): Short = 43473.toShort()
    fun uniffi_ferrostar_checksum_method_navigationsessioncache_can_resume(): Short = 45158.toShort()
    fun uniffi_ferrostar_checksum_method_navigationsessioncache_load(): Short = 31667.toShort()
    fun uniffi_ferrostar_checksum_method_navigationsessioncache_on_advance_to_next_step(): Short = 21998.toShort()
    fun uniffi_ferrostar_checksum_method_navigationsessioncache_on_get_initial_state(): Short = 13801.toShort()
    fun uniffi_ferrostar_checksum_method_navigationsessioncache_on_route_available(): Short = 39648.toShort()
    fun uniffi_ferrostar_checksum_method_navigationsessioncache_on_user_location_update(): Short = 35023.toShort()
    fun uniffi_ferrostar_checksum_method_navigationrecorder_get_events(): Short = 40080.toShort()
    fun uniffi_ferrostar_checksum_method_navigationrecorder_get_recording_json(): Short = 10696.toShort()
    fun uniffi_ferrostar_checksum_method_navigationrecorder_on_advance_to_next_step(): Short = 2408.toShort()
    fun uniffi_ferrostar_checksum_method_navigationrecorder_on_get_initial_state(): Short = 42003.toShort()
    fun uniffi_ferrostar_checksum_method_navigationrecorder_on_route_available(): Short = 10378.toShort()
    fun uniffi_ferrostar_checksum_method_navigationrecorder_on_user_location_update(): Short = 46975.toShort()
    fun uniffi_ferrostar_checksum_method_routeadapter_generate_request(): Short = 59943.toShort()
    fun uniffi_ferrostar_checksum_method_routeadapter_parse_response(): Short = 44207.toShort()
    fun uniffi_ferrostar_checksum_method_routerequestgenerator_generate_request(): Short = 54518.toShort()
    fun uniffi_ferrostar_checksum_method_routeresponseparser_parse_response(): Short = 57507.toShort()
    fun uniffi_ferrostar_checksum_constructor_navigationcontroller_new(): Short = 20114.toShort()
    fun uniffi_ferrostar_checksum_constructor_navigationsession_new(): Short = 62800.toShort()
    fun uniffi_ferrostar_checksum_constructor_navigationsessioncache_new(): Short = 44360.toShort()
    fun uniffi_ferrostar_checksum_constructor_navigationrecorder_new(): Short = 32660.toShort()
    fun uniffi_ferrostar_checksum_constructor_routeadapter_from_well_known_route_provider(): Short = 64199.toShort()
    fun uniffi_ferrostar_checksum_constructor_routeadapter_new(): Short = 13177.toShort()
}

/**
 * The core's entry points. A declared error goes back as CALL_ERROR carrying the exception, any
 * other failure as an unexpected error carrying its text, as Ferrostar.kt's status check expects.
 */
object UniffiLib {
    /**
     * In generated bindings the native function fills the status itself, and Rust catches a panic
     * and reports it as an unexpected error; here only Kotlin Exceptions are caught, so an Error
     * such as StackOverflowError leaves the call without setting the status.
     */
    private inline fun call(status: UniffiRustCallStatus, work: () -> Any?): RustBuffer.ByValue =
        try {
            RustBuffer.ByValue(work())
        } catch (e: Exception) {
            val declared = e is ParsingException || e is InstantiationException || e is ModelException || e is SimulationException
            status.code = if (declared) UNIFFI_CALL_ERROR else UNIFFI_CALL_UNEXPECTED_ERROR
            // For a declared error the real core serializes the error into the buffer and the
            // ErrorHandler reads it back; here the exception object itself is stored, and lift
            // returns that same instance.
            status.error_buf = if (declared) RustBuffer.ByValue(e) else FfiConverterString.lower(e.toString())
            RustBuffer.ByValue()
        }

    fun uniffi_ferrostar_fn_func_create_ferrostar_logger(status: UniffiRustCallStatus) {
        call(status) { coreLog = java.util.logging.Logger.getLogger("ferrostar") }
    }

    fun uniffi_ferrostar_fn_func_create_osrm_response_parser(precision: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        call(status) { OsrmResponseParser(precision.get()) }

    fun uniffi_ferrostar_fn_func_create_route_from_osrm(
        routeData: RustBuffer.ByValue, waypointData: RustBuffer.ByValue, precision: RustBuffer.ByValue, status: UniffiRustCallStatus,
    ) = call(status) { osrmRouteFrom(routeData.get(), osrmWaypointsFrom(waypointData.get()), precision.get()) }

    fun uniffi_ferrostar_fn_func_create_route_from_osrm_route(
        routeData: RustBuffer.ByValue, waypoints: RustBuffer.ByValue, precision: RustBuffer.ByValue, status: UniffiRustCallStatus,
    ) = call(status) { osrmRouteFrom(routeData.get(), waypoints.get(), precision.get()) }

    fun uniffi_ferrostar_fn_func_create_valhalla_request_generator(
        endpointUrl: RustBuffer.ByValue, profile: RustBuffer.ByValue, optionsJson: RustBuffer.ByValue, status: UniffiRustCallStatus,
    ) = call(status) { ValhallaRequestGenerator(endpointUrl.get(), profile.get(), optionsJson.get()) }

    fun uniffi_ferrostar_fn_func_get_route_polyline(route: RustBuffer.ByValue, precision: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        call(status) { encodePolyline(route.get<Route>().geometry, precision.get()) }

    @Suppress("UNUSED_PARAMETER") // no caller reads a recording, so none is kept
    fun uniffi_ferrostar_fn_func_create_navigator(
        route: RustBuffer.ByValue, config: RustBuffer.ByValue, shouldRecord: RustBuffer.ByValue, status: UniffiRustCallStatus,
    ) = call(status) { RouteNavigator(route.get(), config.get()) }

    fun uniffi_ferrostar_fn_func_step_advance_and(conditions: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        call(status) { StepAdvanceCondition.And(conditions.get()) }

    fun uniffi_ferrostar_fn_func_step_advance_distance_entry_and_exit(
        toEnd: RustBuffer.ByValue, afterEnd: RustBuffer.ByValue, minAccuracy: RustBuffer.ByValue, status: UniffiRustCallStatus,
    ) = call(status) { StepAdvanceCondition.DistanceEntryAndExit(toEnd.get(), afterEnd.get(), minAccuracy.get(), snappedExit = false) }

    fun uniffi_ferrostar_fn_func_step_advance_distance_entry_and_snapped_exit(
        toEnd: RustBuffer.ByValue, afterEnd: RustBuffer.ByValue, minAccuracy: RustBuffer.ByValue, status: UniffiRustCallStatus,
    ) = call(status) { StepAdvanceCondition.DistanceEntryAndExit(toEnd.get(), afterEnd.get(), minAccuracy.get(), snappedExit = true) }

    fun uniffi_ferrostar_fn_func_step_advance_distance_from_step(
        distance: RustBuffer.ByValue, minAccuracy: RustBuffer.ByValue, policy: RustBuffer.ByValue, status: UniffiRustCallStatus,
    ) = call(status) { StepAdvanceCondition.DistanceFromStep(distance.get(), minAccuracy.get(), policy.get()) }

    fun uniffi_ferrostar_fn_func_step_advance_distance_to_end_of_step(
        distance: RustBuffer.ByValue, minAccuracy: RustBuffer.ByValue, status: UniffiRustCallStatus,
    ) = call(status) { StepAdvanceCondition.DistanceToEndOfStep(distance.get(), minAccuracy.get()) }

    fun uniffi_ferrostar_fn_func_step_advance_manual(status: UniffiRustCallStatus) = call(status) { StepAdvanceCondition.Manual }

    fun uniffi_ferrostar_fn_func_step_advance_or(conditions: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        call(status) { StepAdvanceCondition.Or(conditions.get()) }

    fun uniffi_ferrostar_fn_func_create_navigation_session(
        route: RustBuffer.ByValue, config: RustBuffer.ByValue, observers: RustBuffer.ByValue, status: UniffiRustCallStatus,
    ) = call(status) { NavigationSession(RouteNavigator(route.get(), config.get()), route.get(), observers.get()) }

    fun uniffi_ferrostar_fn_func_create_waypoint_with_valhalla_properties(
        coordinate: RustBuffer.ByValue, kind: RustBuffer.ByValue, properties: RustBuffer.ByValue, status: UniffiRustCallStatus,
    ) = call(status) { Waypoint(coordinate.get(), kind.get(), properties.get<ValhallaWaypointProperties>().toJson()) }

    fun uniffi_ferrostar_fn_func_advance_location_simulation(state: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        call(status) { advanceSimulation(state.get()) }

    fun uniffi_ferrostar_fn_func_location_simulation_from_coordinates(
        coordinates: RustBuffer.ByValue, resampleDistance: RustBuffer.ByValue, bias: RustBuffer.ByValue, status: UniffiRustCallStatus,
    ) = call(status) { simulationAlong(coordinates.get(), resampleDistance.get(), bias.get()) }

    fun uniffi_ferrostar_fn_func_location_simulation_from_polyline(
        polyline: RustBuffer.ByValue, precision: RustBuffer.ByValue, resampleDistance: RustBuffer.ByValue, bias: RustBuffer.ByValue,
        status: UniffiRustCallStatus,
    ) = call(status) {
        val points = try { decodePolyline(polyline.get(), precision.get()) } catch (e: IllegalArgumentException) {
            throw SimulationException("bad polyline: ${e.message}")
        }
        simulationAlong(points, resampleDistance.get(), bias.get())
    }

    fun uniffi_ferrostar_fn_func_location_simulation_from_route(
        route: RustBuffer.ByValue, resampleDistance: RustBuffer.ByValue, bias: RustBuffer.ByValue, status: UniffiRustCallStatus,
    ) = call(status) { simulationAlong(route.get<Route>().geometry, resampleDistance.get(), bias.get()) }
}

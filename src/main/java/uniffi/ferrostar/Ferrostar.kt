/*
 * Bridges Kotlin callers to a native navigation library. Each public function lowers its Kotlin
 * arguments with converter objects, calls the matching UniffiLib entry point with a fresh
 * UniffiRustCallStatus, checks that status, and only then lifts the native result back into a
 * Kotlin type. A failed call becomes an exception: a declared error type is built by its handler,
 * and panics and unknown codes become InternalException. In the other direction, when native code
 * calls Kotlin implementations, the trait-interface helpers catch Kotlin exceptions and report
 * them through the status code and error buffer instead of throwing. Two check functions compare
 * the loaded library's contract version and per-export checksums with the values expected here,
 * and the use helper and cleaner factory support disposing objects.
 */
package uniffi.ferrostar

/**
 * Byte codes written into callStatus.code by the trait-interface helpers below: CALL_ERROR for an
 * exception of the declared error type, and CALL_UNEXPECTED_ERROR for any other exception.
 */
internal const val UNIFFI_CALL_SUCCESS: Byte = 0

internal const val UNIFFI_CALL_ERROR: Byte = 1

internal const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

// Return codes for calls from Rust into foreign callback implementations
internal const val UNIFFI_CALLBACK_SUCCESS = 0

internal const val UNIFFI_CALLBACK_ERROR = 1

internal const val UNIFFI_CALLBACK_UNEXPECTED_ERROR = 2

internal const val IDX_CALLBACK_FREE = 0

private const val UNIFFI_HANDLEMAP_INITIAL = 1.toLong()

private const val UNIFFI_HANDLEMAP_DELTA = 2.toLong()

// Helpers for calling Rust
private inline fun <U, E : kotlin.Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U) : U {
    // A fresh status is created for every call and handed to the callback, which passes it to the
    // native function to fill in; it is inspected only after the call returns.
    var status = UniffiRustCallStatus();
    val return_value = callback(status)
    // The check runs before return_value is handed back, so on any non-success status the caller
    // never receives the value and nothing is lifted from it.
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

/**
 * Maps the status filled in by a native call to an outcome. Success returns normally, a declared
 * error is turned by errorHandler into a typed exception E built from error_buf, a panic becomes
 * InternalException, and any other code also becomes InternalException. The branches are tried in
 * order, so a status matches at most one.
 */
private fun <E : kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // The error buffer goes to the type-specific handler. For the functions declared with an
        // error type, that handler is the exception class's companion object, as in
        // uniffiRustCallWithError(ParsingException) below.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // A panic may carry its message in the error buffer; an empty buffer means no message
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: $status.code")
    }
}

// Call a rust function that returns a plain value
private inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // Passes the null handler. This path serves the public functions below that declare no @Throws
    // error type, such as createNavigator and the stepAdvance builders.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * Runs a Kotlin implementation for a native caller and reports failure through callStatus instead
 * of throwing. makeCall produces the value and writeReturn stores it. Any kotlin.Exception from
 * either step sets CALL_UNEXPECTED_ERROR and lowers the stack trace as a string. On success this
 * helper leaves callStatus untouched, so whatever code it already held stands.
 */
internal inline fun<T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        // If even rendering the stack trace throws, an empty message is sent so the failure is
        // still reported through the status instead of escaping to the native side.
        val err = try { e.stackTraceToString() } catch(_: Throwable) { "" }
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(err)
    }
}

/**
 * Works like uniffiTraitInterfaceCall but separates declared errors. E is reified so the runtime
 * check e is E works inside this inline function. A match sets CALL_ERROR and lets lowerError
 * serialize the exception; anything else falls back to CALL_UNEXPECTED_ERROR with the stack trace.
 */
internal inline fun<T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue
) {
    try {
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            val err = try { e.stackTraceToString() } catch(_: Throwable) { "" }
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(err)
        }
    }
}

@Synchronized
private fun findLibraryName(componentName: String): String {
    // A system property named after the component overrides the library name. For componentName
    // "nav" the key is uniffi.component.nav.libraryOverride, and if that is set to "mylib" this
    // returns "mylib".
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    // Without the property, the fixed default name is returned whatever componentName is.
    return "ferrostar"
}

/**
 * Compares the contract version built into these bindings with the one the loaded library reports.
 * Any difference throws RuntimeException, so no calls go ahead against a library that uses a
 * different calling contract.
 */
private fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindingsContractVersion = 30
    // Get the scaffolding contract version by calling the into the dylib
    val scaffoldingContractVersion = lib.ffi_ferrostar_uniffi_contract_version()
    if (bindingsContractVersion != scaffoldingContractVersion) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Asks the loaded library for one checksum per exported function, method and constructor and
 * compares each with the value expected here. The checks run in sequence and throw
 * RuntimeException at the first mismatch. Each expected Int is converted with toShort(), which
 * wraps values above 32767 to negatives: 64123 becomes -1413 to match the Short the library
 * returns. When the library's checksum for an export changes, the matching value here must change
 * too, or this check fails.
 */
@Suppress("UNUSED_PARAMETER")
private fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    if (lib.uniffi_ferrostar_checksum_func_create_ferrostar_logger() != 18551.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_create_osrm_response_parser() != 64123.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_create_route_from_osrm() != 52689.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_create_route_from_osrm_route() != 46273.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_create_valhalla_request_generator() != 52153.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_get_route_polyline() != 23279.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_create_navigator() != 10765.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_step_advance_and() != 24491.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_step_advance_distance_entry_and_exit() != 35865.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_step_advance_distance_entry_and_snapped_exit() != 17502.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_step_advance_distance_from_step() != 14034.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_step_advance_distance_to_end_of_step() != 37822.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_step_advance_manual() != 17011.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_step_advance_or() != 23842.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_create_navigation_session() != 43697.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_create_waypoint_with_valhalla_properties() != 18027.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_advance_location_simulation() != 60721.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_location_simulation_from_coordinates() != 53271.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_location_simulation_from_polyline() != 48832.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_func_location_simulation_from_route() != 41168.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Method checksums follow the function checksums, and each name joins the type and method, for
    // example navigator_route.
    if (lib.uniffi_ferrostar_checksum_method_routedeviationdetector_check_route_deviation() != 30835.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigator_route() != 4544.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigator_get_initial_state() != 64859.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigator_advance_to_next_step() != 23061.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigator_update_user_location() != 49085.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_stepadvancecondition_should_advance_step() != 41599.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_stepadvancecondition_new_instance() != 47605.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationobserver_on_get_initial_state() != 20746.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationobserver_on_user_location_update() != 57067.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationobserver_on_advance_to_next_step() != 31176.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationobserver_on_route_available() != 55256.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationsession_advance_to_next_step() != 3078.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationsession_get_initial_state() != 50596.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationsession_route() != 30746.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationsession_update_user_location() != 6536.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationcache_save() != 20879.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationcache_load() != 32732.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationcache_delete() != 43473.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationsessioncache_can_resume() != 45158.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationsessioncache_load() != 31667.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationsessioncache_on_advance_to_next_step() != 21998.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationsessioncache_on_get_initial_state() != 13801.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationsessioncache_on_route_available() != 39648.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationsessioncache_on_user_location_update() != 35023.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationrecorder_get_events() != 40080.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationrecorder_get_recording_json() != 10696.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationrecorder_on_advance_to_next_step() != 2408.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationrecorder_on_get_initial_state() != 42003.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationrecorder_on_route_available() != 10378.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_navigationrecorder_on_user_location_update() != 46975.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_routeadapter_generate_request() != 59943.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_routeadapter_parse_response() != 44207.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_routerequestgenerator_generate_request() != 54518.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_method_routeresponseparser_parse_response() != 57507.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Constructor checksums come last. Every mismatch throws the same message, so the message
    // alone does not say which export differed.
    if (lib.uniffi_ferrostar_checksum_constructor_navigationcontroller_new() != 20114.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_constructor_navigationsession_new() != 62800.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_constructor_navigationsessioncache_new() != 44360.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_constructor_navigationrecorder_new() != 32660.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_constructor_routeadapter_from_well_known_route_provider() != 64199.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ferrostar_checksum_constructor_routeadapter_new() != 13177.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

// Touching both library objects runs their initialization (loading and integrity checks)
fun uniffiEnsureInitialized() {
    // Naming an object as a bare statement forces its initialization without using the value.
    // IntegrityCheckingUniffiLib is named first, so its setup starts before UniffiLib's.
    IntegrityCheckingUniffiLib
    UniffiLib
}

/**
 * Runs block with the receiver and then calls destroy, whether block returns or throws; the caller
 * sees the block's result or its exception. If the receiver is null, block still runs and the safe
 * call skips destroy. Any Throwable from destroy is swallowed so it cannot replace the block's
 * outcome.
 */
inline fun <T : Disposable?, R> T.use(block: (T) -> R) =
    try {
        block(this)
    } finally {
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }

// Use java.lang.ref.Cleaner when the runtime provides it, otherwise fall back to the JNA cleaner
private fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // Only ClassNotFoundException is caught, so any other exception from this probe propagates
        // to the caller of create.
        Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        UniffiJnaCleaner()
    }

// Public interface members begin here.

fun createFerrostarLogger() {
    // There is no result to lift, so the call exists only for its native effect and its status
    // check.
    uniffiRustCall { status ->
        UniffiLib.uniffi_ferrostar_fn_func_create_ferrostar_logger(status)
    }
}

/**
 * Like every public function below, this lowers each argument with its converter, makes one native
 * call through a status-checking helper, and lifts the return value only after the check passes.
 * No error type is declared here, so the null handler is used.
 */
fun createOsrmResponseParser(`polylinePrecision`: UInt): RouteResponseParser {
    return FfiConverterTypeRouteResponseParser.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_ferrostar_fn_func_create_osrm_response_parser(
                FfiConverterUInt.lower(`polylinePrecision`), status)
        }
    )
}

/**
 * Passing ParsingException where a handler is expected refers to that class's companion object,
 * which lifts a native error buffer into a ParsingException. Both byte arrays are lowered as
 * buffers; nothing on the Kotlin side inspects their contents.
 */
@Throws(ParsingException::class)
fun createRouteFromOsrm(`routeData`: ByteArray, `waypointData`: ByteArray, `polylinePrecision`: UInt): Route {
    return FfiConverterTypeRoute.lift(
        uniffiRustCallWithError(ParsingException) { status ->
            UniffiLib.uniffi_ferrostar_fn_func_create_route_from_osrm(
                FfiConverterByteArray.lower(`routeData`),
                FfiConverterByteArray.lower(`waypointData`),
                FfiConverterUInt.lower(`polylinePrecision`), status)
        }
    )
}

/**
 * Unlike createRouteFromOsrm, this takes already-built Waypoint values, lowered as a sequence,
 * instead of raw waypoint bytes. Errors map to ParsingException the same way.
 */
@Throws(ParsingException::class)
fun createRouteFromOsrmRoute(`routeData`: ByteArray, `waypoints`: List<Waypoint>, `polylinePrecision`: UInt): Route {
    return FfiConverterTypeRoute.lift(
        uniffiRustCallWithError(ParsingException) { status ->
            UniffiLib.uniffi_ferrostar_fn_func_create_route_from_osrm_route(
                FfiConverterByteArray.lower(`routeData`),
                FfiConverterSequenceTypeWaypoint.lower(`waypoints`),
                FfiConverterUInt.lower(`polylinePrecision`), status)
        }
    )
}

/**
 * optionsJson may be null and goes through the optional-string converter, while the two required
 * strings use the plain one. A failure to build the generator surfaces as InstantiationException.
 */
@Throws(InstantiationException::class)
fun createValhallaRequestGenerator(`endpointUrl`: String, `profile`: String, `optionsJson`: String?): RouteRequestGenerator {
    return FfiConverterTypeRouteRequestGenerator.lift(
        uniffiRustCallWithError(InstantiationException) { status ->
            UniffiLib.uniffi_ferrostar_fn_func_create_valhalla_request_generator(
                FfiConverterString.lower(`endpointUrl`),
                FfiConverterString.lower(`profile`),
                FfiConverterOptionalString.lower(`optionsJson`), status)
        }
    )
}

/**
 * The whole route is lowered for this call, precision passes through unchanged, and errors come
 * back as ModelException.
 */
@Throws(ModelException::class)
fun getRoutePolyline(`route`: Route, `precision`: UInt): String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(ModelException) { status ->
            UniffiLib.uniffi_ferrostar_fn_func_get_route_polyline(
                FfiConverterTypeRoute.lower(`route`),
                FfiConverterUInt.lower(`precision`), status)
        }
    )
}

/**
 * No error type is declared, so invalid input is not reported here through a typed exception.
 * shouldRecord is lowered as a Boolean after the route and config.
 */
fun createNavigator(`route`: Route, `config`: NavigationControllerConfig, `shouldRecord`: Boolean): Navigator {
    return FfiConverterTypeNavigator.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_ferrostar_fn_func_create_navigator(
                FfiConverterTypeRoute.lower(`route`),
                FfiConverterTypeNavigationControllerConfig.lower(`config`),
                FfiConverterBoolean.lower(`shouldRecord`), status)
        }
    )
}

/**
 * Combines the given conditions into one by passing the whole list to the native side.
 * stepAdvanceOr takes the same input and differs only in which native function it calls.
 */
fun stepAdvanceAnd(`conditions`: List<StepAdvanceCondition>): StepAdvanceCondition {
    return FfiConverterTypeStepAdvanceCondition.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_ferrostar_fn_func_step_advance_and(
                FfiConverterSequenceTypeStepAdvanceCondition.lower(`conditions`), status)
        }
    )
}

/**
 * All three thresholds are UShort, so each is limited to 0..65535 and a negative or larger value
 * cannot be passed. They are lowered in the order shown, which must match the native function's
 * argument order.
 */
fun stepAdvanceDistanceEntryAndExit(`distanceToEndOfStep`: UShort, `distanceAfterEndOfStep`: UShort, `minimumHorizontalAccuracy`: UShort): StepAdvanceCondition {
    return FfiConverterTypeStepAdvanceCondition.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_ferrostar_fn_func_step_advance_distance_entry_and_exit(
                FfiConverterUShort.lower(`distanceToEndOfStep`),
                FfiConverterUShort.lower(`distanceAfterEndOfStep`),
                FfiConverterUShort.lower(`minimumHorizontalAccuracy`), status)
        }
    )
}

/**
 * Takes the same parameters and lowering as stepAdvanceDistanceEntryAndExit; only the native
 * function differs.
 */
fun stepAdvanceDistanceEntryAndSnappedExit(`distanceToEndOfStep`: UShort, `distanceAfterEndOfStep`: UShort, `minimumHorizontalAccuracy`: UShort): StepAdvanceCondition {
    return FfiConverterTypeStepAdvanceCondition.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_ferrostar_fn_func_step_advance_distance_entry_and_snapped_exit(
                FfiConverterUShort.lower(`distanceToEndOfStep`),
                FfiConverterUShort.lower(`distanceAfterEndOfStep`),
                FfiConverterUShort.lower(`minimumHorizontalAccuracy`), status)
        }
    )
}

/**
 * calculationPolicy is lowered by its own converter, after the UShort distance and accuracy
 * thresholds.
 */
fun stepAdvanceDistanceFromStep(`distance`: UShort, `minimumHorizontalAccuracy`: UShort, `calculationPolicy`: DeviationCalculationPolicy): StepAdvanceCondition {
    return FfiConverterTypeStepAdvanceCondition.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_ferrostar_fn_func_step_advance_distance_from_step(
                FfiConverterUShort.lower(`distance`),
                FfiConverterUShort.lower(`minimumHorizontalAccuracy`),
                FfiConverterTypeDeviationCalculationPolicy.lower(`calculationPolicy`), status)
        }
    )
}

fun stepAdvanceDistanceToEndOfStep(`distance`: UShort, `minimumHorizontalAccuracy`: UShort): StepAdvanceCondition {
    return FfiConverterTypeStepAdvanceCondition.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_ferrostar_fn_func_step_advance_distance_to_end_of_step(
                FfiConverterUShort.lower(`distance`),
                FfiConverterUShort.lower(`minimumHorizontalAccuracy`), status)
        }
    )
}

/**
 * Takes no arguments, so the only thing passed to the native call is the status.
 */
fun stepAdvanceManual(): StepAdvanceCondition {
    return FfiConverterTypeStepAdvanceCondition.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_ferrostar_fn_func_step_advance_manual(status)
        }
    )
}

/**
 * Lowers the list the same way as stepAdvanceAnd.
 */
fun stepAdvanceOr(`conditions`: List<StepAdvanceCondition>): StepAdvanceCondition {
    return FfiConverterTypeStepAdvanceCondition.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_ferrostar_fn_func_step_advance_or(
                FfiConverterSequenceTypeStepAdvanceCondition.lower(`conditions`), status)
        }
    )
}

/**
 * Observers are lowered as one sequence after the route and config, matching the native function's
 * argument order.
 */
fun createNavigationSession(`route`: Route, `config`: NavigationControllerConfig, `observers`: List<NavigationObserver>): NavigationSession {
    return FfiConverterTypeNavigationSession.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_ferrostar_fn_func_create_navigation_session(
                FfiConverterTypeRoute.lower(`route`),
                FfiConverterTypeNavigationControllerConfig.lower(`config`),
                FfiConverterSequenceTypeNavigationObserver.lower(`observers`), status)
        }
    )
}

/**
 * The waypoint is built natively from the coordinate, kind and properties; nothing is checked on
 * the Kotlin side before the call.
 */
fun createWaypointWithValhallaProperties(`coordinate`: GeographicCoordinate, `kind`: WaypointKind, `properties`: ValhallaWaypointProperties): Waypoint {
    return FfiConverterTypeWaypoint.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_ferrostar_fn_func_create_waypoint_with_valhalla_properties(
                FfiConverterTypeGeographicCoordinate.lower(`coordinate`),
                FfiConverterTypeWaypointKind.lower(`kind`),
                FfiConverterTypeValhallaWaypointProperties.lower(`properties`), status)
        }
    )
}

/**
 * The state is lowered, advanced by one native call, and lifted as a new value. To step a
 * simulation, pass each returned state into the next call.
 */
fun advanceLocationSimulation(`state`: LocationSimulationState): LocationSimulationState {
    return FfiConverterTypeLocationSimulationState.lift(
        uniffiRustCall { status ->
            UniffiLib.uniffi_ferrostar_fn_func_advance_location_simulation(
                FfiConverterTypeLocationSimulationState.lower(`state`), status)
        }
    )
}

/**
 * resampleDistance is optional and goes through the optional-double converter, so null is passed
 * as absent instead of as a number. Failures come back as SimulationException.
 */
@Throws(SimulationException::class)
fun locationSimulationFromCoordinates(`coordinates`: List<GeographicCoordinate>, `resampleDistance`: Double?, `bias`: LocationBias): LocationSimulationState {
    return FfiConverterTypeLocationSimulationState.lift(
        uniffiRustCallWithError(SimulationException) { status ->
            UniffiLib.uniffi_ferrostar_fn_func_location_simulation_from_coordinates(
                FfiConverterSequenceTypeGeographicCoordinate.lower(`coordinates`),
                FfiConverterOptionalDouble.lower(`resampleDistance`),
                FfiConverterTypeLocationBias.lower(`bias`), status)
        }
    )
}

/**
 * Works the same as the coordinate variant, but the path arrives as an encoded polyline string
 * plus its precision.
 */
@Throws(SimulationException::class)
fun locationSimulationFromPolyline(`polyline`: String, `precision`: UInt, `resampleDistance`: Double?, `bias`: LocationBias): LocationSimulationState {
    return FfiConverterTypeLocationSimulationState.lift(
        uniffiRustCallWithError(SimulationException) { status ->
            UniffiLib.uniffi_ferrostar_fn_func_location_simulation_from_polyline(
                FfiConverterString.lower(`polyline`),
                FfiConverterUInt.lower(`precision`),
                FfiConverterOptionalDouble.lower(`resampleDistance`),
                FfiConverterTypeLocationBias.lower(`bias`), status)
        }
    )
}

/**
 * Starts a simulation from a whole Route. resampleDistance and bias are handled as in the other
 * two variants, and failures come back as SimulationException.
 */
@Throws(SimulationException::class)
fun locationSimulationFromRoute(`route`: Route, `resampleDistance`: Double?, `bias`: LocationBias): LocationSimulationState {
    return FfiConverterTypeLocationSimulationState.lift(
        uniffiRustCallWithError(SimulationException) { status ->
            UniffiLib.uniffi_ferrostar_fn_func_location_simulation_from_route(
                FfiConverterTypeRoute.lower(`route`),
                FfiConverterOptionalDouble.lower(`resampleDistance`),
                FfiConverterTypeLocationBias.lower(`bias`), status)
        }
    )
}

/*
 * Pairs a coordinate and kind with optional raw property bytes, null by default.
 */
package uniffi.ferrostar

data class Waypoint(
    var coordinate: GeographicCoordinate, 
    var kind: WaypointKind, 
    
    var properties: ByteArray? = null
) {
    
    companion object
}

/*
 * Holds a route, its save time, and a trip state that may be null.
 */
package uniffi.ferrostar

import java.util.Date

data class NavigationSessionSnapshot (
    var `savedAt`: Date, 
    var `route`: Route, 
    var `tripState`: TripState?
) {
    companion object
}

/*
 * Models recorded navigation events as two cases: a state update carrying trip state and a
 * serializable step advance condition, or a route update.
 */
package uniffi.ferrostar

sealed class NavigationRecordingEventData {
    data class StateUpdate(
        val `tripState`: TripState, 
        val `stepAdvanceCondition`: SerializableStepAdvanceCondition
    ) : NavigationRecordingEventData() {
        companion object
    }
    
    data class RouteUpdate(
        val `route`: Route
    ) : NavigationRecordingEventData() {
        companion object
    }
    
    companion object
}

/*
 * Sealed hierarchy with two route provider configurations, GraphHopper and Valhalla, each carrying
 * an endpoint URL, a profile and optional options JSON.
 */
package uniffi.ferrostar

sealed class WellKnownRouteProvider {
    
    companion object
    
    /**
     * Unlike Valhalla, GraphHopper also requires a locale and voice units.
     */
    data class GraphHopper(
        val endpointUrl: String, 
        val profile: String, 
        val locale: String, 
        val voiceUnits: GraphHopperVoiceUnits, 
        val optionsJson: String? = null
    ) : WellKnownRouteProvider() {
        
        companion object
    }
    
    data class Valhalla(
        val endpointUrl: String, 
        val profile: String, 
        val optionsJson: String? = null
    ) : WellKnownRouteProvider() {
        
        companion object
    }
    

}

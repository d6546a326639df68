/*
 * Holds one visual instruction's display text, optional maneuver details, roundabout exit angle,
 * lane data and exit numbers.
 */
package uniffi.ferrostar

data class VisualInstructionContent(
    var text: String, 
    
    var maneuverType: ManeuverType?, 
    
    var maneuverModifier: ManeuverModifier?, 
    
    var roundaboutExitDegrees: kotlin.UShort?, 
    
    var laneInfo: List<LaneInfo>?, 
    
    var exitNumbers: List<String>
) {
    
    companion object
}

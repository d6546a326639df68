package uniffi.ferrostar

/**
 * Settings for waypoint and step advancing, route deviation tracking and snapped course filtering.
 */
data class NavigationControllerConfig (
    /**
     * Determines how waypoints are advanced.
     */
    var `waypointAdvance`: WaypointAdvanceMode, 
    /**
     * Step advance condition used for all steps except for the arrival.
     */
    var `stepAdvanceCondition`: StepAdvanceCondition, 
    /**
     *  Step advance condition used for the arrival step.
     */
    var `arrivalStepAdvanceCondition`: StepAdvanceCondition, 
    /**
     * The type and configuration for route deviation tracking.
     */
    var `routeDeviationTracking`: RouteDeviationTracking, 
    /**
     * The type of course filtering to be performed on snapped location course values.
     */
    var `snappedLocationCourseFiltering`: CourseFiltering
) : Disposable {
    /**
     * Destroys all five fields, including both step advance conditions, so none should be reused
     * after this call.
     */
    override fun destroy() {
        Disposable.destroy(
            this.`waypointAdvance`, 
            this.`stepAdvanceCondition`, 
            this.`arrivalStepAdvanceCondition`, 
            this.`routeDeviationTracking`, 
            this.`snappedLocationCourseFiltering`
        )
    }
    
    companion object
}

/*
 * Pairs a trip state with its step advance condition; destroy passes both fields to
 * Disposable.destroy.
 */
package uniffi.ferrostar

data class NavState (
    var `tripState`: TripState, 
    var `stepAdvanceCondition`: StepAdvanceCondition
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`tripState`, 
            this.`stepAdvanceCondition`
        )
    }
    
    companion object
}

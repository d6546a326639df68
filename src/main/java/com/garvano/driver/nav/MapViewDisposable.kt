/*
 * Tears down a map view and its controller when a Compose effect is disposed. It reports a null
 * controller, removes the lifecycle observer and destroys the controller, then steps the MapView
 * down only if it was marked created.
 */
package com.garvano.driver.nav

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.garvano.driver.nav.map.NavMapController
import kotlin.jvm.internal.Ref
import org.maplibre.android.maps.MapView

private class MapViewDisposable(
    private val onController: (NavMapController?) -> Unit,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val controller: NavMapController,
    private val created: Ref.BooleanRef,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        onController(null)
        lifecycleOwner.lifecycle.removeObserver(observer)
        controller.destroy()
        if (created.element) {
            val s = lifecycleOwner.lifecycle.currentState
            // Pause and stop run only for states the owner has reached, so a STARTED owner skips
            // onPause but still gets onStop.
            if (s.isAtLeast(Lifecycle.State.RESUMED)) mapView.onPause()
            if (s.isAtLeast(Lifecycle.State.STARTED)) mapView.onStop()
            mapView.onDestroy()
        }
    }
}

/*
 * Sets the controller's "back" and "end" chrome rects to null when the Compose effect is disposed.
 */
package com.garvano.driver.nav

import androidx.compose.runtime.DisposableEffectResult
import com.garvano.driver.nav.map.NavMapController

private class ChromeRectDisposable(private val controller: NavMapController) : DisposableEffectResult {
    override fun dispose() {
        controller.setChromeRect("back", null)
        controller.setChromeRect("end", null)
    }
}

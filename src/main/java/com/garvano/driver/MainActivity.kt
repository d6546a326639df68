package com.garvano.driver

import android.os.Bundle
import com.garvano.driver.nav.HTNavPlugin
import com.garvano.driver.nav.NavRoot
import com.getcapacitor.BridgeActivity
import ee.talteza.nativepurchases.NativePurchasesPlugin

/** The app: Capacitor's web view with the HTNav map host beside it (layout capacitor_bridge_layout_main). */
class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Plug-ins go in before the bridge is built in super.onCreate.
        registerPlugin(HTNavPlugin::class.java)
        registerPlugin(NativePurchasesPlugin::class.java)
        super.onCreate(savedInstanceState)
        NavRoot.attach(this)
    }

    // The native map takes Back first (it closes itself); the web view gets what it leaves.
    @Deprecated("Back reaches the map before the default handling")
    override fun onBackPressed() {
        if (NavRoot.from(this)?.handleBack() != true) super.onBackPressed()
    }
}

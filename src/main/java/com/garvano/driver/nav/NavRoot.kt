/*
 * Swaps a Compose map screen in and out of an activity's view tree in place of a web view, and
 * adds a small navigation pill overlay. attach finds the host frames by id and stores one instance
 * as a tag on the root frame, so later attach or from calls return that same object. showMap
 * builds the map view once and then only toggles visibility; hideMap and handleBack reverse this.
 * Shared Compose states for the style URLs and mapShown let later calls restyle the existing map
 * and tell the pill when to hide.
 */
package com.garvano.driver.nav

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.garvano.driver.R
import com.garvano.driver.nav.map.HtMapHttp
import com.garvano.driver.nav.map.NavMapController
import com.garvano.driver.nav.ui.MiniNavPill
import com.garvano.driver.nav.ui.NavLayout

class NavRoot private constructor(
    private val activity: Activity,
    private val root: FrameLayout,
    private val mapHost: FrameLayout,
    private val webView: View,
) {
    /**
     * Stays set after hideMap, so a later showMap reuses the same composition.
     */
    private var composeView: ComposeView? = null
    private var pillView: ComposeView? = null
    /**
     * Filled by NavMapScreen's onController callback and stays null until the composition reports
     * a controller.
     */
    var controller: NavMapController? = null
        private set

    /**
     * Fired only on a real change, because showMap and hideMap both check isMapVisible first.
     */
    var onVisibilityChanged: ((Boolean) -> Unit)? = null

    private val styleUrl = mutableStateOf("https://tiles.openfreemap.org/styles/liberty")
    private val styleUrlNight = mutableStateOf<String?>(null)
    /**
     * Mirrors mapHost visibility as Compose state so the pill recomposes when the map opens or
     * closes.
     */
    private val mapShown = mutableStateOf(false)

    /**
     * GONE and INVISIBLE both count as hidden.
     */
    val isMapVisible: Boolean get() = mapHost.visibility == View.VISIBLE
    val isMapCreated: Boolean get() = composeView != null

    fun showMap(style: String) = showMap(NavFlags(mapStyle = style), serverUrl = null)

    fun showMap(flags: NavFlags, serverUrl: String?) {
        styleUrl.value = flags.mapStyle
        styleUrlNight.value = flags.mapStyleNight
        // Runs on every call, before the view is created or shown.
        HtMapHttp.install(activity, serverUrl, flags.ownTiles)
        if (composeView == null) {
            val v = ComposeView(activity).apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    val s by styleUrl
                    val sn by styleUrlNight
                    // s and sn are read from state, so setStyle recomposes this screen with new
                    // URLs instead of building a new view.
                    NavMapScreen(s, sn, onClose = { hideMap() }, onController = {
                        controller = it
                        NavEngineHost.map = it
                    })
                }
            }
            composeView = v
            mapHost.addView(v, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        // A second showMap while visible only updates styles. The web view goes INVISIBLE rather
        // than GONE, so it keeps its layout under the map.
        if (!isMapVisible) {
            mapHost.visibility = View.VISIBLE
            mapShown.value = true
            webView.visibility = View.INVISIBLE
            onVisibilityChanged?.invoke(true)
        }
    }

    /**
     * Before showMap first runs, these values are simply what the map starts with.
     */
    fun setStyle(flags: NavFlags) {
        styleUrl.value = flags.mapStyle
        styleUrlNight.value = flags.mapStyleNight
    }

    fun hideMap() {
        if (!isMapVisible) return
        // The web view is made visible before requestFocus, since a hidden view cannot take focus.
        webView.visibility = View.VISIBLE
        mapHost.visibility = View.GONE
        webView.requestFocus()
        mapShown.value = false
        onVisibilityChanged?.invoke(false)
    }

    fun ensurePill(onTap: () -> Unit) {
        // Built at most once; onTap from later calls is ignored.
        if (pillView != null) return
        // With no overlay host, pillView stays null, so a later call can still build the pill.
        val overlay = activity.findViewById<FrameLayout?>(R.id.ht_overlay_host) ?: return
        val nightOut = mutableStateOf(false)
        val v = ComposeView(activity).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val ui by NavEngineHost.engine(activity).ui.collectAsState()
                // For example, an active session with the map open gives show = false, so the pill
                // is hidden.
                val show = ui.active && !mapShown.value
                // The map's own day/night mode wins over the system theme once a map exists.
                val systemDark = isSystemInDarkTheme()
                val night = controller?.ui?.night ?: systemDark
                nightOut.value = night
                // Keyed on show, so the overlay's visibility is reset only when show flips.
                LaunchedEffect(show) { overlay.visibility = if (show) View.VISIBLE else View.GONE }
                if (show) MiniNavPill(ui, nightOut.value, onTap = onTap)
            }
        }
        pillView = v
        overlay.addView(v, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Returns true only when the back press was used to close the map.
     */
    fun handleBack(): Boolean {
        if (!isMapVisible) return false
        hideMap()
        return true
    }

    companion object {
        val debugLayout = mutableStateOf<NavLayout?>(null)
        val debugPanel = mutableStateOf<Boolean?>(null)
        val debugSheet = mutableStateOf<String?>(null)

        @JvmStatic
        fun attach(activity: Activity): NavRoot? {
            val root = activity.findViewById<FrameLayout?>(R.id.ht_nav_root) ?: return null
            (root.getTag(R.id.ht_nav_root) as? NavRoot)?.let { return it }
            // Reached only when the root has no cached instance; any missing view yields null with
            // nothing cached.
            val mapHost = activity.findViewById<FrameLayout?>(R.id.ht_map_host) ?: return null
            val webView = activity.findViewById<View?>(R.id.webview) ?: return null
            return NavRoot(activity, root, mapHost, webView).also { root.setTag(R.id.ht_nav_root, it) }
        }

        /**
         * Never creates an instance; returns null until attach has succeeded for this activity.
         */
        @JvmStatic
        fun from(activity: Activity?): NavRoot? =
            activity?.findViewById<FrameLayout?>(R.id.ht_nav_root)?.getTag(R.id.ht_nav_root) as? NavRoot

        fun isDebuggable(activity: Activity): Boolean =
            (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
}

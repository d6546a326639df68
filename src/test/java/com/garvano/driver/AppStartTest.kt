package com.garvano.driver

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.widget.FrameLayout
import com.garvano.driver.nav.NavEngineHost
import com.garvano.driver.nav.NavRoot
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start and the flag, load-override and settings calls that the page makes first. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun startsWithTheWebViewAndAnswersFlagsThroughTheBridge(): Unit = AppRun().use { app ->
        val flags = app.listen("flags")
        // The listener is registered while the activity is only created, so a flags event sent
        // from start onward is recorded.
        app.controller.start().resume().visible()
        // awaitEvent takes the latest event with fetched true and passes over earlier ones.
        val event = app.awaitEvent(flags, "flags event") { it.optBoolean("fetched") }
        assertTrue(event.getBoolean("nativeMap"))
        // The WebView must now sit under the ht_nav_root container.
        assertSame(app.activity.findViewById<FrameLayout>(R.id.ht_nav_root), app.activity.bridge.webView.parent)

        val answer = app.call("flags")
        assertTrue(answer.getBoolean("success"))
        assertEquals(event.getString("styleUrl"), answer.getJSONObject("data").getString("styleUrl"))

        // The README's start command keeps this picture of the window.
        val window = app.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, and the PNG goes under target/ in the
        // working directory.
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(shot))
        File("target").mkdirs()
        File("target/app-start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun refreshFlagsTurnsTheMapOffOnGoneOrATooOldApp() {
        // Each server setup needs its own AppRun: first flags answering 404, then a minimum native
        // version of 999.0.
        AppRun { it.set("flagsStatus", 404) }.use { app ->
            app.controller.start().resume().visible()
            val off = app.call("refreshFlags").getJSONObject("data")
            assertFalse(off.getBoolean("nativeMap"))
            assertTrue(off.getBoolean("fetched"))
        }
        AppRun { it.set("minNativeVersion", "999.0") }.use { app ->
            app.controller.start().resume().visible()
            assertFalse(app.call("refreshFlags").getJSONObject("data").getBoolean("nativeMap"))
        }
    }

    @Test
    fun roadPagesOfOurOwnOriginOpenTheNativeMapWhichFollowsTheTheme(): Unit = AppRun().use { app ->
        app.controller.start().resume().visible()
        app.call("refreshFlags")
        val htNav = app.plugin()
        // Each null is one way a load is not taken over: a page that is not a road page, a foreign
        // host, and plain http.
        assertNull(htNav.shouldOverrideLoad(Uri.parse("https://localhost:18443/d/abc/settings")))
        assertNull(htNav.shouldOverrideLoad(Uri.parse("https://elsewhere.example/d/abc/road")))
        assertNull(htNav.shouldOverrideLoad(Uri.parse("http://localhost:18443/d/abc/road")))
        // The https road page, with its host in capitals, is taken over and the map then shows.
        assertTrue(app.activity.bridge.launchIntent(Uri.parse("https://LOCALHOST/d/abc/road")))
        // await polls until it gets a value other than null, so takeIf turns a false visibility
        // into another round.
        assertTrue(app.await("map shown") { NavRoot.from(app.activity)?.isMapVisible?.takeIf { it } })

        // The theme setting reaches the map that is now up.
        assertTrue(app.call("setTheme", JSONObject().put("theme", "night")).getBoolean("success"))
        // until moves the looper clock on between checks, because the map applies the theme
        // through delayed work.
        app.until("night map") { NavEngineHost.map?.ui?.night == true }
        // NavEngineHost is static, so the theme goes back to auto for later tests.
        app.call("setTheme", JSONObject().put("theme", "auto"))
    }

    @Test
    fun settingsRejectBadValuesAndReachTheEngine(): Unit = AppRun().use { app ->
        app.controller.start().resume().visible()
        for ((method, key) in listOf("setUnits" to "units", "setLang" to "lang", "setTheme" to "theme")) {
            val bad = app.call(method, JSONObject().put(key, "klingon"))
            assertFalse(bad.getBoolean("success"))
            assertEquals("BAD_ARGS", bad.getJSONObject("error").getString("code"))
        }
        val engine = NavEngineHost.engine(app.activity)
        assertTrue(app.call("setLang", JSONObject().put("lang", "es")).getBoolean("success"))
        // The accepted language shows up in the engine's UI state. It is then set back to en.
        assertEquals("es", engine.ui.value.lang)
        app.call("setLang", JSONObject().put("lang", "en"))
        assertTrue(app.call("setTheme", JSONObject().put("theme", "night")).getBoolean("success"))
    }
}

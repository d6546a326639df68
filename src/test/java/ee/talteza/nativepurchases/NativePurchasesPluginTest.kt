/*
 * Calls restorePurchases on the NativePurchases plugin through AppRun under Robolectric and checks
 * the JSON it answers with: success with data.purchases when billing answers, and success false
 * with error.message and error.code when it fails. BillingStandIn.own adds purchase JSON under a
 * product type, and failWith makes billing answer with a response code and message. resetBilling
 * clears BillingStandIn after each test so one test's purchases or failure do not reach the next.
 */
package ee.talteza.nativepurchases

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingStandIn
import com.garvano.driver.AppRun
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** restorePurchases as the page calls it through the app's bridge, with the billing stand-in behind it. */
@RunWith(RobolectricTestRunner::class)
class NativePurchasesPluginTest {

    @After
    fun resetBilling() = BillingStandIn.reset()

    @Test
    fun restoreResolvesWithWhatTheUserOwns() = AppRun().use { app ->
        app.controller.start().resume().visible()
        val unpaid = app.call("restorePurchases", plugin = "NativePurchases")
        assertTrue(unpaid.getBoolean("success"))
        assertEquals(0, unpaid.getJSONObject("data").getJSONArray("purchases").length())

        // The in-app purchase comes first in the answer, and its single productId comes back
        // inside a productIds array.
        BillingStandIn.own(BillingClient.ProductType.INAPP, """{"orderId":"GPA.1","productId":"pro","purchaseToken":"t1"}""")
        BillingStandIn.own(BillingClient.ProductType.SUBS, """{"orderId":"GPA.2","productIds":["monthly"],"purchaseToken":"t2"}""")
        val paid = app.call("restorePurchases", plugin = "NativePurchases").getJSONObject("data").getJSONArray("purchases")
        assertEquals(2, paid.length())
        assertEquals("pro", paid.getJSONObject(0).getJSONArray("productIds").getString(0))
        assertEquals("t2", paid.getJSONObject(1).getString("purchaseToken"))
    }

    @Test
    fun restoreRejectsWithTheBillingError() = AppRun().use { app ->
        app.controller.start().resume().visible()
        BillingStandIn.failWith(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Play Store unreachable")
        val answer = app.call("restorePurchases", plugin = "NativePurchases")
        assertFalse(answer.getBoolean("success"))
        assertEquals("Play Store unreachable", answer.getJSONObject("error").getString("message"))
        // The code arrives as a string; SERVICE_DISCONNECTED is -1 in the Play Billing library.
        assertEquals("-1", answer.getJSONObject("error").getString("code"))
    }
}

package ee.talteza.nativepurchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStandIn;
import com.garvano.driver.MainActivity;
import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativePurchasesPluginTest {
    private WebView webView;
    private int calls;

    @Before
    public void startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @After
    public void resetBilling() {
        BillingStandIn.reset();
    }

    @Test
    public void restoreResolvesWithWhatTheUserOwns() throws Exception {
        JSONObject unpaid = restorePurchases();
        assertTrue(unpaid.getBoolean("success"));
        assertEquals(0, unpaid.getJSONObject("data").getJSONArray("purchases").length());

        BillingStandIn.own(BillingClient.ProductType.INAPP, "{\"orderId\":\"GPA.1\",\"productId\":\"pro\",\"purchaseToken\":\"t1\"}");
        BillingStandIn.own(BillingClient.ProductType.SUBS, "{\"orderId\":\"GPA.2\",\"productIds\":[\"monthly\"],\"purchaseToken\":\"t2\"}");
        JSONArray paid = restorePurchases().getJSONObject("data").getJSONArray("purchases");
        assertEquals(2, paid.length());
        assertEquals("pro", paid.getJSONObject(0).getJSONArray("productIds").getString(0));
        assertEquals("t2", paid.getJSONObject(1).getString("purchaseToken"));
    }

    @Test
    public void restoreRejectsWithTheBillingError() throws Exception {
        BillingStandIn.failWith(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Play Store unreachable");
        JSONObject answer = restorePurchases();
        assertFalse(answer.getBoolean("success"));
        assertEquals("Play Store unreachable", answer.getJSONObject("error").getString("message"));
        assertEquals("-1", answer.getJSONObject("error").getString("code"));
    }

    // Posts what the page's Capacitor.Plugins.NativePurchases.restorePurchases() posts and returns the
    // answer the bridge hands back to the web view.
    private JSONObject restorePurchases() throws Exception {
        String callbackId = "restore-" + (++calls);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", "NativePurchases")
            .put("methodName", "restorePurchases")
            .put("options", new JSONObject());
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        String prefix = "window.Capacitor.fromNative(";
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix) && script.contains("\"" + callbackId + "\"")) {
                return new JSONObject(script.substring(prefix.length(), script.length() - 1));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + callbackId);
    }
}

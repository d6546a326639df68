/*
 * Restores a user's existing Play purchases for the Capacitor web layer. load builds and connects
 * one billing client, which restorePurchases later queries once per product type. Each answer
 * appends its purchases to a shared array or records the first failure, then posts to the main
 * looper. restorePurchasesCallback counts answers down and settles the call at most once: it
 * rejects on the first failure, and otherwise resolves with every purchase after the last answer.
 */
package ee.talteza.nativepurchases;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

@CapacitorPlugin(name = "NativePurchases")
public class NativePurchasesPlugin extends Plugin {
    /**
     * Each entry gets its own purchase query, and the array's length is the number of answers
     * restorePurchases waits for.
     */
    private static final String[] PRODUCT_TYPES = { BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS };

    private BillingClient billingClient;

    @Override
    public void load() {
        // Play refuses a client without a purchases listener and pending-purchase support; purchases
        // are only restored here, so updates are not acted on.
        billingClient = BillingClient.newBuilder(getContext())
            .setListener((result, purchases) -> {})
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build();
        // A query made before setup finishes is answered SERVICE_DISCONNECTED and rejects the call.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {}

            @Override
            public void onBillingServiceDisconnected() {}
        });
    }

    @PluginMethod
    public void restorePurchases(PluginCall call) {
        // Answers still outstanding; it starts at 2, one for each product type.
        AtomicInteger pending = new AtomicInteger(PRODUCT_TYPES.length);
        // Set by whichever answer settles the call, so resolve or reject happens at most once.
        AtomicBoolean settled = new AtomicBoolean(false);
        // Keeps only the first failing result, because compareAndSet(null, ...) ignores later
        // ones.
        AtomicReference<BillingResult> failure = new AtomicReference<>();
        JSONArray purchases = new JSONArray();
        Handler main = new Handler(Looper.getMainLooper());
        PurchasesResponseListener answer = (result, list) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Answers can arrive on different threads, so appends to the shared array are
                // serialized on it.
                synchronized (purchases) {
                    for (Purchase purchase : list) {
                        JSObject item = new JSObject();
                        // Each purchase is reported with its product id list, order id and
                        // purchase token.
                        item.put("productIds", new JSONArray(purchase.getProducts()));
                        item.put("orderId", purchase.getOrderId());
                        item.put("purchaseToken", purchase.getPurchaseToken());
                        purchases.put(item);
                    }
                }
            } else {
                failure.compareAndSet(null, result);
            }
            // Settling is posted to the main looper only after this answer's purchases or failure
            // are recorded.
            main.post(new NativePurchasesPlugin$$ExternalSyntheticLambda10(this, pending, settled, failure, call, purchases));
        };
        for (String type : PRODUCT_TYPES) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), answer);
        }
    }

    static void restorePurchasesCallback(
        NativePurchasesPlugin plugin,
        AtomicInteger pending,
        AtomicBoolean settled,
        AtomicReference<BillingResult> failure,
        PluginCall call,
        JSONArray purchases
    ) {
        // With two types: a first OK answer leaves 1 and returns, and a second OK answer leaves 0,
        // wins settled and resolves with both lists. If the first answer fails instead, it settles
        // and rejects at once. The second answer then reaches 0 but loses compareAndSet and
        // returns.
        int left = pending.decrementAndGet();
        BillingResult failed = failure.get();
        // One failed answer settles the call at once; the answers still to come find it settled.
        if ((failed == null && left > 0) || !settled.compareAndSet(false, true)) {
            return;
        }
        if (failed != null) {
            // The reject code is the numeric Play response code, as text.
            call.reject(failed.getDebugMessage(), String.valueOf(failed.getResponseCode()));
            return;
        }
        JSObject ret = new JSObject();
        ret.put("purchases", purchases);
        call.resolve(ret);
    }
}

// Stands in for com.android.billingclient.api.BillingClient of Google Play Billing
// (com.android.billingclient:billing), which needs the Play Store on a device. This store holds no
// purchases for the user, so every query answers unpaid.
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    // Package-visible so that only code in this package, which lies among the tests, can give the
    // user purchases (product type -> purchases) or make the service answer with an error.
    static final Map<String, List<Purchase>> owned = new HashMap<>();
    static BillingResult failure;

    private boolean connected;

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
    }

    private BillingClient() {}

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (failure != null) {
            listener.onQueryPurchasesResponse(failure, new ArrayList<>());
        } else if (!connected) {
            listener.onQueryPurchasesResponse(
                new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected."), new ArrayList<>());
        } else {
            List<Purchase> purchases = new ArrayList<>(owned.getOrDefault(params.productType, new ArrayList<>()));
            listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
        }
    }

    public static final class Builder {
        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}

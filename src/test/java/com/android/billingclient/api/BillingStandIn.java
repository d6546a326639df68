package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONException;

/** Reaches the billing stand-in's package-visible store, so that only tests can make it paid or failing. */
public final class BillingStandIn {
    private BillingStandIn() {}

    public static void own(String productType, String purchaseJson) throws JSONException {
        BillingClient.owned.computeIfAbsent(productType, type -> new ArrayList<>()).add(new Purchase(purchaseJson, ""));
    }

    public static void failWith(int responseCode, String debugMessage) {
        BillingClient.failure = new BillingResult(responseCode, debugMessage);
    }

    public static void reset() {
        BillingClient.owned.clear();
        BillingClient.failure = null;
    }
}

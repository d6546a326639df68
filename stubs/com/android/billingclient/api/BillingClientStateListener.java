// Stands in for com.android.billingclient.api.BillingClientStateListener of Google Play Billing
// (com.android.billingclient:billing).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

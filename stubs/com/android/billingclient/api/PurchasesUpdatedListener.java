// Stands in for com.android.billingclient.api.PurchasesUpdatedListener of Google Play Billing
// (com.android.billingclient:billing). The stand-in never sells, so it never calls this.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

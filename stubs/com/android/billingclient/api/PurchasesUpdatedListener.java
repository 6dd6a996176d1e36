/*
 * Stand-in for the Google Play Billing library (version 3 API, the one BillingManager calls); the
 * real library is not served by the registries this project builds from. See BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}

/*
 * Stand-in for the Google Play Billing library (version 3 API, the one BillingManager calls); the
 * real library is not served by the registries this project builds from. See BillingClient.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}

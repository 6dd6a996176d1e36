/*
 * Stand-in for the Google Play Billing library (version 3 API, the one BillingManager calls); the
 * real library is not served by the registries this project builds from. See BillingClient.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    final String type;

    public SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }
}

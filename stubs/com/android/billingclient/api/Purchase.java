/*
 * Stand-in for the Google Play Billing library (version 3 API, the one BillingManager calls); the
 * real library is not served by the registries this project builds from. See BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String sku;
    final String type;
    private final String purchaseToken;
    private final int purchaseState;

    public Purchase(String sku, String type, String purchaseToken, int purchaseState) {
        this.sku = sku;
        this.type = type;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public static class PurchasesResult {
        private final BillingResult result;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult result, List<Purchase> purchasesList) {
            this.result = result;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return result.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}

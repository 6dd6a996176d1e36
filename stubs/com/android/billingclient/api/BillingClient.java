/*
 * Stand-in for the Google Play Billing library's client (version 3 API, the one BillingManager
 * calls); the real library is not served by the registries this project builds from. It connects
 * at once and answers a product query with a product for each SKU that the query asks for. It
 * never takes a payment: the purchase flow only notes the SKU for a test to read and answers
 * USER_CANCELED, and the list of purchases stays empty unless a test's own call adds to it.
 * Answers come on the main thread, after the call, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_ALREADY_OWNED = 7;
    }

    /** This user's purchases, which only a test's own call adds to, and the launched flows' SKUs. */
    public static final List<Purchase> purchases = new ArrayList<>();
    public static final List<String> launchedSkus = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            found.add(new SkuDetails(sku));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String type) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.type.equals(type)) {
                found.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        launchedSkus.add(params.skuDetails.getSku());
        final BillingResult canceled = new BillingResult(BillingResponseCode.USER_CANCELED);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(canceled, null);
            }
        });
        return canceled;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        for (Purchase purchase : new ArrayList<>(purchases)) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchases.remove(purchase);
            }
        }
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
    }
}

/*
 * Runnable that sends one SKU detail query for a BillingManager, attaching a QueryResultListener
 * that stores the results and then runs onDone.
 */
package ru.quavilio.system_app_manager.billing;

import com.android.billingclient.api.SkuDetailsParams;

class PurchaseQuery implements Runnable {
	final SkuDetailsParams.Builder builder;
	final BillingManager manager;
	final Runnable onDone;

	PurchaseQuery(BillingManager manager, SkuDetailsParams.Builder builder, String skuType, Runnable onDone) {
		this.manager = manager;
		this.builder = builder;
		this.onDone = onDone;
	}

	@Override
	public void run() {
		// Skips the query when the manager has disconnected and dropped its client.
		if (manager.billingClient != null)
		manager.billingClient.querySkuDetailsAsync(builder.build(), new QueryResultListener(PurchaseQuery.this));
	}
}

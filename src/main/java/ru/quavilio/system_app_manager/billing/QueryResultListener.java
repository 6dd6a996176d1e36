/*
 * Receives SKU detail replies and stores each returned SkuDetails in the manager's map under its
 * SKU. It then continues the query chain, or, on the last query, tells the listener when no
 * purchases are recorded.
 */
package ru.quavilio.system_app_manager.billing;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

class QueryResultListener implements SkuDetailsResponseListener {
	final PurchaseQuery query;

	QueryResultListener(PurchaseQuery query) {

		this.query = query;
	}

	@Override
	public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
		// A failed or empty reply adds nothing, but the chain below still continues.
		if (result.getResponseCode() == BillingResponseCode.OK && list != null && list.size() > 0) {
			for (SkuDetails skuDetails : list) {
				query.manager.skuDetails.put(skuDetails.getSku(), skuDetails);
			}
		}
		if (query.onDone != null)
			query.onDone.run();
		else {
			if (query.manager.purchases.size() == 0 && query.manager.listener != null)
				query.manager.listener.onNoPurchases();
		}
	}
}

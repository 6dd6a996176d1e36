/*
 * Wraps the billing client for the app. On construction it connects, then fetches SKU details for
 * subscriptions and then for in-app items into skuDetails, and reloads owned purchases. Owned
 * purchases, whether reloaded or delivered through onPurchasesUpdated, pass through
 * processPurchases: it records PURCHASED ones, reports an "ad_free" purchase to the listener (or
 * holds it until a listener is set), consumes "donate" and acknowledges the rest. Client calls go
 * through runWhenConnected, which restarts the connection when the connected flag is false.
 * PurchaseQuery and QueryResultListener read purchases, skuDetails, listener and billingClient
 * directly as package fields.
 */
package ru.quavilio.system_app_manager.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.quavilio.system_app_manager.R;

public class BillingManager implements PurchasesUpdatedListener {
	List<Purchase> purchases = new ArrayList<>();
	Map<String, SkuDetails> skuDetails = new HashMap<>();
	BillingListener listener;
	BillingClient billingClient;
	/**
	 * connected is set only by the setup and disconnect callbacks, and runWhenConnected relies on
	 * it rather than asking the client; adFreePending remembers an "ad_free" purchase recorded
	 * while no listener was set.
	 */
	private boolean connected, adFreePending = false;
	/**
	 * Tokens whose consume has already been started, so a purchase seen again by a later refresh
	 * is not consumed twice; it is created on the first consume and never cleared.
	 */
	private Set<String> pendingConsumes;

	public BillingManager(Context context) {
		BillingClient.Builder builder = BillingClient.newBuilder(context);
		builder.enablePendingPurchases();
		// Registering this object as the listener sends every purchase result to
		// onPurchasesUpdated.
		builder.setListener(this);
		billingClient = builder.build();
		connect();
	}

	/**
	 * Resets skuDetails and chains two detail queries: subscriptions first, then in-app items from
	 * the Runnable that runs after the first reply. Only the second query has no onDone, so only
	 * its reply can report onNoPurchases. With SkuLists, the subs list is empty and the in-app
	 * list holds "ad_free" and "donate".
	 */
	private void queryAllPurchases() {
		skuDetails = new HashMap<>();
		List<String> skuList = SkuLists.skusFor("subs");
		SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
		builder.setSkusList(skuList);
		builder.setType("subs");
		queryPurchases(builder, "subs", new Runnable() {
			@Override
			public void run() {
				List<String> skuList = SkuLists.skusFor("inapp");
				SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
				builder.setSkusList(skuList);
				builder.setType("inapp");
				queryPurchases(builder, "inapp", null);
			}
		});
	}

	/**
	 * Runs the detail query now, or after the next successful connection.
	 */
	private void queryPurchases(SkuDetailsParams.Builder builder, final String skuType, final Runnable onDone) {
		runWhenConnected(new PurchaseQuery(this, builder, skuType, onDone));
	}

	/**
	 * onConnected runs only after an OK setup. Every setup result, OK or not, then goes through
	 * handleError, so SERVICE_DISCONNECTED leads to connect being tried again. A lost service only
	 * clears connected, so the next runWhenConnected reconnects.
	 */
	private void startConnection(final Runnable onConnected) {
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				if (result.getResponseCode() == BillingResponseCode.OK) {
					connected = true;
					if (onConnected != null)
						onConnected.run();
				}
				handleError(result);
			}

			@Override
			public void onBillingServiceDisconnected() {
				connected = false;
			}
		});
	}

	/**
	 * Sends the purchase token for acknowledgement once connected.
	 */
	private void acknowledge(final Purchase purchase) {
		runWhenConnected(new Runnable() {
			@Override
			public void run() {
				AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
				builder.setPurchaseToken(purchase.getPurchaseToken());
				AcknowledgePurchaseParams params = builder.build();
				billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult result) {
						result.getResponseCode();
					}
				});
			}
		});
	}

	/**
	 * Asks the client whether subscriptions are supported; when they are not, the listener, if
	 * set, gets err_subscription_not_supported. Returns false when there is no client, which is
	 * the state after disconnect.
	 */
	private boolean isSubscriptionSupported() {
		if (billingClient == null) {
			return false;
		}
		BillingResult result = billingClient.isFeatureSupported("subscriptions");
		if (result.getResponseCode() != BillingResponseCode.OK) {
			if (listener != null)
				listener.onError(R.string.err_subscription_not_supported);
		}
		return result.getResponseCode() == BillingResponseCode.OK;
	}

	/**
	 * Starts a connection only when the client is not ready. After a successful setup it reloads
	 * SKU details and owned purchases, and both run at once because connected is already true.
	 */
	private void connect() {
		if (!billingClient.isReady()) {
			startConnection(new Runnable() {
				@Override
				public void run() {
					queryAllPurchases();
					refreshPurchases();
				}
			});
		}
	}

	/**
	 * When connected is false, the runnable is handed to startConnection and runs only if setup
	 * succeeds; a failed setup drops it.
	 */
	private void runWhenConnected(final Runnable runnable) {
		if (connected) {
			runnable.run();
		} else {
			startConnection(runnable);
		}
	}

	/**
	 * Skips a token that is already in pendingConsumes. Otherwise it records the token before the
	 * async consume, so a second call made before the reply is also ignored. Example: a refresh
	 * that lists the same "donate" token twice consumes it once.
	 */
	private void consume(final Purchase purchase) {
		if (pendingConsumes == null) {
			pendingConsumes = new HashSet<>();
		} else if (pendingConsumes.contains(purchase.getPurchaseToken())) {
			return;
		}
		pendingConsumes.add(purchase.getPurchaseToken());

		final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult result, String token) {
				result.getResponseCode();
			}
		};

		runWhenConnected(new Runnable() {
			@Override
			public void run() {
				ConsumeParams.Builder builder = ConsumeParams.newBuilder();
				builder.setPurchaseToken(purchase.getPurchaseToken());
				ConsumeParams params = builder.build();
				billingClient.consumeAsync(params, consumeListener);
			}
		});

	}

	/**
	 * Adds the purchase to purchases. For "ad_free" it notifies the listener now, or sets
	 * adFreePending so that setListener can deliver it later.
	 */
	private void recordPurchase(Purchase purchase) {
		purchases.add(purchase);
		if (purchase.getSku().equals("ad_free")) {
			if (listener != null) {
				listener.onAdFreeRestored();
			} else {
				adFreePending = true;
			}
		}
	}

	/**
	 * Maps a response code to follow-up work. ITEM_ALREADY_OWNED reloads purchases so the owned
	 * item gets processed. SERVICE_UNAVAILABLE and SERVICE_DISCONNECTED report an error string to
	 * the listener, and SERVICE_DISCONNECTED also reconnects. OK, USER_CANCELED and any other code
	 * do nothing.
	 */
	private void handleError(BillingResult result) {
		switch (result.getResponseCode()) {
			case BillingResponseCode.OK:
				break;
			case BillingResponseCode.ITEM_ALREADY_OWNED:
				refreshPurchases();
				break;
			case BillingResponseCode.USER_CANCELED:
				break;
			case BillingResponseCode.SERVICE_UNAVAILABLE:
				if (listener != null)
					listener.onError(R.string.err_no_internet);
				break;
			case BillingResponseCode.SERVICE_DISCONNECTED:
				if (listener != null)
					listener.onError(R.string.err_service_disconnected);
				connect();
				break;
			default:
				break;
		}
	}

	/**
	 * Works in two passes over the same list: the first records only PURCHASED items, and the
	 * second consumes every "donate" and acknowledges every other purchase in the list.
	 */
	private void processPurchases(List<Purchase> list) {
		list.size();
		for (Purchase purchase : list) {
			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
				recordPurchase(purchase);
			} else {
				purchase.getPurchaseState();
			}
		}
		for (Purchase purchase : list) {
			if (purchase.getSku().equals("donate")) {
				consume(purchase);
			} else {
				acknowledge(purchase);
			}
		}
	}

	/**
	 * Replaces purchases with a fresh list, then reads in-app purchases. When subscriptions are
	 * supported and their query returns code 0 (OK), it appends the subscription purchases to the
	 * in-app list before processing. If either list is null, subscriptions are left out.
	 */
	public void refreshPurchases() {
		runWhenConnected(new Runnable() {
			@Override
			public void run() {
				purchases = new ArrayList<>();
				Purchase.PurchasesResult inAppResult = billingClient.queryPurchases("inapp");
				if (isSubscriptionSupported()) {
					Purchase.PurchasesResult subsResult = billingClient.queryPurchases("subs");
					if (subsResult.getResponseCode() == 0) {
						if (inAppResult.getPurchasesList() != null && subsResult.getPurchasesList() != null ) {
							inAppResult.getPurchasesList().addAll(subsResult.getPurchasesList());
						}
					}
				} else {
					inAppResult.getResponseCode();
				}
				if (inAppResult.getPurchasesList() != null) {
					processPurchases(inAppResult.getPurchasesList());
				}
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
		if (result.getResponseCode() == BillingResponseCode.OK && list != null) {
			processPurchases(list);
		} else {
			handleError(result);
		}
	}

	/**
	 * Callbacks to the UI. onError receives a string resource id, and onNoPurchases fires after
	 * the last SKU detail reply when purchases is empty.
	 */
	public interface BillingListener {
		void onError(int code);
		void onAdFreeRestored();
		void onNoPurchases();
	}

	/**
	 * Keeps the first listener until clearListener is called, so a later call with a different
	 * listener leaves the first one in place. A pending ad-free result is delivered here and the
	 * flag cleared.
	 */
	public void setListener(BillingListener listener) {
		if (this.listener == null) this.listener = listener;
		if (adFreePending) {
			this.listener.onAdFreeRestored();
			adFreePending = false;
		}
	}

	/**
	 * Ends the connection and drops the client only when it is ready; PurchaseQuery and
	 * isSubscriptionSupported check for a null client afterwards.
	 */
	public void disconnect() {
		if (billingClient != null && billingClient.isReady()) {
			billingClient.endConnection();
			billingClient = null;
		}
	}

	public void clearListener() {
		this.listener = null;
	}

	/**
	 * Returns the live map, which queryAllPurchases replaces and QueryResultListener fills
	 * asynchronously, so it can be empty before the detail replies arrive.
	 */
	public Map<String, SkuDetails> getSkuDetails() {
		return skuDetails;
	}

	/**
	 * Starts the flow only when subscriptions are reported supported; otherwise
	 * isSubscriptionSupported has already reported the error.
	 */
	public void launchPurchaseFlow(final Activity activity, final SkuDetails skuDetails) {
		if (isSubscriptionSupported()) {
			runWhenConnected(new Runnable() {
				@Override
				public void run() {
					BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
					builder.setSkuDetails(skuDetails);
					BillingFlowParams flowParams = builder.build();
					billingClient.launchBillingFlow(activity, flowParams);
				}
			});
		}
	}
}

/*
 * Presenter for the main app list screen. It holds the loaded apps, the current selection and
 * which list and screen are shown, and it drives an AppListView that can be attached or detached
 * at any time. Loading runs AppLoader, then onAllAppsLoaded, then loadSortedApps, then
 * AppListLoader with the saved sort preferences, then onAppsLoaded, which updates the view. It
 * also owns the icon loader, the BillingManager and the ad calls, and turns billing callbacks into
 * preference changes and ad visibility. Many methods return early when no view is attached.
 */
package ru.quavilio.system_app_manager.presenter;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.quavilio.system_app_manager.AppDialogs;
import ru.quavilio.system_app_manager.AppListAdapter;
import ru.quavilio.system_app_manager.AppListLoader;
import ru.quavilio.system_app_manager.AppLoader;
import ru.quavilio.system_app_manager.AppPreferences;
import ru.quavilio.system_app_manager.AppUtils;
import ru.quavilio.system_app_manager.IconCache;
import ru.quavilio.system_app_manager.IconLoader;
import ru.quavilio.system_app_manager.R;
import ru.quavilio.system_app_manager.ads.AdManager;
import ru.quavilio.system_app_manager.ads.AdsHelper;
import ru.quavilio.system_app_manager.billing.BillingManager;
import ru.quavilio.system_app_manager.model.AppFilter;
import ru.quavilio.system_app_manager.model.AppInfo;
import ru.quavilio.system_app_manager.model.Types;
import ru.quavilio.system_app_manager.view.AppListView;

public class MainPresenter implements MainView, AppLoader.LoadCallback, AppListLoader.ListCallback, AppUtils.ResultCallback {
	/**
	 * Serves both as the string resource for the title and as the mode passed to AppFilter;
	 * R.string.menu_installed selects non-system apps.
	 */
	public int titleRes = R.string.menu_installed;
	/**
	 * Tracks which screen is showing; onBackPressed closes from the app list and returns to it
	 * from the about or recommendations screens.
	 */
	public int filterMode = Types.Screen.APPS;
	private AppFilter appFilter;
	private AppListView view;
	public IconLoader<AppListAdapter.AppViewHolder> imageLoader;
	public List<AppInfo> selectedApps;
	public List<AppInfo> allApps;

	public BillingManager billing = null;

	/**
	 * Set when an ad-free purchase is restored while no view is attached, so onResume can clear
	 * the ad containers later.
	 */
	private boolean adsRemoved = false;

	private final AdManager.AdsListener adsListener = new AdManager.AdsListener() {
		@Override
		public void onAdsUpdated() {
			if (view != null) refresh();
		}
	};

	/**
	 * Passed to BillingManager in initBilling and onResume, and withdrawn in onPause and destroy.
	 */
	public final BillingManager.BillingListener billingListener = new BillingManager.BillingListener() {
		@Override
		public void onError(int messageId) {
			if (view != null) view.showError(messageId);
		}

		@Override
		public void onAdFreeRestored() {
			// Saves the ad-free preference before touching the view, so it is stored even when no
			// view is attached.
			AppPreferences.getInstance().putBooleanPref("REMOVE_ADS", Boolean.TRUE);
			AdsHelper.resumeAds();
			if (view != null) {
				((FrameLayout) view.findView(R.id.ad_view)).removeAllViews();
				((LinearLayout) view.findView(R.id.native_admob_layout)).removeAllViews();
				view.showRemoveAds(false);
			} else {
				adsRemoved = true;
			}
		}

		@Override
		public void onNoPurchases() {
			// Only when a view is attached does it reset REMOVE_ADS to false and load ads; with no
			// view, the stored flag is left as it was.
			if (view != null) {
				AppPreferences.getInstance().putBooleanPref("REMOVE_ADS", Boolean.FALSE);
				loadAds(
						((FrameLayout) view.findView(R.id.ad_view)),
						(LinearLayout) view.findView(R.id.native_admob_layout)
				);
				view.showRemoveAds(true);
			}
		}
	};

	public MainPresenter(AppFilter appFilter) {
		this.appFilter = appFilter;
		allApps = new ArrayList<>();
		selectedApps = new ArrayList<>();
	}

	/**
	 * Clears the selection and re-sorts allApps without reloading packages.
	 */
	public void refresh() {
		if (view != null) {
			clearSelection();
			loadSortedApps();
		}
	}

	private void initImageLoader() {
		// Gives the icon cache an eighth of the memory class; for a memory class of 64 that is
		// 1024*1024*64/8 = 8388608.
		int cacheDivider = 8;
		ActivityManager am = (ActivityManager) view.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = am.getMemoryClass();
		int cacheSize = 1024 * 1024 * memoryClass / cacheDivider;
		IconCache appCache = new IconCache(cacheSize);

		// A Handler created with no arguments binds to the current thread's looper, so icon
		// callbacks come back on that thread.
		Handler responseHandler = new Handler();
		imageLoader = new IconLoader<>(responseHandler, view.getContext().getPackageManager(), appCache);
		imageLoader.setCallback(
				new IconLoader.IconCallback<AppListAdapter.AppViewHolder>() {
					public void onIconLoaded(AppListAdapter.AppViewHolder viewHolder, Drawable drawable) {
						viewHolder.setIcon(drawable);
					}
				}
		);
		imageLoader.start();
		imageLoader.getLooper();
	}

	@Override
	public void onAppsLoaded(final List<AppInfo> apps) {
		if (view == null) return;
		view.showTitle(view.getContext().getString(titleRes)+" ("+apps.size()+")");
		view.showApps(apps, imageLoader, titleRes, filterMode);
	}

	@Override
	public void loadAds(final FrameLayout ad, final LinearLayout nativeAdLayout) {
		ad.post(new Runnable() {
			@Override
			public void run() {
				if (view != null)
					AdsHelper.loadBanner(view.getActivity(), ad, nativeAdLayout);
			}
		});
	}

	@Override
	public void detachView() {
		view = null;
	}

	@Override
	public void toggleSelection(AppInfo appInfo) {
		if (view == null) return;
		// Membership uses AppInfo.equals, so label and package name decide the match.
		if (!selectedApps.contains(appInfo)) {
			selectedApps.add(appInfo);
		} else {
			selectedApps.remove(appInfo);
		}
		updateSelection();
	}

	/**
	 * Requires an attached view. The footer and count are shown only when the selection is
	 * non-empty.
	 */
	public void updateSelection() {
		view.setSelectedApps(selectedApps);
		if (selectedApps.isEmpty()) {
			view.hideFooter();
		} else {
			view.showFooter();
		}
		if (selectedApps.size() > 0)
		view.showSelectedCount(selectedApps.size());
	}

	@Override
	public void destroy(FrameLayout ad) {
		if (billing != null) {
			billing.clearListener();
			billing.disconnect();
		}
		AdsHelper.hideAds();
		AdsHelper.clearAdContainer(ad);
		imageLoader.quit();
	}

	@Override
	public void showSortDialog(Activity activity) {
		AppDialogs.showSortDialog(activity, this);
	}

	@Override
	public void buyAdFree() {
		final Map<String, SkuDetails> skuDetails = billing.getSkuDetails();
		for (String sku : skuDetails.keySet()) {
			if (!sku.equals("ad_free")) continue;
			SkuDetails skuDetail = skuDetails.get(sku);
			if (skuDetail != null) {
				billing.launchPurchaseFlow(view.getActivity(), skuDetail);
			}
			break;
		}
	}

	@Override
	public void initApps() {
		initImageLoader();
		new AppLoader(view.getContext(), new Handler(),this).loadApps();
	}

	@Override
	public void clearSelection() {
		if (selectedApps != null && selectedApps.size() > 0) {
			selectedApps.clear();
		}
		view.clearSelection();
	}

	@Override
	public void loadSortedApps() {
		new AppListLoader(new Handler(), MainPresenter.this)
				.loadInfoAsync(
						appFilter,
						titleRes,
						allApps,
						AppPreferences.getInstance().getIntPref("SORT_TYPE", 0),
						AppPreferences.getInstance().getBooleanPref("SORT_ASC", true)
				);
	}

	@Override
	public void onAllAppsLoaded(final List<AppInfo> apps) {
		allApps = apps;
		if (apps != null && view != null) {
			loadSortedApps();
		}
	}

	@Override
	public void initBilling() {
		if (view == null) return;
		billing = new BillingManager(view.getAppContext());
		billing.setListener(billingListener);
	}

	@Override
	public void removeMissing() {
		for (AppInfo app : selectedApps) {
			if (!AppUtils.isPackageInstalled(view.getContext(),app.packageName)) {
				view.removeApp(app,titleRes);
			}
		}
		clearSelection();
	}

	@Override
	public void setFilter(int filter) {
		if (view == null) return;
		// Switching list filters from another screen returns to the app list first.
		if (filterMode != Types.Screen.APPS) {
			filterMode = Types.Screen.APPS;
			view.showAppList();
		}
		titleRes = filter;

		boolean showRewardedAd = AdsHelper.showRewardedAd();

		// The list reloads here only when showRewardedAd returns false; the new titleRes is
		// already set either way.
		if (!showRewardedAd) {
			refresh();
		}
	}

	@Override
	public void uninstallSelected() {
		if (view == null) return;
		// For non-system apps, one system uninstall request is started per selected app. For the
		// system list, all selected apps are deleted asynchronously, and only when root is
		// available, with the results coming back to onResult.
		if (titleRes == R.string.menu_installed) {
			Uri packageUri;
			for (AppInfo app : selectedApps) {
				packageUri = Uri.parse("package:" + app.packageName);
				Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
				intent.setData(packageUri);
				intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
				view.startForResult(intent);
			}
		} else {
			if (AppUtils.isRootAvailable()) {
				view.showDeleting();
				AppUtils.deleteAppsAsync(selectedApps, new Handler(), MainPresenter.this);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (view == null) return;
		if (filterMode == Types.Screen.APPS) {
			view.close();
		} else if (filterMode == Types.Screen.ABOUT || filterMode == Types.Screen.RECOMMENDATIONS) {
			filterMode = Types.Screen.APPS;
			view.showAppList();
			// Recounts the apps for the title using sort key 0 ascending; only the size of the
			// result is used here, not its order.
			view.showTitle(view.getContext().getString(titleRes)+" ("+appFilter.filter(titleRes, allApps, 0, true).size()+")");
		}
	}

	@Override
	public void onPause() {
		if (billing != null) {
			billing.clearListener();
		}
		AdsHelper.hideAds();
	}

	@Override
	public void onResume() {
		if (view == null) return;
		AdsHelper.showInterstitialAd(adsListener);
		if (billing != null)
			billing.setListener(billingListener);
		if (adsRemoved) {
			((FrameLayout) view.findView(R.id.ad_view)).removeAllViews();
			((LinearLayout) view.findView(R.id.native_admob_layout)).removeAllViews();
			view.showRemoveAds(false);
			adsRemoved = false;
		}
	}

	@Override
	public void onStop() {
		imageLoader.cancelPending();
	}

	@Override
	public void onResult(List<AppInfo> apps) {
		if (view == null) return;
		// A null list from the root deletion leaves the view unchanged.
		if (apps != null) {
			view.showTitle(view.getContext().getString(titleRes)+" ("+apps.size()+")");
			view.removeDeletedApps(apps,titleRes,filterMode);
		}
	}

	@Override
	public void openPrivacy() {
		if (view == null) return;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(view.getContext().getString(R.string.privacy_url)));
		// Shows a toast instead of launching when no activity can handle the URL.
		if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
			view.launchActivity(intent);
		} else {
			view.showToast(view.getContext().getString(R.string.error_missing_browser));
		}
	}

	@Override
	public void openSettings() {
		if (view == null) return;
		filterMode = Types.Screen.ABOUT;
		view.showSettings();
		view.showTitle(view.getContext().getString(R.string.menu_settings));
	}

	@Override
	public void openRecommendations() {
		if (view == null) return;
		// Stays on the current screen when there is no network.
		if (!AppUtils.isNetworkAvailable(view.getContext())) {
			view.showToast(view.getContext().getString(R.string.turn_on_internet));
			return;
		}
		filterMode = Types.Screen.RECOMMENDATIONS;
		view.showRecommendations();
		view.showTitle(view.getContext().getString(R.string.recommendations));
	}

	@Override
	public void attachView(AppListView view) {
		// A second attach is ignored until detachView clears the current view.
		if (this.view == null) this.view = view;
	}
}

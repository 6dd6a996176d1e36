/*
 * Presenter contract for the main screen, implemented by MainPresenter: lifecycle hooks, user
 * actions such as selection, sorting, uninstalling and buying, and setup steps such as initApps
 * and initBilling.
 */
package ru.quavilio.system_app_manager.presenter;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ru.quavilio.system_app_manager.model.AppInfo;
import ru.quavilio.system_app_manager.view.AppListView;

public interface MainView {
	void loadSortedApps();
	void onPause();

	void onResume();

	void loadAds(FrameLayout ad,LinearLayout nativeAdLayout);
	void detachView();

	void toggleSelection(AppInfo appInfo);

	void destroy(FrameLayout ad);

	void showSortDialog(Activity activity);

	void buyAdFree();

	void initApps();

	void clearSelection();

	void initBilling();

	void removeMissing();

	void setFilter(int filter);

	void uninstallSelected();

	void onBackPressed();

	void onStop();

	void openPrivacy();

	void openSettings();

	void openRecommendations();

	/**
	 * Has no effect while another view is still attached.
	 */
	void attachView(AppListView view);
}

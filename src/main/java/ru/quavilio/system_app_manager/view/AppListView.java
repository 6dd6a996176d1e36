/*
 * Declares the operations a screen that lists installed apps must offer: context and activity
 * access, messages and errors, title and footer, selection state, intent launching, and showing or
 * removing app entries. Callers depend only on these methods, so any implementing class can back
 * them.
 */
package ru.quavilio.system_app_manager.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.List;

import ru.quavilio.system_app_manager.AppListAdapter;
import ru.quavilio.system_app_manager.IconLoader;
import ru.quavilio.system_app_manager.model.AppInfo;

public interface AppListView {
	Context getAppContext();
    void showToast(String message);
    void showTitle(String title);
    void showFooter();
    void hideFooter();
    void showSettings();
    void removeDeletedApps(List<AppInfo> deleted, int titleRes, int filterMode);
    void setSelectedApps(List<AppInfo> apps);
    void clearSelection();
    void showAppList();
    void launchActivity(Intent intent);
    void startForResult(Intent intent);
    void showError(int messageId);
    void showRecommendations();
    void showRemoveAds(boolean visible);
    Activity getActivity();
	void close();
	void showDeleting();
	/**
	 * The icon loader is typed to AppListAdapter.AppViewHolder, so implementations bind icons
	 * through that adapter's view holders.
	 */
	void showApps(List<AppInfo> appList, IconLoader<AppListAdapter.AppViewHolder> iconLoader, int titleRes, int filterMode);
	Context getContext();
	void showSelectedCount(int count);
	View findView(int id);
	/**
	 * Removes a single entry, unlike removeDeletedApps, which takes a list and a filterMode too.
	 */
	void removeApp(AppInfo app, int titleRes);
}

package ru.quavilio.system_app_manager.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.List;

import ru.quavilio.system_app_manager.AppListAdapter;
import ru.quavilio.system_app_manager.IconLoader;
import ru.quavilio.system_app_manager.model.AppInfo;

/**
 * Every class implementing this interface must define all of these methods, so adding or changing
 * a signature here means changing each implementation too.
 */
public interface AppListView {
	Context getAppContext();
    void showToast(String message);
    void showSnackbar(String message);
    void showConfirmDialog();
    void dismissDialog();
    void clearList();
    void notifyItemsChanged(List<AppInfo> apps, int type, int progress);
    void setApps(List<AppInfo> apps);
    void clearSelection();
    void stopRefreshing();
    void launchActivity(Intent intent);
    void startActivity2(Intent intent);
    void showCount(int count);
    void showEmptyState();
    void setSwipeEnabled(boolean enabled);
    Activity getActivity();
	void showProgress();
	void hideProgress();
	/**
	 * The icon loader must be typed to AppListAdapter.AppViewHolder; a loader for any other holder
	 * type will not compile here.
	 */
	void showApps(List<AppInfo> appList, IconLoader<AppListAdapter.AppViewHolder> iconLoader, int start, int end);
	Context getContext();
	void scrollToPosition(int position);
	View getItemView(int position);
	void updateItem(AppInfo app, int position);
}

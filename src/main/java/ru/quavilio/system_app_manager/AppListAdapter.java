/*
 * RecyclerView adapter for the app list that keeps three lists. allApps holds apps in load order,
 * displayedApps holds the subset matching the current search filter, and selectedApps drives row
 * highlighting. Rows are bound from displayedApps and icons are requested through an IconLoader. A
 * row click flips the highlight before handing the app to an AppClickListener, and MainActivity
 * pushes selection changes back through setSelected and clearSelected. Adds and removes touch both
 * allApps and displayedApps so a filter can be reapplied later.
 */
package ru.quavilio.system_app_manager;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.quavilio.system_app_manager.model.AppInfo;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder>  {

    /**
     * Used without a check in onBindViewHolder, so a loader must be set before the first row is
     * bound; MainActivity.showApps sets it before adding any app.
     */
    private IconLoader<AppViewHolder> imageLoader;
    private List<AppInfo> displayedApps = new ArrayList<>();
    private List<AppInfo> allApps = new ArrayList<>();
    private List<AppInfo> selectedApps = new ArrayList<>();

    private AppClickListener clickListener;

    /**
     * Once a non-null loader is stored, later calls keep it, so repeated showApps calls reuse the
     * first loader.
     */
    public void setImageLoader(IconLoader<AppViewHolder> imageLoader) {
        if( this.imageLoader == null ) {
            this.imageLoader = imageLoader;
        }
    }

    /**
     * Resets all three lists, including the selection, and redraws every row with one
     * notification.
     */
    public void clearAll() {

        displayedApps.clear();
        allApps.clear();
        selectedApps.clear();

        notifyDataSetChanged();
    }

    public void clearSelected() {

        selectedApps.clear();

        notifyDataSetChanged();
    }

    public AppListAdapter( AppClickListener listener ) {
        super();
        this.clickListener = listener;
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected TextView packageNameView;
        protected TextView versionView;
        protected TextView sizeView;
        protected ImageView iconView;
        protected LinearLayout itemLayout;

        public AppViewHolder(View view) {

            super(view);

            itemLayout = view.findViewById(R.id.item);
            titleView = view.findViewById(R.id.title);
            packageNameView = view.findViewById(R.id.packageName);
            iconView = view.findViewById(R.id.icon);
            versionView = view.findViewById(R.id.version);
            sizeView = view.findViewById(R.id.size);
        }

        public void setIcon(Drawable drawable) {
            iconView.setImageDrawable(drawable);
        }
    }

    private void refreshSelectedItems() {
        // Refresh selection items
        for ( AppInfo appInfo : selectedApps ) {

            // indexOf relies on AppInfo.equals; each selected app's current row is redrawn so its
            // background matches the new selection.
            int index = displayedApps.indexOf(appInfo);

            notifyItemChanged( index );
        }
    }

    /**
     * An empty filter restores the full list in load order. Otherwise it matches a
     * case-insensitive substring of the package name or label, in the list's order.
     */
    public void filter(String filter) {

        // The list is cleared first. The empty branch then refills it with every app, and the
        // other branch replaces it with a fresh list.
        displayedApps.clear();

        if (filter.isEmpty()) {

            displayedApps.addAll(allApps);

        } else {

            // Both the query and each field are lowercased, so "Cam" becomes "cam" and matches a
            // package com.example.camera or a label "Camera".
            filter = filter.toLowerCase();

            List<AppInfo> filtered = new ArrayList<>();

            for (AppInfo app : allApps) {
                if (app.packageName.toLowerCase().contains(filter) || app.label.toLowerCase().contains(filter)) {
                    filtered.add(app);
                }
            }

            displayedApps = new ArrayList<>(filtered);
        }

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        // position indexes displayedApps, so rows follow the filtered list rather than allApps.
        final AppInfo app = displayedApps.get( position );

        holder.titleView.setText( app.label );
        holder.packageNameView.setText( app.packageName );
        // For example, versionName 2.1 with versionCode 21 shows as "2.1 ## 21".
        holder.versionView.setText( app.versionName + " ## " + app.versionCode );
        holder.sizeView.setText( app.formattedSize );

        imageLoader.requestIcon( holder, app.packageName );

        // The background is set in both branches because a recycled holder keeps the colour of the
        // app it showed before.
        if( selectedApps.contains( app ) ) {
            holder.itemLayout.setBackgroundColor(AppUtils.getColorCompat(holder.itemLayout.getContext(), R.color.navigationBarColor ));
        } else {
            holder.itemLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The colour flips to the state the row will have after the click: a row already
                // in selectedApps turns transparent and any other row gets the highlight. The
                // check runs before onAppClick, so it reads the selection as it was.
                if( selectedApps.contains( app ) ) {
                    view.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    view.setBackgroundColor(AppUtils.getColorCompat(view.getContext(), R.color.navigationBarColor ));
                }

                clickListener.onAppClick(app);
            }
        });
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_item_layout, parent, false);
        return new AppViewHolder(view);
    }

    /**
     * The position is read before removal, so notifyItemRemoved gets the row's old place; an app
     * that the filter hides has no row to remove. Removing from allApps as well keeps the app from
     * returning when the filter is cleared.
     */
    public void removeApp(AppInfo app) {
        int index = displayedApps.indexOf(app);
        displayedApps.remove(app);
        allApps.remove(app);

        if( index != -1 ) {
            notifyItemRemoved( index );
        }
    }

    /**
     * Apps are removed and notified one at a time, so each reported position accounts for the rows
     * already removed.
     */
    public void removeApps( List<AppInfo> apps ) {
        for( AppInfo app : apps ) {
            removeApp( app );
        }
    }

    /**
     * The given apps are copied into the adapter's own list, so the caller's list can change
     * afterwards without affecting highlighting.
     */
    public void setSelected(List<AppInfo> selected) {
        selectedApps.clear();
        selectedApps.addAll( selected );

        refreshSelectedItems();
    }

    @Override
    public int getItemCount() {
        // Counts only displayed rows, so titles built from it show the filtered count.
        return displayedApps.size();
    }

    public interface AppClickListener {
        void onAppClick(AppInfo appInfo);
    }

    /**
     * The app is appended to both lists whatever the current filter is, and the insert is reported
     * at its position in displayedApps.
     */
    public void addApp(AppInfo app) {

        displayedApps.add(app);
        allApps.add(app);

        notifyItemInserted( displayedApps.indexOf(app) );
    }
}

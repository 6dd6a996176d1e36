/*
 * Main screen of the app manager. It hosts the searchable app list, a navigation drawer, a
 * selection footer with delete and clear buttons, and settings and recommendations panels, and
 * implements AppListView so a MainPresenter can drive it. User actions from drawer items, menu
 * items, row clicks, back and the footer buttons go to the presenter, which calls back into
 * showApps, removeApp, showFooter and the other view methods. The presenter is attached in
 * onCreate, onResume and onActivityResult, and detached in onStop and onDestroy. The three panels
 * are switched by visibility, with sort and search shown only on the app list.
 */
package ru.quavilio.system_app_manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import in.LunaDev.Vennela;

import java.util.List;

import ru.quavilio.system_app_manager.model.AppInfo;
import ru.quavilio.system_app_manager.model.AppSorter;
import ru.quavilio.system_app_manager.model.Types;
import ru.quavilio.system_app_manager.presenter.MainPresenter;
import ru.quavilio.system_app_manager.presenter.MainView;
import ru.quavilio.system_app_manager.view.AppListView;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, AppListAdapter.AppClickListener, AppListView {

    private FrameLayout adContainer;
    private NavigationView navigationView;
    private RecyclerView recyclerView;
    private SearchView searchView;
    private MenuItem sortMenuItem;
    private MenuItem removeAdMenuItem;
    private AppListAdapter adapter;

    /**
     * Created once in onCreate with an AppSorter; held as the MainView interface that all
     * forwarded actions go through.
     */
    private MainView presenter;

    /**
     * Request code passed by startForResult; onActivityResult acts only on results carrying this
     * code.
     */
    private int activityRequestCode = 1001;
    /**
     * Visible while a selection is active; handleBackPress uses its visibility to decide what back
     * does.
     */
    private LinearLayout footerLayout;
    private Button deleteButton;
    private ProgressBar progressBar;
    private View mainLayout;
    private LinearLayout nativeAdLayout;
    private View settingsLayout;
    private View recommendationsLayout;
    private View rootHintLayout;

    private void handleBackPress(){
        // While a selection is shown, back clears it instead of leaving the screen; otherwise the
        // presenter decides what back does.
        if (footerLayout.getVisibility() == View.VISIBLE) {
            presenter.clearSelection();
        } else {
            presenter.onBackPressed();
        }
    }

    private void filterApps( String filter ) {
        if (adapter != null) {
            // The adapter filters against its full list, so an empty query brings back every
            // loaded app.
            adapter.filter( filter );
        }
    }

    @Override
    public void startForResult(Intent intent) {
        startActivityForResult( intent, activityRequestCode );
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getAppContext() {
        // Both getAppContext and getContext return the application context rather than this
        // activity.
        return getApplicationContext();
    }

    @Override
    public void removeApp(AppInfo appInfo, int filterTitle) {
        adapter.removeApp(appInfo);
        // The count covers only displayed rows after the removal: removing one of 42 visible apps
        // gives the screen label followed by "(41)".
        setTitle(getString(filterTitle) + " (" + adapter.getItemCount() + ")");
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showApps(List<AppInfo> apps, IconLoader<AppListAdapter.AppViewHolder> listener, int filterTitleId, int filter) {
        // The loader is set before the rows are rebuilt so newly bound rows can request icons;
        // each app is then inserted with its own notification.
        adapter.setImageLoader(listener);
        adapter.clearAll();
        for (AppInfo appInfo : apps) {
            adapter.addApp( appInfo );
        }
        // On the recommendations screen the title is left unchanged. Any other screen shows the
        // label with the current item count.
        if ( filter != Types.Screen.RECOMMENDATIONS ) {
            setTitle(getString( filterTitleId ) + " ("+adapter.getItemCount()+")");
        }
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void showDeleting() {
        // The spinner and search field are switched back in removeDeletedApps once deletion
        // finishes.
        setTitle(R.string.deleting);
        progressBar.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.GONE);
    }

    @Override
    public void showSettings() {
        // Reads sortMenuItem, removeAdMenuItem and searchView, which are assigned in
        // onCreateOptionsMenu, so the options menu must already exist.
        mainLayout.setVisibility(View.GONE);
        settingsLayout.setVisibility(View.VISIBLE);
        recommendationsLayout.setVisibility(View.GONE);
        sortMenuItem.setVisible(false);
        removeAdMenuItem.setVisible(false);
        searchView.setVisibility(View.GONE);
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public void showError(int messageId) {
        Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch(item.getItemId()) {

            // List filters are identified to the presenter by their title string resource id.
            case R.id.nav_installed:
                //set installed
                presenter.setFilter(R.string.menu_installed);
                // Each item that switches the visible screen hides the root hint; share, rate and
                // wiki leave it as it is.
                rootHintLayout.setVisibility( View.GONE );
                break;
            case R.id.nav_system:
                //set system
                presenter.setFilter(R.string.menu_system);
                rootHintLayout.setVisibility( View.GONE );
                break;
            case R.id.nav_share:
                //share
                AppUtils.shareApp(this);
                break;
            case R.id.nav_rate:
                AppUtils.rateApp(this);
                break;
            case R.id.nav_wiki:
                AppUtils.openWiki(this);
                break;
            case R.id.nav_recommendations:
                presenter.openRecommendations();
                rootHintLayout.setVisibility( View.GONE );
                break;
            case R.id.nav_settings:
                presenter.openSettings();
                rootHintLayout.setVisibility( View.GONE );
                break;
        }

        // The drawer closes after any item, and returning true marks the tapped item as selected
        // in the NavigationView.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null)
            drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public void showRecommendations() {
        mainLayout.setVisibility(View.GONE);
        settingsLayout.setVisibility(View.GONE);
        recommendationsLayout.setVisibility(View.VISIBLE);
        sortMenuItem.setVisible(false);
        removeAdMenuItem.setVisible(false);
        searchView.setVisibility(View.GONE);
    }

    /**
     * Runs before the presenter is created in onCreate. showApps, removeApp and
     * removeDeletedApps use the adapter without a null check.
     */
    public void initRecyclerView() {

        adapter = new AppListAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(this, LinearLayout.VERTICAL));

        recyclerView.setAdapter(adapter);
    }

    @Override
    public View findView(int id) {
        return findViewById( id );
    }

    @Override
    public void showTitle(String title) {
        setTitle(title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // onStop detached the view while the other activity was in front, and this callback runs
        // before onResume, so the view is attached again before removeMissing.
        if (requestCode == activityRequestCode && resultCode == RESULT_OK) {

            presenter.attachView(this);

            presenter.removeMissing();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            // An open drawer takes the back press first; only a closed or absent drawer passes it
            // on to handleBackPress.
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                handleBackPress();
            }
        } else{
            handleBackPress();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Vennela.Luna(this);

        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView tv_app_version = findViewById( R.id.tv_version_app );

        rootHintLayout = findViewById( R.id.include_root_hint );

        progressBar = findViewById(R.id.progress_spinner);
        recommendationsLayout = findViewById(R.id.recommendations_layout);

        recyclerView = findViewById(R.id.recyclerView);
        mainLayout = findViewById(R.id.main_layout);

        nativeAdLayout = findViewById(R.id.native_admob_layout);
        settingsLayout = findViewById(R.id.settings_layout);
        adContainer = findViewById(R.id.ad_view);

        tv_app_version.setText( "1.0.80 - 80" );

        initRecyclerView();

        presenter = new MainPresenter( new AppSorter() );
        // The presenter is attached before initApps is called, the same attach-then-call order
        // kept in onResume and onActivityResult.
        presenter.attachView(this);
        presenter.initApps();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The title reads as loading until showApps replaces it with the screen label and count.
        setTitle(R.string.loading);

        footerLayout = findViewById(R.id.footer);
        deleteButton = findViewById(R.id.delete);

        // Both footer buttons act through the presenter, which holds the selection, rather than
        // through the adapter.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.uninstallSelected();
            }
        });

        findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.clearSelection();
            }
        });

        TextView privacyView = findViewById( R.id.tv_policy );

        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.openPrivacy();
            }
        });

        presenter.initBilling();
        presenter.loadAds(adContainer, nativeAdLayout);

        Button btn_hint_ok = findViewById( R.id.btn_hint_ok );

        TextView tv_hint_link = findViewById( R.id.tv_hint_link );

        tv_hint_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openWiki(MainActivity.this);
            }
        });

        btn_hint_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootHintLayout.setVisibility( View.GONE );
                // Dismissing the hint stores SHOW_ROOT_HINT as false, so the check below keeps it
                // hidden on later launches; the default of true shows it while the preference is
                // unset.
                AppPreferences.getInstance().putBooleanPref( "SHOW_ROOT_HINT", Boolean.FALSE );
            }
        });

        if( AppPreferences.getInstance().getBooleanPref( "SHOW_ROOT_HINT", true ) ) {
            rootHintLayout.setVisibility( View.VISIBLE );
        }


        ImageView iv_sketcher = findViewById( R.id.iv_sketcher );
        ImageView iv_mcbox = findViewById( R.id.iv_mcbox );

        ImageView iv_basicpdfreader = findViewById( R.id.iv_basicpdfreader );
        ImageView iv_simplepdfreader = findViewById( R.id.iv_simplepdfreader );
        ImageView iv_ereader = findViewById( R.id.iv_ereader );

        ImageView iv_djvureader = findViewById( R.id.iv_djvureader );

        // Each recommendation image opens a store listing through AppUtils.openMarket with a fixed
        // package id that carries a referrer suffix.
        iv_mcbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openMarket(MainActivity.this, "ru.quavilio.hag_mcbox&referrer=utm_source%3Dsam");
            }
        });

        iv_sketcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openMarket(MainActivity.this, "org.sketcher&referrer=utm_source%3Dsam");
            }
        });

        iv_basicpdfreader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openMarket(MainActivity.this, "ru.quavilio.basicpdfviewerreader&referrer=utm_source%3Dsam");
            }
        });

        iv_simplepdfreader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openMarket(MainActivity.this, "ru.quavilio.simplepdfreader&referrer=utm_source%3Dsam");
            }
        });

        iv_ereader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openMarket(MainActivity.this, "ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3&referrer=utm_source%3Dsam");
            }
        });

        iv_djvureader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openMarket(MainActivity.this, "ru.quavilio.djvureaderdocviewer&referrer=utm_source%3Dsam");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);

        // searchView belongs to the action bar menu, so it exists only once this method has run;
        // showSettings, showDeleting and the other panel methods depend on it.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both submit and every text change filter the list, so it updates while the user
                // types.
                filterApps( query );
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                filterApps( query );
                return true;
            }
        });
        // These listeners use sortMenuItem and removeAdMenuItem, which are assigned further down.
        // This works because the listeners run only after this method returns.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortMenuItem.setVisible(false);
                removeAdMenuItem.setVisible(false);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                sortMenuItem.setVisible(true);
                AppPreferences.getInstance().getBooleanPref( "REMOVE_ADS", false );
                removeAdMenuItem.setVisible(false);
                // Returning false lets SearchView carry out its default close behaviour after the
                // sort item is shown again.
                return false;
            }
        });

        sortMenuItem = menu.findItem(R.id.sort);
        removeAdMenuItem = menu.findItem(R.id.remove_ad);

        AppPreferences.getInstance().getBooleanPref("REMOVE_ADS", false);
        removeAdMenuItem.setVisible(false);

        return true;
    }

    @Override
    public void onDestroy() {
        // The view is detached before the presenter receives the ad container to release.
        presenter.detachView();
        presenter.destroy(adContainer);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.sort:
                // The activity is passed so the sort dialog can be built on it; the item is still
                // handed to super afterwards.
                presenter.showSortDialog(this);
                break;
            case R.id.remove_ad:
                presenter.buyAdFree();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attaches again on every resume because onStop detaches the view.
        presenter.attachView(this);
        presenter.onResume();
    }

    @Override
    protected void onStop() {
        // Detaches before the presenter's onStop, the reverse of onResume, which attaches first.
        presenter.detachView();
        presenter.onStop();
        super.onStop();
    }

    @Override
    public void removeDeletedApps(List<AppInfo> deleted, int filterTitleId, int filter) {

        // Deleted apps are removed one row at a time, and the spinner and search hidden by
        // showDeleting are switched back.
        adapter.removeApps( deleted );
        progressBar.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);

        // The uninstall notice appears after each deletion until its checkbox is ticked, and is
        // skipped while the activity is finishing.
        if (AppPreferences.getInstance().getBooleanPref("SHOW_UNINSTALL_DIALOG", true) && !isFinishing()) {
            AppDialogs.showUninstallDialog( this );
        }

        if ( filter != Types.Screen.RECOMMENDATIONS ) {
            setTitle(getString(filterTitleId) + " ("+adapter.getItemCount()+")");
        }

        // The presenter's selection is cleared last, after the deleted rows are gone.
        presenter.clearSelection();
    }

    @Override
    public void showAppList() {
        // Reverses showSettings and showRecommendations: only the list panel is visible, and sort
        // and search come back.
        mainLayout.setVisibility( View.VISIBLE );
        settingsLayout.setVisibility( View.GONE );
        recommendationsLayout.setVisibility( View.GONE );
        sortMenuItem.setVisible( true );
        AppPreferences.getInstance().getBooleanPref( "REMOVE_ADS", false );
        removeAdMenuItem.setVisible( false );
        searchView.setVisibility( View.VISIBLE );
    }

    @Override
    public void onAppClick(AppInfo appInfo) {
        // The adapter has already recoloured the row, so only the selection change is forwarded
        // here.
        presenter.toggleSelection(appInfo);
    }

    @Override
    public void launchActivity(Intent intent) {
        startActivity( intent );
    }

    @Override
    public void hideFooter() {

        footerLayout.setVisibility(View.GONE);
    }

    @Override
    public void showFooter() {

        footerLayout.setVisibility( View.VISIBLE );
    }

    @Override
    public void setSelectedApps(List<AppInfo> apps) {
        adapter.setSelected(apps);
    }

    @Override
    public void clearSelection() {

        // The footer is hidden even if the adapter does not exist yet; row highlights are cleared
        // only when it does.
        footerLayout.setVisibility(View.GONE);

        if (adapter != null) {
            adapter.clearSelected();
        }
    }

    @Override
    public void showRemoveAds(boolean visible) {
        removeAdMenuItem.setVisible(visible);
    }

    @Override
    public void showSelectedCount(int count) {
        // A count of 3 shows the delete label followed by "(3)".
        deleteButton.setText(getText(R.string.delete) + " (" + count + ")");
    }
}

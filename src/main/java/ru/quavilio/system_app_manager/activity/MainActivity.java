/*
 * Runs the main screen: it looks up the views of activity_main, gives each clickable view a
 * MainClickListener with its own integer code, and hands the screen logic to a MainScreenState
 * presenter. Lifecycle callbacks are forwarded to the presenter's billing manager, battery
 * receiver, sensor listener, icon loader and periodic info updater. The presenter's view field is
 * the shared switch: onCreate sets it to this activity, onDestroy clears it, and every other
 * lifecycle step does its work only while it is set. onResume registers the receiver, the sensors
 * and the updater, and onPause undoes each of them. The presenter calls back through the MainView
 * methods at the end of the class to add views to containers.
 */
package ru.quavilio.system_app_manager.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import contract.MainView;

import java.util.Iterator;
import java.util.Locale;

import listener.MainClickListener;
import listener.SearchFocusListener;

import presentation.MainScreenState;

import ru.quavilio.system_app_manager.App;
import ru.quavilio.system_app_manager.R;
import ru.quavilio.system_app_manager.billing.BillingManager;
import ru.quavilio.system_app_manager.model.AppInfo;
import ru.quavilio.system_app_manager.model.Types;
import ru.quavilio.system_app_manager.widget.GraphView;

public class MainActivity extends AppCompatActivity implements MainView
{
    /**
     * Starting value for selectedIndex.
     */
    public static final int DEFAULT_POSITION = 0;

    /**
     * The view fields are public and stay null until onCreate has looked them up, so nothing may
     * touch them before setContentView has run.
     */
    public DrawerLayout drawerLayout;
    public LinearLayout adContainer;
    public LinearLayout nativeAdLayout;
    public int selectedIndex = DEFAULT_POSITION;
    public LinearLayout footerLayout;
    public RecyclerView appsRecyclerView;

    public TextView ramTotalText, ramFreeText, ramPercentText;
    public TextView internalStorageTotalText, internalStorageFreeText, internalStoragePercentText;
    public TextView installedAppsCountText, systemAppsCountText, batteryTechText, batteryVoltageText;
    public TextView batteryPluggedText, batteryHealthText, batteryTemperatureText, batteryText;
    public View appsLayout;
    public View recommendationsLayout;
    public Button deleteButton;
    public GraphView batteryGraph;
    public TextView batteryStatusText;

    public TextView magnetometerText;
    public TextView gyroscopeText;
    public TextView lightMeterText;
    public TextView pressureText;
    public TextView temperatureText;

    public MainScreenState presenter;
    public LinearLayout toolbarSearchLayout, toolbarMainLayout;
    public CircularProgressIndicator progressBarRam;
    public TextView titleText;
    public EditText searchEditText;
    public AppCompatImageButton
        searchButton, searchCloseButton, sortButton, removeAdsButton;


    // Back press handling
    public final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // The callback is created enabled and is never disabled here, so every back press goes
            // to the presenter instead of the default finish.
            presenter.onBackPressed();
        }
    };

    public View pleaseWaitView;
    public View infoLayout;
    public TextView deviceInfoText;
    public TextView hardwareInfoText;
    public TextView productInfoText;
    public TextView manufacturerInfoText;
    public TextView versionInfoText;
    public TextView modelInfoText;
    public CircularProgressIndicator progressBarInternalStorage;
    public LinearLayout storagesListLayout;
    public CircularProgressIndicator progressBarSystem;

    public TextView pixelResolutionText;
    public TextView dpResolutionText;
    public TextView screenDimensionsText;
    public TextView diagonalText;
    public TextView aspectRatioText;
    public TextView densityBucketText;
    public TextView irPortText;
    public TextView nfcText;
    public View sensorsLayout;

    /**
     * Leaves search mode: the query text is emptied, the field loses focus and the main toolbar
     * row replaces the search row.
     */
    public final void clearSearch() {
        searchEditText.setText("");
        searchEditText.clearFocus();
        toolbarMainLayout.setVisibility(View.VISIBLE);
        toolbarSearchLayout.setVisibility(View.GONE);
    }



    /**
     * Enters search mode by swapping the toolbar rows. The close button starts hidden, so it shows
     * only if other code makes it visible again.
     */
    public final void openSearch()
    {
        toolbarMainLayout.setVisibility(View.GONE);
        toolbarSearchLayout.setVisibility(View.VISIBLE);
        searchCloseButton.setVisibility(View.GONE);


        // Posted rather than run directly, so the focus request and the keyboard call run only
        // after the search row has become visible and been laid out.
        searchEditText.post(new Runnable() {
            @Override
            public void run() {
                // SHOW_IMPLICIT asks for the soft keyboard without forcing it, so the system may
                // decline to show it.
                searchEditText.requestFocus();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    // Метод для установки заголовка
    public final void setToolbarTitle(String title) {
        titleText.setText(title);
    }
    public CircularProgressIndicator progressBarInstalled;
    public CircularProgressIndicator progressBarInstalledBackground;
    public CircularProgressIndicator progressBarSystemBackground;
    public View aboutLayout;
    public View rootHintView;
    public TextView accelerometerText;
    public TextView compassText;
    public CircularProgressIndicator progressBattery, progressBatteryBackground;
    public NavigationView navigationView;

    /**
     * Only calls the AppCompatActivity constructor; all setup happens in onCreate.
     */
    public MainActivity()
    {
        super();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate and setContentView, so the inflated layout uses
        // the no-action-bar theme.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Registering here puts backPressedCallback in front of the default back handling for the
        // whole life of the activity.
        getOnBackPressedDispatcher().addCallback(backPressedCallback);

        // --- Toolbar setup ---
        View toolbar = findViewById(R.id.app_toolbar);

        // The toolbar holds a main row and a search row; openSearch and clearSearch switch between
        // them through their visibility.
        toolbarMainLayout = findViewById(R.id.toolbar_main);
        toolbarSearchLayout = findViewById(R.id.toolbar_search);
        titleText = findViewById(R.id.tv_toolbar_title);
        searchEditText = findViewById(R.id.et_toolbar_search);
        AppCompatImageButton menuButton = findViewById(R.id.btn_toolbar_menu);
        searchButton = findViewById(R.id.btn_toolbar_search);
        searchCloseButton = findViewById(R.id.btn_toolbar_search_close);
        removeAdsButton = findViewById(R.id.btn_toolbar_remove_ads);
        sortButton = findViewById(R.id.btn_toolbar_sort);
        AppCompatImageButton searchBackButton = findViewById(R.id.btn_toolbar_search_back);

        // Listeners
        searchCloseButton.setOnClickListener(new MainClickListener(this, 16));
        // Each MainClickListener receives this activity and an integer code. Across onCreate the
        // codes 0 to 21 are each given to exactly one view.
        sortButton.setOnClickListener(new MainClickListener(this, 17));
        removeAdsButton.setOnClickListener(new MainClickListener(this, 18));
        menuButton.setOnClickListener(new MainClickListener(this, 19));
        searchButton.setOnClickListener(new MainClickListener(this, 20));
        searchBackButton.setOnClickListener(new MainClickListener(this, 21));

        // Handle focus changes
        searchEditText.setOnFocusChangeListener(new SearchFocusListener());

        // Shown until the presenter sets a real title.
        titleText.setText(R.string.loading);

        // The toolbar height in dp is 64 on tablets. Otherwise it is 48 when the screen is wider
        // than tall and 56 when not. For example, a portrait phone gets 56.
        int toolbarHeightDp = App.instance.getApplicationContext().getResources().getBoolean(R.bool.isTablet) ? 64 :
            Resources.getSystem().getDisplayMetrics().widthPixels >
                Resources.getSystem().getDisplayMetrics().heightPixels ?
                48 : 56;
        // Converts dp to pixels with the system display density, and the int cast drops any
        // fraction: 56 dp at density 3.0 gives 168 px, and 48 dp at 2.625 gives 126 px.
        int toolbarHeightPx = (int) (toolbarHeightDp * Resources.getSystem().getDisplayMetrics().density);
        // The height is written back through setLayoutParams, so the toolbar is laid out again at
        // the new size.
        ViewGroup.LayoutParams params = toolbar.getLayoutParams();
        params.height = toolbarHeightPx;
        toolbar.setLayoutParams(params);

        pleaseWaitView = findViewById(R.id.view_please_wait);

        adContainer = findViewById(R.id.ad_container);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        infoLayout = findViewById(R.id.info_layout);

        deviceInfoText = findViewById(R.id.tvInfoDevice);
        hardwareInfoText = findViewById(R.id.tvInfoHardware);
        productInfoText = findViewById(R.id.tvInfoProduct);
        manufacturerInfoText = findViewById(R.id.tvInfoManufacturer);
        versionInfoText = findViewById(R.id.tvInfoVersion);
        modelInfoText = findViewById(R.id.tvInfoModel);

        progressBarInternalStorage = findViewById(R.id.progressBarInternalStorage);
        progressBarRam = findViewById(R.id.progressBarRam);

        ramTotalText = findViewById(R.id.tvRamTotal);
        ramFreeText = findViewById(R.id.tvRamFree);
        ramPercentText = findViewById(R.id.tvRamPercent);

        internalStorageTotalText = findViewById(R.id.tvInternalStorageTotal);
        internalStorageFreeText = findViewById(R.id.tvInternalStorageFree);
        internalStoragePercentText = findViewById(R.id.tvInternalStoragePercent);
        storagesListLayout = findViewById(R.id.storages_list);

        // Battery
        progressBattery = findViewById(R.id.progressBattery);
        progressBatteryBackground = findViewById(R.id.progressBatteryBackground);
        batteryGraph = findViewById(R.id.graphView);
        batteryText = findViewById(R.id.tvBattery);
        batteryStatusText = findViewById(R.id.tvBatteryStatus);
        batteryHealthText = findViewById(R.id.tvBatteryHealth);
        batteryPluggedText = findViewById(R.id.tvBatteryPlugged);
        batteryVoltageText = findViewById(R.id.tvBatteryVoltage);
        batteryTechText = findViewById(R.id.tvBatteryTech);

        // Apps count
        installedAppsCountText = findViewById(R.id.tvInstalledApps);
        systemAppsCountText = findViewById(R.id.tvSystemApps);
        progressBarInstalled = findViewById(R.id.progressBarInstalled);
        progressBarInstalledBackground = findViewById(R.id.progressBarInstalledBackground);
        progressBarSystem = findViewById(R.id.progressBarSystem);
        progressBarSystemBackground = findViewById(R.id.progressBarSystemBackground);

        // Screen
        pixelResolutionText = findViewById(R.id.tvInfoPixelResolution);
        dpResolutionText = findViewById(R.id.tvInfoDpResolution);
        diagonalText = findViewById(R.id.tvInfoDiagonal);
        aspectRatioText = findViewById(R.id.tvInfoAspectRatio);
        densityBucketText = findViewById(R.id.tvInfoDensityBucket);
        screenDimensionsText = findViewById(R.id.tvInfoScreenDimensions);
        irPortText = findViewById(R.id.tvInfoIrPort);
        nfcText = findViewById(R.id.tvInfoNfc);

        // Sensors
        sensorsLayout = findViewById(R.id.sensors);
        accelerometerText = findViewById(R.id.tvSensorAccelerometer);
        magnetometerText = findViewById(R.id.tvSensorMagnetometer);
        gyroscopeText = findViewById(R.id.tvSensorGyroscope);
        lightMeterText = findViewById(R.id.tvSensorLightMeter);
        pressureText = findViewById(R.id.tvSensorPressure);
        temperatureText = findViewById(R.id.tvSensorTemperature);
        compassText = findViewById(R.id.tvSensorCompass);
        batteryTemperatureText = findViewById(R.id.tvBatteryTemperature);

        // Tapping the installed or system app gauges and the copy button gives codes 0, 1 and 2.
        progressBarInstalled.setOnClickListener(new MainClickListener(this, 0));
        progressBarSystem.setOnClickListener(new MainClickListener(this, 1));
        findViewById(R.id.btnInfoCopy).setOnClickListener(new MainClickListener(this, 2));

        // Recommendations
        recommendationsLayout = findViewById(R.id.recommendations_layout);
        nativeAdLayout = findViewById(R.id.native_admob_layout);

        View sketcher = findViewById(R.id.btn_sketcher);
        View music = findViewById(R.id.btn_mcbox);
        View pdf = findViewById(R.id.btn_basicpdfviewer);
        View pdfSimple = findViewById(R.id.btn_simplepdfreader);
        View epub = findViewById(R.id.btn_ereader);
        View djvu = findViewById(R.id.btn_djvureader);
        View avatar = findViewById(R.id.btn_avatarmaker);

        // Each recommendation button gets its own code, from 9 to 15.
        avatar.setOnClickListener(new MainClickListener(this, 9));

        music.setOnClickListener(new MainClickListener(this, 10));

        sketcher.setOnClickListener(new MainClickListener(this, 11));

        pdf.setOnClickListener(new MainClickListener(this, 12));
        pdfSimple.setOnClickListener(new MainClickListener(this, 13));
        epub.setOnClickListener(new MainClickListener(this, 14));
        djvu.setOnClickListener(new MainClickListener(this, 15));

        // Apps
        appsLayout = findViewById(R.id.apps_layout);
        appsRecyclerView = findViewById(R.id.rv_apps);
        // Adds a vertical divider between rows of the app list.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable divider = ContextCompat.getDrawable(this, R.drawable.divider);
        // ContextCompat.getDrawable may return null; in that case the decoration keeps its default
        // divider.
        if (divider != null) {
            itemDecoration.setDrawable(divider);
        }
        appsRecyclerView.addItemDecoration(itemDecoration);

        footerLayout = findViewById(R.id.footer);

        // Codes 7 and 8 go to the footer's delete and clear buttons.
        deleteButton = findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new MainClickListener(this, 7));
        findViewById(R.id.btn_clear).setOnClickListener(new MainClickListener(this, 8));

        // About
        aboutLayout = findViewById(R.id.about_layout);
        TextView versionText = findViewById(R.id.tv_version_app);
        // The shown text joins a fixed version name and a fixed number, formatted with the device
        // locale.
        versionText.setText(String.format(Locale.getDefault(), "%s (%d)", "1.0.101", 101));
        versionText.setOnClickListener(new MainClickListener(this, 5));

        TextView textPolicy = findViewById(R.id.tv_policy);
        textPolicy.setOnClickListener(new MainClickListener(this, 6));

        // Root hint
        rootHintView = findViewById(R.id.view_root_hint);
        // In the root hint, the link gets code 3 and the OK button gets code 4.
        Button okButton = findViewById(R.id.btn_hint_ok);
        TextView hintLink = findViewById(R.id.tv_hint_link);
        hintLink.setOnClickListener(new MainClickListener(this, 3));
        okButton.setOnClickListener(new MainClickListener(this, 4));

        // --- Initialize Presenter ---
        presenter = new MainScreenState();
        // The view is attached before init(savedInstanceState) runs, so init sees this activity as
        // its view.
        if (presenter.view == null) {
            presenter.view = this;
        }
        presenter.init(savedInstanceState);
    }

    /**
     * Everything in the guarded block is released only if a view is still attached. Afterwards the
     * view is set to null, so later lifecycle calls skip their work.
     */
    @Override
    public final void onDestroy()
    {
        // Teardown runs only while a view is attached. The billing client is closed and dropped
        // only when it is ready. The icon worker's pending 0 messages are removed before the
        // thread quits, and the repeating info update is cancelled.
        if (presenter.view != null) {
            // The billing listener is cleared before the manager disconnects, so no purchase
            // callback reaches the presenter afterwards.
            BillingManager billingManager = presenter.billing;
            if (billingManager != null) {
                billingManager.clearListener();
                billingManager.disconnect();
            }
            presenter.imageLoader.cancelPending();

            presenter.imageLoader.quit();

            // Removes any pending run of infoUpdater from the presenter's handler, which stops the
            // repeating update.
            presenter.handler.removeCallbacks(presenter.infoUpdater);
        }

        presenter.view = null;

        super.onDestroy();
    }

    /**
     * Handles only request code 1001 with RESULT_OK. Any other request or result leaves the lists
     * unchanged.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                // Each app marked for uninstall is checked with getPackageInfo. A
                // NameNotFoundException means the package is gone, and only then is the app
                // removed from the adapter, allApps and selectedApps. Apps that are still
                // installed stay in every list.
                Iterator<AppInfo> iterator = presenter.uninstallingApps.iterator();

                while (iterator.hasNext()) {
                    AppInfo appInfo = iterator.next();
                    Context context = ((MainActivity) presenter.view).getApplicationContext();
                    String packageName = appInfo.packageName;
                    PackageManager packageManager = context.getPackageManager();

                    try {
                        // From API 33 the PackageInfoFlags overload is used; older versions take
                        // the int-flags form. Both pass flags of 0, because the call only checks
                        // that the package exists.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
                        } else {
                            packageManager.getPackageInfo(packageName, 0);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        presenter.adapter.removeApp(appInfo);
                        presenter.allApps.remove(appInfo);
                        presenter.selectedApps.remove(appInfo);
                    }
                }

                // The title is refreshed only when filterMode is 0. It shows the list name and
                // the remaining count, for example the installed label followed by " (41)" after
                // one of 42 apps was removed.
                if (presenter.filterMode == Types.Screen.APPS) {
                    // The count comes from the adapter after the removals above, so it already
                    // excludes the uninstalled apps.
                    String title = ((MainActivity) presenter.view).getApplicationContext().getString(presenter.titleRes) + " (" + presenter.adapter.getItemCount() + ")";
                    ((MainActivity) presenter.view).setToolbarTitle(title);
                }

                // Usage info and selection state are recomputed once the loop is done, so they
                // reflect every removal together.
                presenter.updateInfo();
                presenter.updateSelection();
            }
        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();

        // Mirrors onResume: the purchase listener is detached, the periodic info update stops and
        // the battery receiver and sensor listener are unregistered while the screen is not visible.
        if (presenter.view != null) {
            BillingManager billingManager = presenter.billing;
            if (billingManager != null) {
                billingManager.clearListener();
            }
            ((MainActivity) presenter.view).getApplicationContext().unregisterReceiver(presenter.batteryReceiver);
            presenter.handler.removeCallbacks(presenter.infoUpdater);

            // The sensor manager can be null, so sensor listening is skipped in both onPause and
            // onResume.
            if (presenter.sensorManager != null) {
                presenter.sensorManager.unregisterListener(presenter.sensorListener);
            }
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        // All resume work needs an attached view; after onDestroy has cleared it, nothing is
        // registered.
        if (presenter.view != null) {
            BillingManager billingManager = presenter.billing;
            if (billingManager != null) {
                // An existing listener is kept; the presenter's listener is installed only when
                // none is set. A pending ad-free purchase is delivered to it once, and its flag is
                // cleared so the next resume does not repeat it.
                billingManager.setListener(presenter.billingListener);
                billingManager.refreshPurchases();
            }
            // needsRefresh is cleared only after refresh() returns, so the next resume reloads
            // again only if something sets the flag again.
            if (presenter.needsRefresh) {
                presenter.refresh();
                presenter.needsRefresh = false;
            }

            // Called once at once so the screen is current before the first scheduled run of
            // infoUpdater.
            presenter.updateInfo();

            ((MainActivity) presenter.view).getApplicationContext().registerReceiver(presenter.batteryReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Posting infoUpdater starts the periodic update that onPause and onDestroy stop with
            // removeCallbacks.
            presenter.handler.post(presenter.infoUpdater);

            if (presenter.sensorManager != null) {
                // Each sensor in presenter.sensors is registered with the same listener at
                // SENSOR_DELAY_NORMAL. The fourth argument is the maximum report latency in
                // microseconds; at 2 it asks for almost no batching.
                Iterator<Sensor> sensorIterator = presenter.sensors.iterator();

                while (sensorIterator.hasNext()) {
                    Sensor sensor = sensorIterator.next();
                    presenter.sensorManager.registerListener(presenter.sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL, 2);
                }
            }
        }
    }

    /**
     * State is saved only while a view is attached. All keys are written before
     * super.onSaveInstanceState, so they go into the same bundle that onCreate passes to
     * presenter.init.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        if (presenter.view != null) {
            // Both flags, the filter mode and the title resource id are stored exactly as the
            // presenter holds them.
            outState.putBoolean("EXTRA_IS_INTER_CHANGE_LIST", presenter.isInterChangeList);
            outState.putBoolean("EXTRA_IS_INTER_INFO", presenter.isInterInfo);
            outState.putInt("EXTRA_CURRENT_VIEW", presenter.filterMode);
            outState.putInt("EXTRA_CURRENT_LIST", presenter.titleRes);

            // Save current Search Visibility state
            outState.putBoolean("EXTRA_IS_SEARCH_ACTIVE",
                    ((MainActivity) presenter.view).toolbarSearchLayout.getVisibility() == View.VISIBLE);
        }

        super.onSaveInstanceState(outState);
    }

    public final void openDrawer()
    {
        // The check covers calls made before onCreate has assigned drawerLayout.
        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Each MainView callback below appends the given view as the last child of its container.
     * Calling one twice adds two children, because none of them removes earlier views.
     */
    @Override
    public void addBanner(View view)
    {
        // Banner views go into adContainer.
        adContainer.addView(view);
    }

    @Override
    public void addNativeAd(View nativeAdView)
    {
        // Native ad views go into nativeAdLayout inside the recommendations section.
        nativeAdLayout.addView(nativeAdView);
    }

    @Override
    public void onAddStorageView(View view)
    {
        // One view per storage is added to storagesListLayout, below any views added before.
        storagesListLayout.addView(view);
    }
}

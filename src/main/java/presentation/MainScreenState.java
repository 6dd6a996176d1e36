/*
 * Drives the main activity as both presenter and view: it inherits the app-list logic from
 * MainPresenter and registers itself as that presenter's AppListView through attachView, so list
 * results come back here and land on the activity's widgets. The field view holds the activity and
 * is cast to MainActivity wherever a widget is needed. init must run once view is set; it wires
 * the list, drawer, search field and sensors and fills the fixed device facts. The information
 * screen is kept current by infoUpdater on the main-thread handler, by batteryReceiver and by
 * sensorListener, each writing into the activity's text views.
 */
package presentation;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import chart.GraphLabel;
import contract.MainView;

import ru.quavilio.system_app_manager.App;
import ru.quavilio.system_app_manager.AppDialogs;
import ru.quavilio.system_app_manager.AppListAdapter;
import ru.quavilio.system_app_manager.AppPreferences;
import ru.quavilio.system_app_manager.AppUtils;
import ru.quavilio.system_app_manager.IconLoader;
import ru.quavilio.system_app_manager.R;
import ru.quavilio.system_app_manager.activity.MainActivity;
import ru.quavilio.system_app_manager.model.AppInfo;
import ru.quavilio.system_app_manager.model.AppSorter;
import ru.quavilio.system_app_manager.model.RamStat;
import ru.quavilio.system_app_manager.model.Types;
import ru.quavilio.system_app_manager.presenter.MainPresenter;
import ru.quavilio.system_app_manager.view.AppListView;

/**
 * Presenter of activity.MainActivity. MainPresenter does every list job; this class is its
 * AppListView and shows the results on the activity's widgets, and it fills the information
 * screen. The AppListView methods do nothing to the screen once view is null.
 */
public class MainScreenState extends MainPresenter implements AppListView, AppListAdapter.AppClickListener,
        NavigationView.OnNavigationItemSelectedListener, TextWatcher {

    /**
     * Set from outside and read as a MainActivity; after a recreate the old presenter's view is
     * null and the new one's is set, as the recreate test checks.
     */
    public MainView view;
    /**
     * Created in init, so list callbacks that reach the adapter need init to have run first.
     */
    public AppListAdapter adapter;
    /**
     * Snapshot of the selection taken when delete is pressed; a new list each time, so later
     * changes to selectedApps do not reach it.
     */
    public List<AppInfo> uninstallingApps = new ArrayList<>();
    public boolean needsRefresh = false;
    /**
     * Both flags are restored in init from the saved bundle; they stay false when there is no
     * saved state.
     */
    public boolean isInterChangeList = false;
    public boolean isInterInfo = false;
    /**
     * Bound to the main looper so infoUpdater runs on the UI thread, where the widgets it writes
     * may be touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public SensorManager sensorManager;
    /**
     * Holds only the sensors the device has; initSensor adds each one found during init.
     */
    public final List<Sensor> sensors = new ArrayList<>();

    // Repeats updateInfo every second while the activity is resumed.
    public final Runnable infoUpdater = new Runnable() {
        @Override
        public void run() {
            updateInfo();
            // Each run schedules the next one 1000 ms later, so the loop lasts until this runnable
            // is removed from handler.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Fills the battery texts and graph from a battery-status intent, and reads nothing once view
     * is null.
     */
    public final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity a = (MainActivity) view;
            if (a == null) return;
            // Multiplying by 100 before dividing by scale keeps integer precision: level 45 of
            // scale 50 gives 4500 / 50 = 90, where 45 / 50 would first give 0.
            int level = 100 * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // For the source lookup below: plugged 2 gives index 1 + 1 = 2, and plugged 0 gives
            // index 0.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            a.progressBattery.setProgress(level);
            a.batteryText.setText(a.getString(R.string.battery_level, level));
            // Status and health codes index string arrays directly, so each array needs an entry
            // at every code the intent can carry; a missing extra reads as code 1.
            a.batteryStatusText.setText(a.getString(R.string.battery_status, a.getResources().getStringArray(R.array.battery_statuses)[intent.getIntExtra(BatteryManager.EXTRA_STATUS, 1)]));
            a.batteryHealthText.setText(a.getString(R.string.battery_health, a.getResources().getStringArray(R.array.battery_healths)[intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 1)]));
            // Plugged is one bit of AC 1, USB 2, wireless 4, dock 8; the array starts with none.
            a.batteryPluggedText.setText(a.getString(R.string.battery_plugged, a.getResources().getStringArray(R.array.battery_sources)[plugged == 0 ? 0 : 1 + Integer.numberOfTrailingZeros(plugged)]));
            a.batteryVoltageText.setText(a.getString(R.string.battery_voltage, intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)));
            a.batteryTechText.setText(a.getString(R.string.battery_tech, intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)));
            // The temperature extra is in tenths of a degree Celsius, so 315 shows as 31.5.
            a.batteryTemperatureText.setText(a.getString(R.string.battery_temperature, intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f));

            // Labels are measured once, on the first broadcast: 100, 75, 50, 25 and 0 %, with
            // rightPadding widened to the widest label so the graph leaves room for it.
            if (a.batteryGraph.labels.isEmpty()) {
                for (int percent = 100; percent >= 0; percent -= 25) {
                    String text = percent + " %";
                    Rect bounds = new Rect();
                    a.batteryGraph.labelPaint.getTextBounds(text, 0, text.length(), bounds);
                    a.batteryGraph.labels.add(new GraphLabel(text, bounds));
                    a.batteryGraph.rightPadding = Math.max(a.batteryGraph.rightPadding, bounds.width());
                }
                a.batteryGraph.maxValue = 100;
            }
            // Every broadcast appends one point, so the graph grows by one value per battery
            // update.
            a.batteryGraph.values.add(level);
            a.batteryGraph.invalidate();
        }
    };

    public final SensorEventListener sensorListener = new SensorEventListener() {
        // Latest accelerometer and magnetometer readings, kept across events because the compass
        // needs both and they arrive separately.
        private float[] gravity;
        private float[] geomagnetic;

        @Override
        public void onSensorChanged(SensorEvent event) {
            MainActivity a = (MainActivity) view;
            if (a == null) return;
            float[] v = event.values;
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // Copied because the framework may reuse the event's values array for later
                    // events.
                    gravity = v.clone();
                    a.accelerometerText.setText(a.getString(R.string.sensor_accelerometer, axes(v) + " m/s²"));
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    geomagnetic = v.clone();
                    a.magnetometerText.setText(a.getString(R.string.sensor_magnetometer, axes(v) + " µT"));
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    a.gyroscopeText.setText(a.getString(R.string.sensor_gyroscope, axes(v) + " rad/s"));
                    break;
                case Sensor.TYPE_LIGHT:
                    a.lightMeterText.setText(a.getString(R.string.sensor_light, String.format(Locale.getDefault(), "%.0f lx", v[0])));
                    break;
                case Sensor.TYPE_PRESSURE:
                    a.pressureText.setText(a.getString(R.string.sensor_pressure, String.format(Locale.getDefault(), "%.1f hPa", v[0])));
                    break;
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    a.temperatureText.setText(a.getString(R.string.sensor_temperature, String.format(Locale.getDefault(), "%.1f °C", v[0])));
                    break;
            }
            // Recomputed after every event of any type once both readings exist; when
            // getRotationMatrix returns false the compass text keeps its last value.
            float[] rotation = new float[9];
            if (gravity != null && geomagnetic != null && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
                float[] orientation = SensorManager.getOrientation(rotation, new float[3]);
                // getOrientation gives azimuth in radians from -π to π; in degrees -90 becomes
                // (-90 + 360) % 360 = 270, so the result lies in [0, 360).
                double azimuth = (Math.toDegrees(orientation[0]) + 360) % 360;
                a.compassText.setText(a.getString(R.string.sensor_compass, String.format(Locale.getDefault(), "%.0f°", azimuth)));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public MainScreenState() {
        // Hands MainPresenter a new AppSorter to order the lists.
        super(new AppSorter());
    }

    /**
     * First three values of a reading, two decimals each, in the default locale's number format.
     */
    private static String axes(float[] v) {
        return String.format(Locale.getDefault(), "%.2f, %.2f, %.2f", v[0], v[1], v[2]);
    }

    /**
     * Restores what the activity saved, wires the list, drawer, search field and sensors, fills
     * the static information and the root hint, then loads the apps and connects billing.
     */
    public void init(Bundle state) {
        // Cast before anything else, so view must already hold the activity when init is called.
        MainActivity a = (MainActivity) view;
        // Registers this object as MainPresenter's view, routing list results to the AppListView
        // methods below.
        attachView(this);
        if (state != null) {
            isInterChangeList = state.getBoolean("EXTRA_IS_INTER_CHANGE_LIST");
            isInterInfo = state.getBoolean("EXTRA_IS_INTER_INFO");
            // A missing key keeps the current value as default; filterMode is restored before
            // showPanel reads it below.
            filterMode = state.getInt("EXTRA_CURRENT_VIEW", filterMode);
            titleRes = state.getInt("EXTRA_CURRENT_LIST", titleRes);
        }

        adapter = new AppListAdapter(this);
        a.appsRecyclerView.setLayoutManager(new LinearLayoutManager(a));
        a.appsRecyclerView.setAdapter(adapter);
        a.navigationView.setNavigationItemSelectedListener(this);
        // Makes afterTextChanged run for every edit of the search field.
        a.searchEditText.addTextChangedListener(this);

        sensorManager = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        initSensor(Sensor.TYPE_ACCELEROMETER, a.accelerometerText, R.string.sensor_accelerometer);
        initSensor(Sensor.TYPE_MAGNETIC_FIELD, a.magnetometerText, R.string.sensor_magnetometer);
        initSensor(Sensor.TYPE_GYROSCOPE, a.gyroscopeText, R.string.sensor_gyroscope);
        initSensor(Sensor.TYPE_LIGHT, a.lightMeterText, R.string.sensor_light);
        initSensor(Sensor.TYPE_PRESSURE, a.pressureText, R.string.sensor_pressure);
        initSensor(Sensor.TYPE_AMBIENT_TEMPERATURE, a.temperatureText, R.string.sensor_temperature);
        // The compass needs both sensors, so it is marked unavailable when either one is missing.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null || sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
            a.compassText.setText(a.getString(R.string.sensor_compass, a.getString(R.string.not_available)));
        }
        initStaticInfo(a);

        // Default true; the hint's close button stores false, so a dismissed hint stays hidden on
        // later starts.
        if (AppPreferences.getInstance().getBooleanPref("SHOW_ROOT_HINT", true)) {
            a.rootHintView.setVisibility(View.VISIBLE);
        }
        showPanel(filterMode);
        // The search bar is reopened for a recreated activity; showApps then filters the reloaded
        // list by the field's text.
        if (state != null && state.getBoolean("EXTRA_IS_SEARCH_ACTIVE")) {
            a.openSearch();
        }

        initApps();
        initBilling();
    }

    private void initSensor(int type, TextView text, int label) {
        // A missing sensor gets its label filled with the not-available text instead of joining
        // sensors.
        Sensor sensor = sensorManager.getDefaultSensor(type);
        if (sensor != null) {
            sensors.add(sensor);
        } else {
            text.setText(text.getContext().getString(label, text.getContext().getString(R.string.not_available)));
        }
    }

    private void initStaticInfo(MainActivity a) {
        a.deviceInfoText.setText(a.getString(R.string.info_device, Build.DEVICE));
        a.hardwareInfoText.setText(a.getString(R.string.info_hardware, Build.HARDWARE));
        a.productInfoText.setText(a.getString(R.string.info_product, Build.PRODUCT));
        a.manufacturerInfoText.setText(a.getString(R.string.info_manufacturer, Build.MANUFACTURER));
        a.versionInfoText.setText(a.getString(R.string.info_version, Build.VERSION.RELEASE));
        a.modelInfoText.setText(a.getString(R.string.info_model, Build.MODEL));

        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics cover the whole display, system bars included.
        a.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // Physical size is pixels over dots per inch: 1080 px at 400 dpi gives 2.7 in, and with
        // 2.7 by 5.4 in the diagonal is √(7.29 + 29.16) ≈ 6.04 in.
        float widthInches = dm.widthPixels / dm.xdpi;
        float heightInches = dm.heightPixels / dm.ydpi;
        a.pixelResolutionText.setText(a.getString(R.string.screen_pixels, dm.widthPixels, dm.heightPixels));
        // Density-independent size is pixels over density: 1080 px at density 2.625 rounds to 411
        // dp.
        a.dpResolutionText.setText(a.getString(R.string.screen_dp, Math.round(dm.widthPixels / dm.density), Math.round(dm.heightPixels / dm.density)));
        a.screenDimensionsText.setText(a.getString(R.string.screen_size, widthInches, heightInches));
        a.diagonalText.setText(a.getString(R.string.screen_diagonal, Math.sqrt(widthInches * widthInches + heightInches * heightInches)));
        // Longer side over shorter, so the ratio is the same in either orientation: 2400 / 1080 ≈
        // 2.22.
        a.aspectRatioText.setText(a.getString(R.string.screen_aspect, (float) Math.max(dm.widthPixels, dm.heightPixels) / Math.min(dm.widthPixels, dm.heightPixels)));
        // Each bucket takes densities up to its limit: 420 dpi falls in xxhdpi, anything over 480
        // in xxxhdpi.
        String bucket = dm.densityDpi <= 120 ? "ldpi" : dm.densityDpi <= 160 ? "mdpi" : dm.densityDpi <= 240 ? "hdpi"
                : dm.densityDpi <= 320 ? "xhdpi" : dm.densityDpi <= 480 ? "xxhdpi" : "xxxhdpi";
        a.densityBucketText.setText(a.getString(R.string.screen_density, bucket, dm.densityDpi));

        PackageManager pm = a.getPackageManager();
        a.irPortText.setText(a.getString(R.string.info_ir, a.getString(pm.hasSystemFeature(PackageManager.FEATURE_CONSUMER_IR) ? R.string.present : R.string.absent)));
        a.nfcText.setText(a.getString(R.string.info_nfc, a.getString(pm.hasSystemFeature(PackageManager.FEATURE_NFC) ? R.string.present : R.string.absent)));

        // getExternalFilesDirs returns null entries for volumes that are not available, so those
        // are skipped; each other volume gets one line in the view's storage container.
        for (File dir : a.getExternalFilesDirs(null)) {
            if (dir == null) continue;
            StatFs fs = new StatFs(dir.getPath());
            TextView line = new TextView(a);
            line.setText(a.getString(R.string.storage_line, dir.getPath(), Formatter.formatFileSize(a, fs.getAvailableBytes()), Formatter.formatFileSize(a, fs.getTotalBytes())));
            view.onAddStorageView(line);
        }
    }

    /**
     * Fills RAM, internal storage and the app counts, with their rings.
     */
    public void updateInfo() {
        MainActivity a = (MainActivity) view;
        if (a == null) return;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        // RAM and internal storage both go through showUsage as a total and an available byte
        // count.
        showUsage(a, new RamStat(memoryInfo.totalMem, memoryInfo.availMem), a.ramTotalText, a.ramFreeText, a.ramPercentText, a.progressBarRam);
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        showUsage(a, new RamStat(fs.getTotalBytes(), fs.getAvailableBytes()), a.internalStorageTotalText, a.internalStorageFreeText, a.internalStoragePercentText, a.progressBarInternalStorage);

        int system = 0;
        for (AppInfo app : allApps) {
            if (app.isSystem) system++;
        }
        // At least 1 avoids division by zero with no apps loaded, in which case both rings show 0.
        int all = Math.max(1, allApps.size());
        a.installedAppsCountText.setText(a.getString(R.string.info_installed_apps, allApps.size() - system));
        a.systemAppsCountText.setText(a.getString(R.string.info_system_apps, system));
        // Integer percents may not sum to 100: 3 apps with 1 system app give 66 and 33.
        a.progressBarInstalled.setProgress(100 * (allApps.size() - system) / all);
        a.progressBarSystem.setProgress(100 * system / all);
    }

    private void showUsage(Activity a, RamStat stat, TextView total, TextView free, TextView percent, CircularProgressIndicator ring) {
        // Used share in whole percent, 0 when the total is 0: a total of 8 GB with 2 GB available
        // gives 75.
        int used = stat.getTotal() == 0 ? 0 : (int) (100 * (stat.getTotal() - stat.getAvailable()) / stat.getTotal());
        total.setText(a.getString(R.string.info_total, Formatter.formatFileSize(a, stat.getTotal())));
        free.setText(a.getString(R.string.info_free, Formatter.formatFileSize(a, stat.getAvailable())));
        percent.setText(a.getString(R.string.info_used, used));
        ring.setProgress(used);
    }

    /**
     * The information screen's text, a line a field, for the copy button.
     */
    public String getInfoText() {
        StringBuilder text = new StringBuilder();
        // Casts view without a null check, so this must be called while the activity is attached.
        collectText(((MainActivity) view).infoLayout, text);
        return text.toString();
    }

    private void collectText(View v, StringBuilder text) {
        // Walks the tree depth first, so the lines follow the layout's child order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectText(((ViewGroup) v).getChildAt(i), text);
            }
        } else if (v instanceof TextView && !(v instanceof Button)) {
            // Buttons are TextViews too and are excluded, so only labels and values are copied;
            // each text ends with a newline.
            text.append(((TextView) v).getText()).append('\n');
        }
    }

    public void showInfo() {
        // filterMode is set first so onBackPressed recognises the information screen.
        filterMode = Types.Screen.INFO;
        showPanel(Types.Screen.INFO);
        showTitle(getContext().getString(R.string.menu_info));
        // Fills the values as soon as the screen opens.
        updateInfo();
    }

    /**
     * Shows one of the four panels, indexed as Types.Screen names them. Sort and search show only
     * with the list; the remove-ads control is hidden until showRemoveAds shows it.
     */
    private void showPanel(int screen) {
        MainActivity a = (MainActivity) view;
        if (a == null) return;
        // The array order must match the Types.Screen numbers; a screen outside 0 to 3 hides every
        // panel.
        View[] panels = {a.appsLayout, a.aboutLayout, a.recommendationsLayout, a.infoLayout};
        for (int i = 0; i < panels.length; i++) {
            panels[i].setVisibility(i == screen ? View.VISIBLE : View.GONE);
        }
        int listControls = screen == Types.Screen.APPS ? View.VISIBLE : View.GONE;
        a.sortButton.setVisibility(listControls);
        a.searchButton.setVisibility(listControls);
        // Hidden on every panel change; only showRemoveAds shows it again.
        a.removeAdsButton.setVisibility(View.GONE);
    }

    /**
     * Back closes the drawer, then the search, then the selection; after that MainPresenter
     * returns from a side screen or finishes.
     */
    @Override
    public void onBackPressed() {
        MainActivity a = (MainActivity) view;
        if (a == null) return;
        // Each press handles only the first layer that is open, so several presses unwind drawer,
        // search and selection one at a time.
        if (a.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            a.drawerLayout.closeDrawer(GravityCompat.START);
        } else if (a.toolbarSearchLayout.getVisibility() == View.VISIBLE) {
            // Closes the search only; a selection made during the search stays, as the back test
            // checks.
            a.clearSearch();
        } else if (a.footerLayout.getVisibility() == View.VISIBLE) {
            // The footer's visibility stands for an existing selection here.
            clearSelection();
        } else {
            // The information screen returns to the list as the other side screens do.
            if (filterMode == Types.Screen.INFO) filterMode = Types.Screen.ABOUT;
            super.onBackPressed();
        }
    }

    @Override
    public void uninstallSelected() {
        // Copied before the superclass runs, so it keeps the apps selected at the moment delete
        // was pressed.
        uninstallingApps = new ArrayList<>(selectedApps);
        super.uninstallSelected();
    }

    /**
     * Every item closes the drawer. Switching list or panel hides the root hint for this session.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Cast without a null check, so this relies on view being set when an item is chosen.
        MainActivity a = (MainActivity) view;
        switch (item.getItemId()) {
            case R.id.nav_installed:
                setFilter(R.string.menu_installed);
                a.rootHintView.setVisibility(View.GONE);
                break;
            case R.id.nav_system:
                setFilter(R.string.menu_system);
                a.rootHintView.setVisibility(View.GONE);
                break;
            case R.id.nav_info:
                showInfo();
                a.rootHintView.setVisibility(View.GONE);
                break;
            case R.id.nav_recommendations:
                openRecommendations();
                a.rootHintView.setVisibility(View.GONE);
                break;
            case R.id.nav_settings:
                openSettings();
                a.rootHintView.setVisibility(View.GONE);
                break;
            case R.id.nav_share:
                AppUtils.shareApp(a);
                // Share, rate and wiki leave the current screen and the root hint as they are.
                break;
            case R.id.nav_rate:
                AppUtils.rateApp(a);
                break;
            case R.id.nav_wiki:
                AppUtils.openWiki(a);
                break;
        }
        a.drawerLayout.closeDrawer(GravityCompat.START);
        // True reports the item as handled.
        return true;
    }

    @Override
    public void onAppClick(AppInfo appInfo) {
        // Tapping a row only toggles its selection.
        toggleSelection(appInfo);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Filters the list by label or package as the search text changes; the close button shows
     * while there is text to clear.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Matching ignores case and checks label and package, as the search test shows: BET finds
        // Beta and example.gam finds Gamma.
        adapter.filter(s.toString());
        ((MainActivity) view).searchCloseButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
    }

    // AppListView

    @Override
    public Context getAppContext() {
        // The application's context, so it stays usable after the activity is gone.
        return App.instance;
    }

    @Override
    public Context getContext() {
        return App.instance;
    }

    @Override
    public Activity getActivity() {
        // Null when no activity is attached.
        return (Activity) view;
    }

    @Override
    public void showToast(String message) {
        // Toasts use the application context, so they show even with no activity attached.
        Toast.makeText(App.instance, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showError(int messageId) {
        Toast.makeText(App.instance, messageId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showTitle(String title) {
        MainActivity a = (MainActivity) view;
        if (a == null) return;
        a.setToolbarTitle(title);
    }

    @Override
    public void showApps(List<AppInfo> apps, IconLoader<AppListAdapter.AppViewHolder> iconLoader, int filterTitleId, int filter) {
        MainActivity a = (MainActivity) view;
        if (a == null) return;
        // The loader is set before rows are added, and clearAll drops the previous rows first.
        adapter.setImageLoader(iconLoader);
        adapter.clearAll();
        for (AppInfo appInfo : apps) {
            adapter.addApp(appInfo);
        }
        // On the recommendations screen the title is left unchanged.
        if (filter != Types.Screen.RECOMMENDATIONS) {
            // The count is taken before the search filter below, so a search showing one of two
            // system apps still reads System apps (2).
            a.setToolbarTitle(a.getString(filterTitleId) + " (" + adapter.getItemCount() + ")");
        }
        // A search that is open keeps filtering the new list.
        adapter.filter(a.searchEditText.getText().toString());
    }

    @Override
    public void removeApp(AppInfo appInfo, int filterTitle) {
        MainActivity a = (MainActivity) view;
        if (a == null) return;
        // The count is read after the removal, so the title shows the rows left.
        adapter.removeApp(appInfo);
        a.setToolbarTitle(a.getString(filterTitle) + " (" + adapter.getItemCount() + ")");
    }

    @Override
    public void close() {
        MainActivity a = (MainActivity) view;
        if (a == null) return;
        a.finish();
    }

    @Override
    public void showDeleting() {
        MainActivity a = (MainActivity) view;
        if (a == null) return;
        a.setToolbarTitle(a.getString(R.string.deleting));
        a.pleaseWaitView.setVisibility(View.VISIBLE);
        // Search is hidden while deleting; removeDeletedApps shows it again.
        a.searchButton.setVisibility(View.GONE);
    }

    @Override
    public void removeDeletedApps(List<AppInfo> deleted, int filterTitleId, int filter) {
        MainActivity a = (MainActivity) view;
        if (a == null) return;
        adapter.removeApps(deleted);
        // Also dropped from allApps, so updateInfo's app counts stay in step with the list.
        allApps.removeAll(deleted);
        a.pleaseWaitView.setVisibility(View.GONE);
        a.searchButton.setVisibility(View.VISIBLE);
        // Shown unless the user ticked the dialog's opt-out.
        if (AppPreferences.getInstance().getBooleanPref("SHOW_UNINSTALL_DIALOG", true) && !a.isFinishing()) {
            AppDialogs.showUninstallDialog(a);
        }
        if (filter != Types.Screen.RECOMMENDATIONS) {
            a.setToolbarTitle(a.getString(filterTitleId) + " (" + adapter.getItemCount() + ")");
        }
        // The selection is emptied last, after the list and title reflect the deletion.
        clearSelection();
    }

    @Override
    public void showSettings() {
        showPanel(Types.Screen.ABOUT);
    }

    @Override
    public void showRecommendations() {
        showPanel(Types.Screen.RECOMMENDATIONS);
    }

    @Override
    public void showAppList() {
        showPanel(Types.Screen.APPS);
    }

    @Override
    public void startForResult(Intent intent) {
        MainActivity a = (MainActivity) view;
        if (a == null) return;
        // Request code 1001 is the one the delete test expects on each uninstall intent.
        a.startActivityForResult(intent, 1001);
    }

    @Override
    public void launchActivity(Intent intent) {
        MainActivity a = (MainActivity) view;
        if (a == null) return;
        a.startActivity(intent);
    }

    @Override
    public void setSelectedApps(List<AppInfo> apps) {
        // Skipped once detached; the selection kept by MainPresenter is left as it is.
        if (view == null) return;
        adapter.setSelected(apps);
    }

    @Override
    public void hideFooter() {
        MainActivity a = (MainActivity) view;
        if (a == null) return;
        a.footerLayout.setVisibility(View.GONE);
    }

    @Override
    public void showFooter() {
        MainActivity a = (MainActivity) view;
        if (a == null) return;
        a.footerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Both MainPresenter's clearSelection and the view's: empties the selection and hides the
     * footer.
     */
    @Override
    public void clearSelection() {
        // The model selection is cleared even with no activity attached; only the screen steps
        // depend on view.
        selectedApps.clear();
        MainActivity a = (MainActivity) view;
        if (a == null) return;
        a.footerLayout.setVisibility(View.GONE);
        adapter.clearSelected();
    }

    @Override
    public void showRemoveAds(boolean visible) {
        MainActivity a = (MainActivity) view;
        if (a == null) return;
        a.removeAdsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts the selection size on the delete button.
     */
    @Override
    public void showSelectedCount(int count) {
        MainActivity a = (MainActivity) view;
        if (a == null) return;
        // Reads, for example, Delete (2) with two apps selected.
        a.deleteButton.setText(a.getText(R.string.delete) + " (" + count + ")");
    }

    @Override
    public View findView(int id) {
        MainActivity a = (MainActivity) view;
        // Null when detached, so callers must handle a missing view.
        return a == null ? null : a.findViewById(id);
    }
}

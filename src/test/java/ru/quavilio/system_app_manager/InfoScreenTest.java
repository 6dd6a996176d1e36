/*
 * Checks the information screen against device figures that are fed in through Robolectric
 * shadows: memory, storage stats, system features, sensors and a battery broadcast.
 * openInformation installs one user package and one system package, starts the app and opens the
 * screen from the drawer. The tests then read texts and progress values from the activity's
 * fields. Other tests cover copying the screen's text to the clipboard, the rings that switch to
 * the app lists, the back press, and GraphView drawing with native graphics.
 */
package ru.quavilio.system_app_manager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import chart.GraphLabel;
import ru.quavilio.system_app_manager.activity.MainActivity;
import ru.quavilio.system_app_manager.widget.GraphView;

public class InfoScreenTest extends AppTestBase {

    /**
     * The shadows below are set on this application's services, and the activity's readings follow
     * them, as the asserts show.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Replaces the MemoryInfo that ActivityManager reports; it is called both before start and
     * while the screen is showing.
     */
    private void setMemory(long total, long available) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = total;
        memory.availMem = available;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /**
     * Together with the app itself this gives three packages: Alpha and the app are counted as
     * installed, and Core is counted as system.
     */
    private MainActivity openInformation() throws Exception {
        install("com.example.alpha", "Alpha", false, 100, DAY);
        install("com.example.core", "Core", true, 50, DAY);
        MainActivity a = start();
        openDrawerItem(a, R.id.nav_info);
        return a;
    }

    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void drawerOpensTheInformationScreenFilledFromTheDevice() throws Exception {
        // 4 GiB total with 1 GiB available means 3 of 4 GiB are used, giving 75 %.
        setMemory(4L << 30, 1L << 30);
        // The arguments are 1000 blocks in all, 250 free and 250 available, so 750 of 1000 are
        // used, again 75 %.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250);
        // Only NFC is declared, so the IR emitter reads as absent.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Accelerometer, magnetometer and light sensors are added, but no gyroscope, which is why
        // the gyroscope line reads "not available".
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        shadowOf(sensors).addSensor(light);

        MainActivity a = openInformation();
        assertEquals(View.VISIBLE, a.infoLayout.getVisibility());
        assertEquals(View.GONE, a.appsLayout.getVisibility());
        assertEquals("Information", title(a));
        assertEquals("Device: " + Build.DEVICE, text(a.deviceInfoText));
        assertEquals("Model: " + Build.MODEL, text(a.modelInfoText));
        assertEquals("Used: 75 %", text(a.ramPercentText));
        assertEquals(75, a.progressBarRam.getProgress());
        assertEquals("Used: 75 %", text(a.internalStoragePercentText));
        assertEquals("Installed apps: 2", text(a.installedAppsCountText));
        assertEquals("System apps: 1", text(a.systemAppsCountText));
        // One system package out of three in all gives 1 × 100 / 3, which truncates to 33.
        assertEquals(33, a.progressBarSystem.getProgress());
        assertTrue(text(a.pixelResolutionText).matches("Resolution: \\d+ × \\d+ px"));
        assertTrue(text(a.densityBucketText).startsWith("Density: "));
        assertEquals("NFC: present", text(a.nfcText));
        assertEquals("IR emitter: absent", text(a.irPortText));
        assertTrue(a.storagesListLayout.getChildCount() > 0);

        // A pause and a resume leave one battery receiver, so each broadcast is one reading.
        controller.pause().resume();
        // Level 40 on a scale of 50 gives 80 %; the temperature is in tenths of a degree, so 285
        // reads as 28.5 °C.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 285));
        // Delivers the broadcast to the registered receiver before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Battery: 80 %", text(a.batteryText));
        assertEquals(80, a.progressBattery.getProgress());
        assertEquals("Status: Charging", text(a.batteryStatusText));
        assertEquals("Health: Good", text(a.batteryHealthText));
        assertEquals("Power source: USB", text(a.batteryPluggedText));
        assertEquals("Voltage: 4100 mV", text(a.batteryVoltageText));
        assertEquals("Technology: Li-ion", text(a.batteryTechText));
        assertEquals("Temperature: 28.5 °C", text(a.batteryTemperatureText));
        // The graph holds exactly one value, showing that the pause and resume left a single
        // receiver.
        assertEquals(asList(80), a.batteryGraph.values);

        // The listeners receive these readings directly; the asserts below fix the texts they must
        // produce, including a heading of 0° from these accelerometer and magnetometer values.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[] {0f, 30f, -40f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {120f, 0f, 0f}).build());
        assertEquals("Accelerometer: 0.00, 0.00, 9.81 m/s²", text(a.accelerometerText));
        assertEquals("Light: 120 lx", text(a.lightMeterText));
        assertEquals("Compass: 0°", text(a.compassText));
        assertEquals("Gyroscope: not available", text(a.gyroscopeText));

        // The figures follow the device while the screen is resumed.
        setMemory(4L << 30, 2L << 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Used: 50 %", text(a.ramPercentText));
    }

    @Test
    public void copyPutsTheScreensTextOnTheClipboard() throws Exception {
        MainActivity a = openInformation();
        // Each copied line ends in a newline, so the checks include the "\n" to pin a whole line.
        a.findViewById(R.id.btnInfoCopy).performClick();
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("Device: " + Build.DEVICE + "\n"));
        assertTrue(copied.contains("System apps: 1\n"));
        assertEquals("The information was copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringsSwitchToTheSystemAndInstalledLists() throws Exception {
        MainActivity a = openInformation();
        // Tapping the system ring switches to the list that holds only the one system package.
        a.progressBarSystem.performClick();
        waitForRows(a, asList("Core"));
        assertEquals(View.VISIBLE, a.appsLayout.getVisibility());
        assertEquals(View.GONE, a.infoLayout.getVisibility());

        // The drawer brings the information screen back, so the second ring is tapped from the
        // same starting point.
        openDrawerItem(a, R.id.nav_info);
        a.progressBarInstalled.performClick();
        // The installed list shows the user package and the app itself, and the title carries the
        // count of 2.
        waitForRows(a, asList("Alpha", "System App Manager"));
        assertEquals("Installed apps (2)", title(a));
    }

    @Test
    public void backReturnsFromTheInformationScreenToTheList() throws Exception {
        MainActivity a = openInformation();
        // A back press on this screen returns to the list instead of finishing the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, a.appsLayout.getVisibility());
        assertEquals(View.GONE, a.infoLayout.getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void graphViewDrawsOneAndSeveralValues() {
        GraphView graph = new GraphView(app, null);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Values before any label is added draw nothing, and do not throw.
        graph.maxValue = 100;
        graph.values.add(40);
        graph.draw(canvas);
        graph.values.clear();

        for (String label : asList("100 %", "50 %", "0 %")) {
            graph.labels.add(new GraphLabel(label, new Rect(0, 0, 20, 10)));
        }
        // The graph is laid out at 200 × 100 px so that it has a size to plot in.
        graph.layout(0, 0, 200, 100);
        graph.values.add(40);
        graph.draw(canvas);
        graph.values.add(60);
        graph.values.add(90);
        graph.draw(canvas);
        // The three points stand evenly across the plot's 188 px (approximate gives fraction, x, y).
        float[] points = graph.path.approximate(0.5f);
        assertEquals(asList(0f, 94f, 188f), asList(points[1], points[4], points[points.length - 2]));
    }
}

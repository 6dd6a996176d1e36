/*
 * Runs the app's main activity under Robolectric against packages installed through the shadow
 * package manager, and gives subclasses helpers to drive and read it. install writes an APK file
 * of the given byte size and modification time, then registers a PackageInfo that points at it.
 * start builds the activity and polls until the title shows a count. waitUntil is the shared
 * polling loop: it runs the main looper and sleeps between checks, so work that finishes on other
 * threads gets a chance to post back. Before each test, resetStaticState rebuilds AppPreferences
 * for the current application and empties BillingClient's static purchase and launch lists.
 */
package ru.quavilio.system_app_manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.quavilio.system_app_manager.activity.MainActivity;

/**
 * Starts the app as its manifest does, with packages installed through Robolectric's package
 * manager. Each package's APK is a file under this test's temp folder, in a folder of its own
 * unless a test gives a shared one, so the root delete removes nothing else.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, passed by tests as a file
     * modification time.
     */
    protected static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so APK files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by start; subclasses use it to pause, resume or recreate the activity mid-test.
     */
    protected ActivityController<MainActivity> controller;

    @Before
    public void resetStaticState() throws Exception {
        // AppPreferences and the billing stand-in outlive one test's application.
        Field instance = AppPreferences.class.getDeclaredField("instance");
        // The private static field is cleared by reflection, so the init call below starts from
        // null rather than from the previous test's instance.
        instance.setAccessible(true);
        instance.set(null, null);
        AppPreferences.init(RuntimeEnvironment.getApplication());
        // Both lists are static, and tests assert on their exact contents, such as launchedSkus
        // holding only "ad_free".
        BillingClient.purchases.clear();
        BillingClient.launchedSkus.clear();
        // The app's own package, which appears in the lists as "System App Manager", gets a blue
        // icon, unlike the red one install gives each other package.
        shadowOf(pm()).setApplicationIcon(RuntimeEnvironment.getApplication().getPackageName(), new ColorDrawable(Color.BLUE));
    }

    protected PackageManager pm() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    protected File install(String packageName, String label, boolean system, int size, long modified) throws Exception {
        // TemporaryFolder.newFolder throws if the folder already exists, so this overload accepts
        // each package name only once per test.
        return install(new File(tmp.newFolder(packageName), "base.apk"), packageName, label, system, size, modified);
    }

    protected File install(File apk, String packageName, String label, boolean system, int size, long modified) throws Exception {
        // The file holds size zero bytes, so its length equals size; the modification time is then
        // set, e.g. DAY gives 86,400,000 ms after the epoch.
        Files.write(apk.toPath(), new byte[size]);
        apk.setLastModified(modified);
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.nonLocalizedLabel = label;
        info.sourceDir = apk.getPath();
        info.publicSourceDir = apk.getPath();
        // Only FLAG_SYSTEM is ever set; a non-system package has no flags at all.
        info.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        // The version name comes from the size, e.g. size 100 gives "1.100".
        packageInfo.versionName = "1." + size;
        packageInfo.applicationInfo = info;
        shadowOf(pm()).installPackage(packageInfo);
        shadowOf(pm()).setApplicationIcon(packageName, new ColorDrawable(Color.RED));
        return apk;
    }

    /** Starts the launcher activity and waits for the first list. */
    protected MainActivity start() {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity a = controller.get();
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // A "(" appears once the title carries a count, such as "Installed apps (2)".
                return a.titleText.getText().toString().contains("(");
            }
        });
        return a;
    }

    protected void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, so a condition that never holds fails after about 15
        // seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs every task already posted to the main looper; the short sleep then lets
            // background threads make progress before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped to its end by hand. */
    protected void settleDrawer(MainActivity a) {
        // Twenty steps of 50 ms advance one second of looper time, and computeScroll moves the
        // drawer's slide forward at each step.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            a.drawerLayout.computeScroll();
        }
    }

    protected void openDrawerItem(MainActivity a, int id) {
        // Fires the menu item's handler just as a tap would, without opening the drawer first.
        a.navigationView.getMenu().performIdentifierAction(id, 0);
    }

    protected String title(MainActivity a) {
        return a.titleText.getText().toString();
    }

    /** The labels of the list's rows, top to bottom. */
    protected List<String> rows(MainActivity a) {
        RecyclerView list = a.appsRecyclerView;
        // The list is measured and laid out at a fixed 1000 × 5000 px, so its children exist to be
        // read; only the rows laid out within that area are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return labels;
    }

    /** Waits until the list shows exactly these rows. */
    protected void waitForRows(final MainActivity a, final List<String> expected) {
        try {
            waitUntil(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return rows(a).equals(expected);
                }
            });
        } catch (AssertionError timedOut) {
            // On a timeout the comparison is repeated as an assertion, so the failure shows the
            // expected and actual rows instead of "timed out".
            assertEquals(expected, rows(a));
        }
    }
}

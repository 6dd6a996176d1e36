/*
 * Robolectric tests that start MainActivity over packages made by install and check the visible
 * rows, the toolbar title and the footer after each user step: sorting, switching lists through
 * the drawer, searching, selecting, deleting, pressing back and recreating. waitForRows and
 * waitUntil wait for work that finishes later, such as list loading and icon decoding. The install
 * arguments are package, label, system flag, size in bytes and a time in DAY units where a larger
 * value sorts as newer, as the sort test's date order shows.
 */
package ru.quavilio.system_app_manager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import ru.quavilio.system_app_manager.activity.MainActivity;

/**
 * The list jobs of the main screen, from the app's start. The app's own package is always in the
 * installed list, as "System App Manager", the newest and largest there.
 */
public class AppListTest extends AppTestBase {

    /**
     * Three user apps whose sizes and times differ, so each sort key gives its own order: sizes
     * 300, 100 and 200, times 2, 3 and 1 DAY.
     */
    private void installThree() throws Exception {
        install("com.example.alpha", "Alpha", false, 300, 2 * DAY);
        install("com.example.beta", "Beta", false, 100, 3 * DAY);
        install("com.example.gamma", "Gamma", false, 200, DAY);
    }

    @Test
    public void startShowsLoadingThenTheInstalledListInTheStoredOrder() throws Exception {
        installThree();
        install("com.example.core", "Core", true, 50, DAY);
        // Descending by name puts System App Manager before Gamma, Beta and Alpha; the system app
        // Core is left out of the installed list, so the count is 4.
        AppPreferences.getInstance().putBooleanPref("SORT_ASC", Boolean.FALSE);

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        // Right after create, before the list has loaded, the title shows the loading text.
        assertEquals("Loading…", title(c.get()));
        c.start().postCreate(null).resume().visible();
        final MainActivity a = c.get();
        waitForRows(a, asList("System App Manager", "Gamma", "Beta", "Alpha"));
        assertEquals("Installed apps (4)", title(a));

        // Row 3 is Alpha in this descending order, and its 300 bytes print as 300 B.
        final View row = a.appsRecyclerView.getChildAt(3);
        assertEquals("com.example.alpha", ((TextView) row.findViewById(R.id.packageName)).getText().toString());
        assertEquals("1.300 ## 0", ((TextView) row.findViewById(R.id.version)).getText().toString());
        assertEquals("300 B", ((TextView) row.findViewById(R.id.size)).getText().toString());
        // Icons arrive after the rows appear, so the test waits for the drawable instead of
        // reading it once.
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ((ImageView) row.findViewById(R.id.icon)).getDrawable() != null;
            }
        });
    }

    @Test
    public void sortDialogOrdersBySizeAndByDate() throws Exception {
        installThree();
        MainActivity a = start();

        a.sortButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 with the positive button sorts by size ascending: Beta 100, Gamma 200, Alpha 300,
        // then System App Manager as the largest.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(a, asList("Beta", "Gamma", "Alpha", "System App Manager"));

        a.sortButton.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 with the negative button sorts by date descending: System App Manager as newest,
        // then Beta at 3 DAY, Alpha at 2 and Gamma at 1.
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForRows(a, asList("System App Manager", "Beta", "Alpha", "Gamma"));
    }

    @Test
    public void drawerSwitchesToTheSystemListAndBack() throws Exception {
        installThree();
        install("com.example.core", "Core", true, 50, DAY);
        MainActivity a = start();

        // settleDrawer lets the drawer animation finish before its open state is checked.
        a.findViewById(R.id.btn_toolbar_menu).performClick();
        settleDrawer(a);
        assertTrue(a.drawerLayout.isDrawerOpen(GravityCompat.START));
        openDrawerItem(a, R.id.nav_system);
        settleDrawer(a);
        assertFalse(a.drawerLayout.isDrawerOpen(GravityCompat.START));
        waitForRows(a, asList("Core"));
        // Core is the only system app here.
        assertEquals("System apps (1)", title(a));

        openDrawerItem(a, R.id.nav_installed);
        // In this test the installed list comes back in ascending name order.
        waitForRows(a, asList("Alpha", "Beta", "Gamma", "System App Manager"));
        assertEquals("Installed apps (4)", title(a));
    }

    @Test
    public void searchFiltersByLabelOrPackageUntilClosed() throws Exception {
        installThree();
        MainActivity a = start();

        a.searchButton.performClick();
        assertEquals(View.VISIBLE, a.toolbarSearchLayout.getVisibility());
        // One letter matches every label or package here, System App Manager included.
        a.searchEditText.setText("a");
        waitForRows(a, asList("Alpha", "Beta", "Gamma", "System App Manager"));
        // Upper case still finds Beta, so matching ignores case.
        a.searchEditText.setText("BET");
        waitForRows(a, asList("Beta"));
        // A package fragment matches as well.
        a.searchEditText.setText("example.gam");
        waitForRows(a, asList("Gamma"));

        // The close button empties the field, which brings the whole list back while the search
        // bar stays open.
        a.searchCloseButton.performClick();
        assertEquals("", a.searchEditText.getText().toString());
        waitForRows(a, asList("Alpha", "Beta", "Gamma", "System App Manager"));

        // The back arrow closes the bar and restores the main toolbar.
        a.findViewById(R.id.btn_toolbar_search_back).performClick();
        assertEquals(View.GONE, a.toolbarSearchLayout.getVisibility());
        assertEquals(View.VISIBLE, a.toolbarMainLayout.getVisibility());
    }

    @Test
    public void tappingRowsSelectsThemUntilClearOrBack() throws Exception {
        installThree();
        MainActivity a = start();
        // The list must be loaded before its children can be tapped.
        rows(a);

        a.appsRecyclerView.getChildAt(0).performClick();
        a.appsRecyclerView.getChildAt(2).performClick();
        // Any selection shows the footer, with the count on the delete button.
        assertEquals(View.VISIBLE, a.footerLayout.getVisibility());
        assertEquals("Delete (2)", a.deleteButton.getText().toString());

        a.findViewById(R.id.btn_clear).performClick();
        assertEquals(View.GONE, a.footerLayout.getVisibility());
        assertTrue(a.presenter.selectedApps.isEmpty());

        a.appsRecyclerView.getChildAt(1).performClick();
        // Back with only a selection open clears it and does not finish the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, a.footerLayout.getVisibility());
        assertTrue(a.presenter.selectedApps.isEmpty());
        assertFalse(a.isFinishing());
    }

    @Test
    public void deleteOnTheInstalledListUninstallsThroughTheSystemScreen() throws Exception {
        installThree();
        MainActivity a = start();
        rows(a);
        a.appsRecyclerView.getChildAt(0).performClick();
        a.appsRecyclerView.getChildAt(1).performClick();

        // One uninstall request per selected app, each with request code 1001; their order is not
        // checked, hence the set comparison.
        a.deleteButton.performClick();
        ShadowActivity shadow = shadowOf(a);
        ShadowActivity.IntentForResult first = shadow.getNextStartedActivityForResult();
        ShadowActivity.IntentForResult second = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, first.intent.getAction());
        assertEquals(1001, first.requestCode);
        assertEquals(new HashSet<>(asList("package:com.example.alpha", "package:com.example.beta")),
                new HashSet<>(asList(first.intent.getDataString(), second.intent.getDataString())));

        // Only Alpha is removed and only its result delivered, so Beta stays listed and selected.
        shadowOf(pm()).deletePackage("com.example.alpha");
        shadow.receiveResult(first.intent, Activity.RESULT_OK, null);
        waitForRows(a, asList("Beta", "Gamma", "System App Manager"));
        assertEquals("Installed apps (3)", title(a));

        // Beta stays selected while a search hides it, and is removed from the list all the same.
        a.openSearch();
        // ma matches Gamma and System App Manager but not Beta.
        a.searchEditText.setText("ma");
        waitForRows(a, asList("Gamma", "System App Manager"));
        a.deleteButton.performClick();
        shadowOf(pm()).deletePackage("com.example.beta");
        // The next uninstall request is Beta's, the app still selected.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitForRows(a, asList("Gamma", "System App Manager"));
        a.clearSearch();
        // With the search closed Beta is still gone, so it left the full list and not only the
        // filtered one.
        waitForRows(a, asList("Gamma", "System App Manager"));
    }

    @Test
    public void deleteOnTheSystemListRemovesTheFoldersAsRoot() throws Exception {
        File core = install("com.example.core", "Core", true, 50, DAY);
        File extra = install("com.example.extra", "Extra", true, 60, DAY);
        // As on older Android, this APK lies directly in a shared app folder beside another one.
        File shared = tmp.newFolder("app");
        File other = new File(shared, "Other.apk");
        assertTrue(other.createNewFile());
        File legacy = install(new File(shared, "Legacy.apk"), "com.example.legacy", "Legacy", true, 70, DAY);
        MainActivity a = start();
        openDrawerItem(a, R.id.nav_system);
        waitForRows(a, asList("Core", "Extra", "Legacy"));

        a.appsRecyclerView.getChildAt(0).performClick();
        // Only an app whose folder this test made is ever selected for the root delete.
        assertEquals(core.getPath(), a.presenter.selectedApps.get(0).sourceDir);
        // On the system list delete removes the files directly, showing the deleting title and the
        // wait view meanwhile.
        a.deleteButton.performClick();
        assertEquals("Deleting…", title(a));
        assertEquals(View.VISIBLE, a.pleaseWaitView.getVisibility());

        waitForRows(a, asList("Extra", "Legacy"));
        // Core's whole folder is gone while Extra's file is untouched.
        assertFalse(core.getParentFile().exists());
        assertTrue(extra.exists());
        assertEquals(View.GONE, a.pleaseWaitView.getVisibility());
        assertEquals("System apps (2)", title(a));
        // A result dialog appears after the delete.
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());

        ((CheckBox) result.findViewById(R.id.checkBox)).setChecked(true);
        // With the opt-out ticked before dismissing, the next delete shows no dialog, which the
        // last assertion checks.
        result.dismiss();
        a.appsRecyclerView.getChildAt(0).performClick();
        a.appsRecyclerView.getChildAt(1).performClick();
        assertEquals(asList(extra.getPath(), legacy.getPath()), asList(a.presenter.selectedApps.get(0).sourceDir, a.presenter.selectedApps.get(1).sourceDir));
        a.deleteButton.performClick();
        // Deleting both remaining apps leaves the system list empty.
        waitForRows(a, asList());
        assertFalse(extra.getParentFile().exists());
        // Legacy lay directly in the shared folder, so only its file goes and Other.apk stays.
        assertFalse(legacy.exists());
        assertTrue(other.exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backClosesDrawerThenSearchThenSelectionThenSideScreenThenFinishes() throws Exception {
        installThree();
        install("com.example.core", "Core", true, 50, DAY);
        MainActivity a = start();
        rows(a);

        // Each back press closes one layer: drawer, then search, then selection, then the settings
        // screen, and only then finishes.
        a.openDrawer();
        settleDrawer(a);
        assertTrue(a.drawerLayout.isDrawerOpen(GravityCompat.START));
        a.getOnBackPressedDispatcher().onBackPressed();
        settleDrawer(a);
        assertFalse(a.drawerLayout.isDrawerOpen(GravityCompat.START));

        a.openSearch();
        // A row selected during the search survives the back press that closes the search.
        a.appsRecyclerView.getChildAt(0).performClick();
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, a.toolbarSearchLayout.getVisibility());
        assertEquals(View.VISIBLE, a.footerLayout.getVisibility());

        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, a.footerLayout.getVisibility());

        openDrawerItem(a, R.id.nav_settings);
        assertEquals(View.VISIBLE, a.aboutLayout.getVisibility());
        a.getOnBackPressedDispatcher().onBackPressed();
        // Back from settings returns to the installed list with its count in the title.
        assertEquals(View.VISIBLE, a.appsLayout.getVisibility());
        assertEquals("Installed apps (4)", title(a));
        assertFalse(a.isFinishing());

        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void recreatingKeepsTheScreenTheListAndAnOpenSearch() throws Exception {
        install("com.example.core", "Core", true, 50, DAY);
        install("com.example.kernel", "Kernel", true, 60, DAY);
        MainActivity a = start();
        openDrawerItem(a, R.id.nav_system);
        waitForRows(a, asList("Core", "Kernel"));
        a.openSearch();
        a.searchEditText.setText("ker");

        // recreate builds a new activity and presenter; the saved bundle restores the system list,
        // the open search and its text.
        final MainActivity b = controller.recreate().get();
        assertEquals(View.VISIBLE, b.toolbarSearchLayout.getVisibility());
        assertEquals("ker", b.searchEditText.getText().toString());
        // The list is filtered to Kernel while the title still counts both system apps.
        waitForRows(b, asList("Kernel"));
        assertEquals("System apps (2)", title(b));
        // The old presenter is detached from its activity and the new one attached.
        assertNull(a.presenter.view);
        assertNotNull(b.presenter.view);
    }
}

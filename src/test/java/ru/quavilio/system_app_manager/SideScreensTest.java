/*
 * Tests the drawer's side actions and screens: share, rate, wiki, recommendations, about, the root
 * hint and the remove-ads purchase. addViewerFor makes an ACTION_VIEW address resolvable, so each
 * link action is checked once with no app able to open it, where a toast is expected, and again
 * with one, where the started address is read. Network state is set through the
 * ConnectivityManager shadow. The billing tests work through BillingClient's static purchases and
 * launchedSkus lists, which AppTestBase empties before each test.
 */
package ru.quavilio.system_app_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import ru.quavilio.system_app_manager.activity.MainActivity;

public class SideScreensTest extends AppTestBase {

    /**
     * The store page for this app's package, opened both by the drawer's rate item and by a click
     * on the version text.
     */
    private static final String STORE_PAGE = "market://details?id=ru.quavilio.system_app_manager";

    /** Lets an installed app open this address, as a browser or the store would. */
    private void addViewerFor(String address) {
        // The ResolveInfo is tied to an ACTION_VIEW intent with exactly this address, so other
        // addresses still have no app to open them.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "com.example.viewer.Viewer";
        shadowOf(pm()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(address)), viewer);
    }

    private String nextStartedAddress(MainActivity a) {
        // getNextStartedActivity removes the intent from the queue, so each call reads the next
        // activity started and returns null once none are left.
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    @Test
    public void drawerSharesRatesAndOpensTheWiki() {
        MainActivity a = start();

        openDrawerItem(a, R.id.nav_share);
        // The share intent is wrapped in a chooser and carried in its EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try this app: " + a.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        // The first attempt finds no viewer and only shows a toast; the same item opens the page
        // once a viewer exists.
        openDrawerItem(a, R.id.nav_rate);
        assertEquals("No app store is installed", ShadowToast.getTextOfLatestToast());
        addViewerFor(STORE_PAGE);
        openDrawerItem(a, R.id.nav_rate);
        assertEquals(STORE_PAGE, nextStartedAddress(a));

        openDrawerItem(a, R.id.nav_wiki);
        assertEquals("No browser is installed", ShadowToast.getTextOfLatestToast());
        addViewerFor(a.getString(R.string.wiki_url));
        openDrawerItem(a, R.id.nav_wiki);
        assertEquals(a.getString(R.string.wiki_url), nextStartedAddress(a));
    }

    @Test
    public void recommendationsNeedANetworkAndOpenTheStorePages() {
        MainActivity a = start();
        ConnectivityManager connectivity = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Capabilities with no transport at all count as having no Internet, so the screen stays
        // hidden.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        openDrawerItem(a, R.id.nav_recommendations);
        assertEquals("Turn on the Internet to see the recommendations", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.recommendationsLayout.getVisibility());

        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        // Adding a Wi-Fi transport is enough for the recommendations screen to open.
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        openDrawerItem(a, R.id.nav_recommendations);
        assertEquals(View.VISIBLE, a.recommendationsLayout.getVisibility());
        assertEquals(View.GONE, a.appsLayout.getVisibility());
        assertEquals("Recommendations", title(a));

        // The two arrays run in parallel: button i opens the store page of packages[i], with
        // "utm_source=sam" as the referrer, its "=" encoded as %3D.
        int[] buttons = {R.id.btn_avatarmaker, R.id.btn_mcbox, R.id.btn_sketcher, R.id.btn_basicpdfviewer,
                R.id.btn_simplepdfreader, R.id.btn_ereader, R.id.btn_djvureader};
        String[] packages = {"ru.quavilio.avatarmaker", "ru.quavilio.hag_mcbox", "org.sketcher", "ru.quavilio.basicpdfviewerreader",
                "ru.quavilio.simplepdfreader", "ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3",
                "ru.quavilio.djvureaderdocviewer"};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            assertEquals("market://details?id=" + packages[i] + "&referrer=utm_source%3Dsam", nextStartedAddress(a));
        }
    }

    @Test
    public void aboutShowsTheVersionAndItsLinks() {
        MainActivity a = start();
        openDrawerItem(a, R.id.nav_settings);
        assertEquals(View.VISIBLE, a.aboutLayout.getVisibility());
        assertEquals("About", title(a));
        TextView version = a.findViewById(R.id.tv_version_app);
        // The text shows the version name followed by the version code in brackets.
        assertEquals("1.0.101 (101)", version.getText().toString());

        addViewerFor(STORE_PAGE);
        version.performClick();
        assertEquals(STORE_PAGE, nextStartedAddress(a));

        View policy = a.findViewById(R.id.tv_policy);
        policy.performClick();
        // With no viewer for the privacy address, only a toast appears, and the null next intent
        // shows that nothing was started.
        assertEquals("No browser is installed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        addViewerFor(a.getString(R.string.privacy_url));
        policy.performClick();
        assertEquals(a.getString(R.string.privacy_url), nextStartedAddress(a));
    }

    @Test
    public void rootHintStaysUntilItsOkIsPressedAndLinksToTheWiki() {
        MainActivity a = start();
        // The hint is shown on a fresh start, and its link opens the wiki once a viewer for it
        // exists.
        assertEquals(View.VISIBLE, a.rootHintView.getVisibility());
        addViewerFor(a.getString(R.string.wiki_url));
        a.findViewById(R.id.tv_hint_link).performClick();
        assertEquals(a.getString(R.string.wiki_url), nextStartedAddress(a));

        // Switching to the system list hides the hint only for this activity, since a recreated
        // activity shows it again.
        openDrawerItem(a, R.id.nav_system);
        assertEquals(View.GONE, a.rootHintView.getVisibility());
        a = controller.recreate().get();
        assertEquals(View.VISIBLE, a.rootHintView.getVisibility());

        // Pressing OK hides the hint, and a new start within the same test keeps it hidden, so
        // that choice outlasts the activity.
        a.findViewById(R.id.btn_hint_ok).performClick();
        assertEquals(View.GONE, a.rootHintView.getVisibility());
        assertEquals(View.GONE, start().rootHintView.getVisibility());
    }

    /** With no purchase, billing shows the remove-ads button once its product query is answered. */
    private void waitForRemoveAds(final MainActivity a) {
        // Billing answers asynchronously, so the test polls until the button becomes visible.
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return a.removeAdsButton.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void removeAdsLaunchesTheAdFreePurchaseThatTheUserCancels() {
        final MainActivity a = start();
        waitForRemoveAds(a);
        a.removeAdsButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one purchase flow was launched, for "ad_free".
        assertEquals(Collections.singletonList("ad_free"), BillingClient.launchedSkus);
        // The default given is true, so a false result means false was stored while the purchase
        // was not completed; the button stays visible.
        assertFalse(AppPreferences.getInstance().getBooleanPref("REMOVE_ADS", true));
        assertEquals(View.VISIBLE, a.removeAdsButton.getVisibility());
    }

    @Test
    public void anAdFreePurchaseHidesRemoveAdsOnTheNextResume() {
        final MainActivity a = start();
        waitForRemoveAds(a);
        // A banner in the ad view and a child in the native ad layout give the test something
        // whose removal it can watch.
        final TextView banner = new TextView(a);
        ((ViewGroup) a.findViewById(R.id.ad_view)).addView(banner);
        a.nativeAdLayout.addView(new TextView(a));

        // A completed "ad_free" purchase is added, and the pause and resume bring the activity to
        // see it on its next resume.
        BillingClient.purchases.add(new Purchase("ad_free", "inapp", "token", Purchase.PurchaseState.PURCHASED));
        controller.pause().resume();
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return banner.getParent() == null;
            }
        });
        // The default given is false, so true here can only come from a stored value.
        assertTrue(AppPreferences.getInstance().getBooleanPref("REMOVE_ADS", false));
        assertEquals(0, a.nativeAdLayout.getChildCount());
        assertEquals(View.GONE, a.removeAdsButton.getVisibility());
    }
}

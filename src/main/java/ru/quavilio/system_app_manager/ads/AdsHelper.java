/*
 * Gate for every ad call of the app: each method reads the REMOVE_ADS preference and a device flag
 * before delegating to AdManager, the MobileAds SDK being initialized in initAds. The preference
 * comes from AppPreferences, so AppPreferences.init must have run before any method here that
 * reads it, or getInstance returns null. resumeAds is the one method that checks only the device
 * flag and reads no preference.
 */
package ru.quavilio.system_app_manager.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.MobileAds;

import ru.quavilio.system_app_manager.AppPreferences;

public class AdsHelper {
    /**
     * Each device flag is a fixed match on Build.MANUFACTURER and Build.MODEL, for some models
     * also on the SDK level; equals is case-sensitive, so a manufacturer string that differs in
     * case does not match.
     */
    private final static boolean isItelDevice = Build.MANUFACTURER.equals("itel") && (Build.MODEL.equals("A16") || Build.MODEL.equals("A14") || Build.MODEL.equals("A14S") || Build.MODEL.equals("A14 Max") || (Build.MODEL.equals("A16 Plus") && Build.VERSION.SDK_INT == 27) || Build.MODEL.equals("A23"));
    private final static boolean isSamsungDevice = Build.MANUFACTURER.equals("Samsung") && (Build.MODEL.equals("Galaxy A2 Core") || Build.MODEL.equals("Galaxy J4 Core") || Build.MODEL.equals("Galaxy Grand Prime") || Build.MODEL.equals("Galaxy J5") || Build.MODEL.equals("Galaxy J3"));
    private final static boolean isHuaweiDevice = Build.MANUFACTURER.equals("Huawei") && (Build.MODEL.equals("Y5 2018") || (Build.MODEL.equals("Y5 lite") && Build.VERSION.SDK_INT == 27) || Build.MODEL.equals("Y3 2018"));
    private final static boolean isXiaomiDevice = Build.MANUFACTURER.equals("Xiaomi") && Build.MODEL.equals("Redmi Go");
    private final static boolean isNokiaDevice = Build.MANUFACTURER.equals("Nokia") && Build.MODEL.equals("2");
    private final static boolean isX86 = Build.MANUFACTURER.equals("Google") && Build.MODEL.equals("Android SDK built for x86");
    /**
     * hideAds is computed once when the class loads and is the OR of the five manufacturer flags.
     */
    private final static boolean hideAds = isHuaweiDevice || isItelDevice || isNokiaDevice || isSamsungDevice || isXiaomiDevice ;

    // Ads are always switched off: the stored preference is read but the checks below return early regardless.

    public static void showInterstitialAd(AdManager.AdsListener listener){
        boolean REMOVE_ADS = AppPreferences.getInstance().getBooleanPref("REMOVE_ADS", false);
        if (true || REMOVE_ADS || hideAds) return;
        AdManager.getInstance().setAdsListener(listener);
        AdManager.getInstance().showInterstitial();
    }

    /**
     * The container is emptied before the early return, so it ends up with no views whether or not
     * ads run.
     */
    public static void clearAdContainer(FrameLayout container){
        container.removeAllViews();
        boolean REMOVE_ADS = AppPreferences.getInstance().getBooleanPref("REMOVE_ADS", false);
        if (true || REMOVE_ADS || hideAds) return;
        AdManager.getInstance().destroyBanner();
    }

    public static void initAds(Context context){
        boolean REMOVE_ADS = AppPreferences.getInstance().getBooleanPref("REMOVE_ADS", false);
        if (true || REMOVE_ADS || hideAds) return;
        MobileAds.initialize(context);
        AdManager.init();
    }

    /**
     * False means no rewarded ad was shown, whether ads are off or none is ready yet.
     */
    public static boolean showRewardedAd(){
        boolean REMOVE_ADS = AppPreferences.getInstance().getBooleanPref("REMOVE_ADS", false);
        if (true || REMOVE_ADS || hideAds) return false;
        if (AdManager.getInstance().isRewardedReady()) {
            AdManager.getInstance().showRewarded();
            return true;
        }
        return false;
    }

    public static void loadBanner(Activity activity, FrameLayout container, final LinearLayout noAdsWrapper){
        // As in clearAdContainer, the container is cleared before the check.
        container.removeAllViews();
        boolean REMOVE_ADS = AppPreferences.getInstance().getBooleanPref("REMOVE_ADS", false);
        if (true || REMOVE_ADS || hideAds) return;

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // Screen width is passed in pixels together with density, so AdManager can size the banner
        // in density-independent units.
        float widthPixels = outMetrics.widthPixels;
        AdManager.getInstance().loadBanner(activity, container, "ca-app-pub-0000000000000000/0000000001", widthPixels, density);
        AdManager.getInstance().loadInterstitial(activity, "ca-app-pub-0000000000000000/0000000002");
        AdManager.getInstance().loadNativeAd(activity,"ca-app-pub-0000000000000000/0000000003", noAdsWrapper);
    }

    public static void hideAds(){
        boolean REMOVE_ADS = AppPreferences.getInstance().getBooleanPref("REMOVE_ADS", false);
        if (true || REMOVE_ADS || hideAds) return;
        AdManager.getInstance().destroyBanner();
    }

    public static void prepareAds(){
        boolean REMOVE_ADS = AppPreferences.getInstance().getBooleanPref("REMOVE_ADS", false);
        if (true || REMOVE_ADS || hideAds) return;
        AdManager.getInstance().reloadInterstitial();
        AdManager.getInstance().reloadRewarded();
    }

    /**
     * Only the device flag is checked here; on other devices the banner is destroyed and AdManager
     * is asked to release its ads, with no REMOVE_ADS read.
     */
    public static void resumeAds(){
        if (hideAds) return;
        AdManager.getInstance().destroyBanner();
        AdManager.getInstance().releaseAds();
    }
}

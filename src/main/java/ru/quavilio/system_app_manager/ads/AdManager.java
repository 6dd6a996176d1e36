package ru.quavilio.system_app_manager.ads;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Stand-in: ads are not rebuilt in this project. It holds just the members that AdsHelper and
 * MainPresenter call; it loads and shows no ad, and nothing is ever ready.
 */
public class AdManager {

    public interface AdsListener {
        void onAdsUpdated();
    }

    private static final AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    public static void init() {
    }

    public void setAdsListener(AdsListener listener) {
    }

    public void showInterstitial() {
    }

    public boolean isRewardedReady() {
        return false;
    }

    public void showRewarded() {
    }

    public void loadBanner(Activity activity, FrameLayout container, String unitId, float widthPixels, float density) {
    }

    public void loadInterstitial(Activity activity, String unitId) {
    }

    public void loadNativeAd(Activity activity, String unitId, LinearLayout container) {
    }

    public void reloadInterstitial() {
    }

    public void reloadRewarded() {
    }

    public void destroyBanner() {
    }

    public void releaseAds() {
    }
}

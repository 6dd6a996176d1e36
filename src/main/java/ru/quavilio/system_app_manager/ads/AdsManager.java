/*
 * Decides whether an interstitial ad plays before a main-screen action, then runs that action.
 * showInterstitial stores the requested InterstitialType in pendingAction. It then does one of
 * three things: runs the action at once, shows a loaded ad, or shows the loading view, locks the
 * drawer, requests a load and posts timeoutRunnable five seconds later. runPendingAction applies
 * the action to the MainScreenState behind screenHolder and resets pendingAction. onResume
 * reattaches adListener and replays the pending flags set on the loader.
 */
package ru.quavilio.system_app_manager.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.x0_2;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.d_2;
import androidx.lifecycle.r_2;

import com.google.android.gms.internal.ads.gm0;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.interstitial.InterstitialAd;

import java.util.concurrent.TimeUnit;

import advert.AdLoader;
import advert.DelayedHide;

import state.MainScreenState;

import ru.quavilio.system_app_manager.App;
import ru.quavilio.system_app_manager.activity.MainActivity;

import utils.Utils;

public class AdsManager implements d_2 {

    /**
     * Main-looper handler, so the posted timeout runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * When true, showInterstitial skips ads and runs the pending action immediately.
     */
    public boolean adsBlocked = false;
    /**
     * Set by showInterstitial and consumed by runPendingAction, which always resets it to NONE,
     * even when no view is attached.
     */
    @InterstitialType
    public int pendingAction = InterstitialType.NONE;
    public final x0_2 screenHolder;
    public final AdLoader adsLoader;
    public final gm0 adListener = new gm0(1, this);
    /**
     * Posted five seconds after a load request; removed on teardown or when a flagged load failure
     * is handled.
     */
    public final DelayedHide timeoutRunnable = new DelayedHide(this);

    public AdsManager(MainActivity mainActivity, x0_2 mainScreenHolder) {
        screenHolder = mainScreenHolder;
        adsLoader = new AdLoader(mainActivity);
        if (adsLoader.listener == null) {
            adsLoader.listener = adListener;
        }
    }

    /**
     * Destroys the loader and removes a still-queued timeout so it cannot run after teardown.
     */
    @Override
    public final void a(r_2 lifecycleOwner) {
        adsLoader.destroy();
        handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public final void b(r_2 lifecycleOwner) {
        // Loads ads only while the loader's activity reference is still alive; a cleared reference
        // skips the load.
        AdLoader adsLoader = this.adsLoader;
        Activity activity = (Activity) adsLoader.activityRef.get();
        if (activity != null) {
            adsLoader.load(activity);
        }
    }

    public final void showInterstitial(@InterstitialType int interstitialType) {
        pendingAction = interstitialType;
        if (adsBlocked || !Utils.isNetworkAvailable(App.instance)) {
            runPendingAction();
            return;
        }
        AdLoader adsLoader = this.adsLoader;
        boolean canShow = false;
        // Counts as loaded only when the activity is still referenced and an interstitial exists;
        // otherwise the load-and-wait path below runs.
        boolean loaded = adsLoader.activityRef.get() != null ? adsLoader.interstitialAd != null : false;
        if (loaded) {
            Activity activity = (Activity) adsLoader.activityRef.get();
            InterstitialAd interstitialAd = adsLoader.interstitialAd;
            if (interstitialAd != null && activity != null && !adsLoader.paused) {
                canShow = true;
            }
            if (canShow) {
                interstitialAd.show(activity);
            }
        } else {
            x0_2 holder = this.screenHolder;
            // UI is only touched while a view is attached and the activity is not finishing.
            if (((MainScreenState) holder.c).view != null && !((MainActivity) ((MainScreenState) holder.c).view).isFinishing()) {
                canShow = true;
            }
            // Visibility 0 is View.VISIBLE and lock mode 1 is
            // DrawerLayout.LOCK_MODE_LOCKED_CLOSED, so the drawer stays shut while the ad loads.
            if (canShow) {
                ((MainActivity) ((MainScreenState) this.screenHolder.c).view).loadingView.setVisibility(0);
                DrawerLayout drawerLayout = ((MainActivity) ((MainScreenState) this.screenHolder.c).view).drawerLayout;
                if (drawerLayout != null) {
                    drawerLayout.setDrawerLockMode(1);
                }
            }
            this.adsLoader.loadInterstitial();
            this.handler.postDelayed(this.timeoutRunnable, TimeUnit.SECONDS.toMillis(5L));
        }
    }

    /**
     * Action 0 (CHANGE_LIST) marks the list ad passed, switches screens when screen is not 0, then
     * refreshes the list. Action 1 (SHOW_INFORMATION) marks the info ad passed and shows
     * information. NONE does nothing.
     */
    public final void runPendingAction() {
        final int action = this.pendingAction;
        final x0_2 screenHolder = this.screenHolder;
        if (((MainScreenState) screenHolder.c).view != null && !((MainActivity) ((MainScreenState) screenHolder.c).view).isFinishing()) {
            if (action != 0) {
                if (action == 1) {
                    final MainScreenState mainScreenState = (MainScreenState) screenHolder.c;
                    mainScreenState.infoAdPassed = true;
                    mainScreenState.showInformation();
                }
            } else {
                final MainScreenState mainScreenState2 = (MainScreenState) screenHolder.c;
                mainScreenState2.listAdPassed = true;
                if (mainScreenState2.screen != 0) {
                    mainScreenState2.showAppsScreen();
                }
                final MainScreenState mainScreenState3 = (MainScreenState) screenHolder.c;
                if (mainScreenState3.view != null) {
                    mainScreenState3.changeList();
                    ((MainScreenState) screenHolder.c).updateView();
                }
            }
        }
        this.pendingAction = InterstitialType.NONE;
    }

    @Override
    public final void e(r_2 lifecycleOwner) {
        final AdLoader adsLoader = this.adsLoader;
        if (adsLoader.listener != null) {
            adsLoader.listener = null;
        }
    }

    @Override
    public final void f(r_2 lifecycleOwner) {
    }

    @Override
    public final void g(r_2 lifecycleOwner) {
    }

    /**
     * Replays each pending flag through the listener and clears it, so each flagged event is
     * handled at most once per resume.
     */
    @Override
    public final void onResume() {
        final AdLoader adsLoader = this.adsLoader;
        if (adsLoader.listener == null) {
            adsLoader.listener = this.adListener;
        }
        final gm0 listener = adsLoader.listener;
        if (listener != null) {
            final BannerAdView bannerAdView = adsLoader.bannerAdView;
            // The banner is delivered only if a view exists and it is flagged; otherwise the flag
            // stays set.
            if (bannerAdView != null && adsLoader.bannerPending) {
                listener.a(bannerAdView);
                adsLoader.bannerPending = false;
            }
            if (adsLoader.dismissPending) {
                ((AdsManager)((Object)adsLoader.listener.c)).runPendingAction();
                adsLoader.dismissPending = false;
            }
            // A flagged load failure cancels the timeout, calls x on the holder and runs the
            // pending action without an ad.
            if (adsLoader.loadFailedPending) {
                final AdsManager adsManager = (AdsManager)(Object)adsLoader.listener.c;
                adsManager.handler.removeCallbacks(adsManager.timeoutRunnable);
                adsManager.screenHolder.x();
                adsManager.runPendingAction();
                adsLoader.loadFailedPending = false;
            }
            if (adsLoader.shownPending) {
                adsLoader.listener.c();
                adsLoader.shownPending = false;
            }
            if (adsLoader.loadedAd != null && adsLoader.loadedPending) {
                adsLoader.listener.d();
                adsLoader.loadedPending = false;
            }
        }
    }
}

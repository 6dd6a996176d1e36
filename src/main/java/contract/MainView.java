package contract;

import android.view.View;

/**
 * The main screen as its presenter sees it: the containers that take views made elsewhere.
 */
public interface MainView {
    void addBanner(View view);

    void addNativeAd(View nativeAdView);

    void onAddStorageView(View view);
}

/*
 * Stand-in for the Google Mobile Ads SDK's entry point: ads are not rebuilt in this project, and
 * AdsHelper.initAds never reaches this call while its ads switch is off.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}

/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves. No ad service is
 * reachable, so every load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL) and nothing is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}

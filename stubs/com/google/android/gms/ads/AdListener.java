/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves. No ad service is
 * reachable, so every load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL) and nothing is shown.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }
}

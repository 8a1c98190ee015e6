/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves. No ad service is
 * reachable, so every load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL) and nothing is shown.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

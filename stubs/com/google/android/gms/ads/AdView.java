/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves. No ad service is
 * reachable, so every load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL) and nothing is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener mAdListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * The answer comes later on the main thread, as a real request's would.
     */
    public void loadAd(AdRequest adRequest) {
        post(() -> {
            if (mAdListener != null) {
                mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}

/*
 * Splash screen that waits a short delay and then opens MainActivity, sometimes showing a
 * full-screen ad first. onCreate picks the delay. For ads-enabled non-premium users it also starts
 * loading an interstitial on a random half of launches. A Handler posts to a LiveData whose
 * observer calls goToMain. If the ad loads, the pending post is cancelled, and navigation follows
 * the ad's dismissal instead, or a later onStart after a click.
 */
package com.elberel.sleeptimer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.elberel.sleeptimer.utils.AdsUtils;
import com.elberel.sleeptimer.utils.Helper;

import java.util.Random;

/**
 * Activity shows ads before showing the main activity
 */

public class Elberel extends AppCompatActivity {
    private static final String TAG = "SplashScreen";

    private InterstitialAd interstitialAd;
    /**
     * Set when the ad is clicked, so the next onStart, on returning to this screen, goes on to
     * MainActivity.
     */
    private boolean shouldGoToHome;
    private Handler mHandler = new Handler();
    private static final long LOADING_TIME = 1200;
    private static final long LOADING_TIME_NO_ADS = 800;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Helper.isDarkTheme(this) ? R.style.DarkAppTheme :R.style.SplashTheme);
        super.onCreate(savedInstanceState);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
            actionbar.hide();

        setContentView(R.layout.activity_elberel);
        if (Helper.isDarkTheme(this)) {
            View containerLayout = findViewById(R.id.container);
            containerLayout.setBackgroundColor(Color.parseColor("#121212"));
        }

        // Routing the timer through LiveData observed by this activity means navigation is
        // delivered only while the activity is started. A post that lands while the activity is in
        // the background is delivered when it returns.
        MutableLiveData<Boolean> timerLiveData = new MutableLiveData<>();
        timerLiveData.observe(this, aBoolean -> {
            if (aBoolean != null && aBoolean) {
                goToMain(true);
            }
        });
        // The delay is 1200 ms with ads enabled and 800 ms otherwise. A resource value replaces it
        // when an interstitial is requested.
        long loadingTime = AdsUtils.isAdsEnabled() ? LOADING_TIME : LOADING_TIME_NO_ADS;
        Random random = new Random();
        if (AdsUtils.isAdsEnabled() && !Helper.isPremiumAvailable(this) && random.nextBoolean()) {
            loadingTime = getResources().getInteger(R.integer.fan_interstitial_loading_time);
            loadFanInterstitial();
        }
        // This post is the only timed navigation. onAdLoaded and onDestroy cancel it by clearing
        // all of mHandler's messages.
        mHandler.postDelayed(() -> timerLiveData.postValue(true), loadingTime);
    }

    private void loadFanInterstitial() {
        String interstitialId = getResources().getString(R.string.fan_interstitial_id);
        interstitialAd = new InterstitialAd(this, interstitialId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.v(TAG, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                Log.v(TAG, "Interstitial ad dismissed.");
                goToMain(false);
            }

            // On a load error the timer posted in onCreate is still pending, so navigation happens
            // when it fires.
            @Override
            public void onError(Ad ad, AdError adError) {

                Log.v(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
                // Cancels the timed navigation so MainActivity does not open on top of the ad
                // while it shows.
                mHandler.removeCallbacksAndMessages(null);
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.v(TAG, "Interstitial ad clicked!");
                shouldGoToHome = true;
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.v(TAG, "Interstitial ad impression logged!");
            }
        });

        interstitialAd.loadAd();
    }

    /**
     * withAnimation is true only on the timer path, which fades between screens; after an ad the
     * default transition is used. finish removes the splash screen from the back stack.
     */
    private void goToMain(boolean withAnimation) {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        startActivity(new Intent(this, MainActivity.class));
        if (withAnimation) overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (shouldGoToHome) {
            goToMain(false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Helper.runWithoutThrowException(() -> {
                // Lets the content extend under the status and navigation bars. It is reapplied
                // each time focus returns, for example after the ad closes.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            });
        }
    }

    @Override
    protected void onDestroy() {
        // The ad is destroyed and nulled here as well as in goToMain, which covers exits that do
        // not go through goToMain.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

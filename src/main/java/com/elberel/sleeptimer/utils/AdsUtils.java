/*
 * Process-wide singleton that starts an ad SDK, then loads and shows interstitial ads within
 * limits kept in the "ADS" preferences. It allows fewer than two shows since the last counter
 * reset, each more than two hours after the previous one. A load request is skipped about three
 * times in four. While the first-install flag is still set, a request only has an even chance of
 * clearing it. showInterAdsIfPossible shows only an ad that an earlier loadIntersitialAds call has
 * finished loading, and each show raises the counter and records the time.
 */
package com.elberel.sleeptimer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.elberel.sleeptimer.R;
import com.elberel.sleeptimer.ElberelApplication;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class AdsUtils {


    /**
     * Runs once per process through getInstance, so the counter reset is checked only at that
     * point.
     */
    private AdsUtils(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences("ADS", Context.MODE_PRIVATE);
        isAdsEnabled = mContext.getResources().getBoolean(R.bool.config_enable_ads);
        resetCntIfNeed();
    }

    /**
     * Touches the singleton first so the static flag is loaded from resources before it is read.
     */
    public static boolean isAdsEnabled(){
        getInstance(ElberelApplication.app());
        return isAdsEnabled;
    }

    public static int getRewardDays(Context context){
        return context.getResources().getInteger(R.integer.reward_days);
    }

    /**
     * Static but set only by the constructor, so it reads false until an instance exists.
     */
    private static boolean isAdsEnabled;
    private SharedPreferences mPrefs;
    private static AdsUtils sAdUtils;
    private Context mContext;
    public static final boolean DEV = true;
    private static final String UNIT_ID_ADS = "ca-app-pub-0000000000000000/0000000000";
    private static final String UNIT_ID_ADS_DEV = "ca-app-pub-3940256099942544/1033173712";
    private InterstitialAd mInterstitialAd;

    /**
     * Lazy creation without locking. Only the first context passed is used, and then through its
     * application context.
     */
    public static AdsUtils getInstance(Context context){
        if(sAdUtils == null){
            sAdUtils  = new AdsUtils(context);
        }

        return sAdUtils;
    }

    public void initAds() {
        if(!isAdsEnabled()){
            return;
        }
        // A boolean resource picks which of the two ad SDKs to start.
        if(mContext.getResources().getBoolean(R.bool.config_use_fan_ads)){
            AudienceNetworkAds.initialize(sAdUtils.mContext);
        }else{
            MobileAds.initialize(sAdUtils.mContext, getMobileAds());
        }

    }

    public void loadIntersitialAds() {
        loadIntersitialAds(null);
    }

    /**
     * nextInt(4) returns 0 to 3, so this is true for 1, 2 and 3. That is three chances in four
     * that the load is skipped.
     */
    private boolean lesssAds() {
        int nextInt = new Random().nextInt(4);
        return nextInt != 0;
    }

    public void loadIntersitialAds(InterAdsCallback callback) {
        Helper.runWithoutThrowException(() -> {
            if (lesssAds()) {
                return;
            }
            // No ad loads while the flag is set. Each call that reaches here has a 50% chance of
            // clearing it, so ads can only start on a later call.
            if (isFirstInstall()) {
                Logger.log("isFirstInstall");
                boolean saved = new Random().nextBoolean();
                if (saved) {
                    Logger.log("save none install");
                    saveNoneFirstInstall();
                }
                return;
            }

            if (shouldShowInterAds()) {
                if (mInterstitialAd != null) {
                    // An ad that is still loading, or already loaded and waiting to be shown, is
                    // kept rather than replaced.
                    if (mInterstitialAd.isLoaded() || mInterstitialAd.isLoading()) {
                        return;
                    }
                }

                // The weak reference lets the callback's owner be collected while the load is
                // pending, in which case onLoaded is skipped.
                final WeakReference<InterAdsCallback> callbackRef = (callback != null) ? new WeakReference<>(callback) : null;
                mInterstitialAd = new InterstitialAd(mContext);
                mInterstitialAd.setAdUnitId(getUnitIdAds());
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
                mInterstitialAd.setAdListener(
                        new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                if (callbackRef != null && callbackRef.get() != null) {
                                    callbackRef.get().onLoaded();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {

                            }
                        }
                );
            }else{
                // Drops any earlier ad once the limits are reached, so isLoadedInterAds returns
                // false.
                mInterstitialAd = null;
            }
        });
    }

    /**
     * The limits are checked again because time or the counter may have changed since the ad
     * loaded.
     */
    public boolean isLoadedInterAds(){
        return  mInterstitialAd != null
                && mInterstitialAd.isLoaded()
                && shouldShowInterAds();
    }

    public void showInterAds(){
        if(!isAdsEnabled()){
            return;
        }
        // Recording the show blocks further loads and shows for the next two hours.
        saveShowInterAds();
        mInterstitialAd.show();
    }

    public boolean showInterAdsIfPossible(){
        if(isLoadedInterAds()){
            showInterAds();
            return true;
        }
        return false;
    }

    /**
     * Example: with cnt 1 and the last show three hours ago, both tests pass. With cnt 2, or a
     * show ninety minutes ago, they fail. The default time of -1 makes the gap larger than the
     * current time, so it always passes.
     */
    private boolean shouldShowInterAds() {
        return
                getCounter() < MAX_PER_DAY &&
                        System.currentTimeMillis() - getLastShowInterAdsTime() > MIN_DISTANCE;
    }

    public boolean isFirstInstall(){
        return mPrefs.getBoolean("first_install", true);
    }

    public void saveNoneFirstInstall(){
        mPrefs.edit().putBoolean("first_install", false).apply();
    }

    /**
     * Two hours in milliseconds, 7,200,000.
     */
    private static final long MIN_DISTANCE = 2 * 60 * 60 * 1000L;
    private static final int MAX_PER_DAY = 2;

    private int getCounter(){
        return mPrefs.getInt("cnt", 0);
    }

    private long getLastShowInterAdsTime(){
        return mPrefs.getLong("time", -1L);
    }

    private void setCounter(int cnt){
        mPrefs.edit().putInt("cnt", cnt).apply();
    }

    private void setLastTime(long time){
        mPrefs.edit().putLong("time", time).apply();
    }

    private void saveShowInterAds(){
        setCounter(getCounter()+1);
        setLastTime(System.currentTimeMillis());
    }

    /**
     * Resets the counter only when at least one whole day has passed since the last show; a gap of
     * 23 hours converts to 0 days and keeps it.
     */
    private void resetCntIfNeed(){
        long lastTime = getLastShowInterAdsTime();
        long distance = System.currentTimeMillis() - lastTime;
        long days = TimeUnit.DAYS.convert(distance, TimeUnit.MILLISECONDS);
        if(days > 0){
            setCounter(0);
        }
    }

    //real
    private static final String MOBILE_ADS = "ca-app-pub-0000000000000000~0000000000";

    //test
    private static final String MOBILE_ADS_DEV = "ca-app-pub-3940256099942544~3347511713";

    /**
     * The DEV constant chooses which of the two ids is returned.
     */
    private String getMobileAds(){
        return DEV ? MOBILE_ADS_DEV : MOBILE_ADS;
    }

    private String getUnitIdAds(){
        return DEV ? UNIT_ID_ADS_DEV : UNIT_ID_ADS;
    }

    /**
     * Notified when a requested interstitial finishes loading.
     */
    public interface InterAdsCallback{
        void onLoaded();
    }
}

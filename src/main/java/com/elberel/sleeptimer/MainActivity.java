/*
 * Runs the sleep timer's main screen: the user picks a duration in a time-picker fragment, chooses
 * which actions (bluetooth, wifi, music, screen) are enabled, and starts or stops
 * SleepTimerService, after which a countdown fragment replaces the picker. The running state is
 * kept in mIsStarted and rendered by updateUI. It is set from the start/stop click, from a
 * one-shot bind that reads the service's turn-off Calendar, and from
 * "start_service"/"stop_service" broadcasts. Action toggles are stored in the "app_data"
 * preferences and mirrored by actionItems, whose insertion order fixes each action's index. Banner
 * ads, a rewarded video and a rewards dialog govern the premium "every day" switch.
 */
package com.elberel.sleeptimer;

import android.animation.LayoutTransition;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.elberel.sleeptimer.picker.TimePickerFragment;
import com.elberel.sleeptimer.picker.TimePickerViewModel;
import com.elberel.sleeptimer.services.SleepTimerService;
import com.elberel.sleeptimer.services.TestService;
import com.elberel.sleeptimer.settings.RewardsDialogFragment;
import com.elberel.sleeptimer.settings.SettingsActivity;
import com.elberel.sleeptimer.utils.AdsUtils;
import com.elberel.sleeptimer.utils.Constants;
import com.elberel.sleeptimer.utils.Helper;
import com.elberel.sleeptimer.utils.Logger;
import com.elberel.sleeptimer.utils.SharePreferencesUtil;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Implements RewardsDialogFragment.Callback, so the rewards dialog asks this activity to load,
 * cancel or hand over the rewarded video ad it owns.
 */
public class MainActivity extends AppCompatActivity implements RewardsDialogFragment.Callback {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Preference keys in the "app_data" store, passed as the mode to mAppDataUtils.putBoolen when
     * an action item is toggled; MUSIC is declared but actionItemClick never stores it.
     */
    public static final String BLUETOOTH = "bluetooth";

    public static final String WIFI = "wifi";

    public static final String MUSIC = "music";

    public static final String SCREEN = "screen";

    @BindView(R.id.btStartStop)
    Button btStartStop;

    @BindView(R.id.btExtend)
    Button btExtend;

    @BindView(R.id.space)
    View space;

    @BindView(R.id.everyDays)
    SwitchMaterial everyDay;

    @BindView(R.id.wifiContainer)
    View mWifiContainer;

    @BindView(R.id.containerLayout)
    ViewGroup mContainerLayout;

    /**
     * Request code for the device-admin grant screen, matched in onActivityResult.
     */
    private static final int RESULT_ENABLE_DEVICE_ADMIN = 11;
    /**
     * Bundle key recording whether the activity was saved because of a configuration change;
     * onCreate reads it to decide when to refresh the every-day switch.
     */
    private static final String EXTRA_CONFIGURATION = "extra.configuration";

    /**
     * Whether the activity believes the sleep timer is running; decides Start/Stop text, the
     * Extend button, and which fragment is shown.
     */
    private boolean mIsStarted = false;

    /**
     * First press of a two-press back exit; cleared again after 2000 ms by mHandler.
     */
    private boolean mIsPressed;
    private Handler mHandler = new Handler();
    /**
     * Index 0 bluetooth, 1 wifi, 2 music, 3 screen, in the order initView adds them;
     * actionItemClick and onActivityResult address items by these indices.
     */
    private List<ActionItem> actionItems = new ArrayList<>();
    private BroadcastReceiver mActionReceiver;
    private SharePreferencesUtil mAppDataUtils;
    /**
     * Turn-off moment, set on start or read from the running service; updateUI passes it to
     * CountdownTimerFragment, so it must be set before updateUI runs with mIsStarted true.
     */
    private Calendar mTurnOffCalendar;

    /**
     * Only a false value changes the UI (stop); true is posted on start but the observer ignores
     * it.
     */
    private MutableLiveData<Boolean> mServiceRunningLiveData;

    /**
     * Set when the service connection arrives while paused, so onResume redraws once the activity
     * is visible.
     */
    private boolean mShouldUpdateUIByService;
    /**
     * Minutes until turn-off, fed by the time picker's LiveData and recomputed from the service's
     * Calendar after binding.
     */
    private int mMinuteToSleep;

    SharedPreferences mPrefs;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Set when the rewarded video completes and read, then reset, when it closes to choose which
     * toast to show.
     */
    private boolean gotRewarded = false;

    /**
     * Tasks waiting for the activity to be in the foreground; drained by the doInForeground
     * observer.
     */
    private List<Runnable> pendingTask = new ArrayList<>();

    /**
     * Watches the "app_data" preferences; a change to "dark_theme" recreates the activity so
     * onCreate applies the other theme before inflating views.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = ((sharedPreferences, key) -> {
        if (TextUtils.equals(key, "dark_theme")) {
            recreate();
        }
    });

    /**
     * Builds a fresh rewarded video ad each call and starts loading it; the ad is shown as soon as
     * it loads, and completion extends the premium date. The rewards dialog, if attached under its
     * tag, is told about errors, readiness and the reward.
     */
    @Override
    public void loadRewardAd() {
        String adId = getResources().getString(R.string.fan_reward_id);
        rewardedVideoAd = new RewardedVideoAd(this, adId);
        gotRewarded = false;
        rewardedVideoAd.setAdListener(new RewardedVideoAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e(TAG, "Rewarded video ad failed to load: " + adError.getErrorMessage());
                RewardsDialogFragment f = getRewardDialogFragment();
                if (f != null) {
                    f.loadRewardError(adError);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d(TAG, "Rewarded video ad is loaded and ready to be displayed!");
                RewardsDialogFragment f = getRewardDialogFragment();
                if (f != null) {
                    f.prepareToShowRewardVideo();
                }
                rewardedVideoAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(TAG, "Rewarded video ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d(TAG, "Rewarded video ad impression logged!");
            }

            @Override
            public void onRewardedVideoCompleted() {
                Log.d(TAG, "Rewarded video completed!");
                // The reward adds to whatever premium days remain; for example 3 remaining plus 2
                // rewarded gives a premium date 5 days from now, and a negative sum is clamped to
                // 0, giving today.
                int days = RewardsDialogFragment.getRemainDays(getApplicationContext()) + AdsUtils.getRewardDays(getApplicationContext());
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_YEAR, Math.max(days, 0));
                Helper.setPremiumDate(getApplicationContext(), calendar.getTime());
                gotRewarded = true;
                RewardsDialogFragment f = getRewardDialogFragment();
                if (f != null) {
                    f.gotReward();
                }
                // The banner is removed through the foreground queue, so the view change runs only
                // while the activity is started.
                setDoInForeground(() -> {
                    ((ViewGroup) findViewById(R.id.bannerContainer)).removeAllViews();
                });
            }

            @Override
            public void onRewardedVideoClosed() {
                Log.d(TAG, "Rewarded video ad closed!");
                if (gotRewarded) {
                    int remainDays = RewardsDialogFragment.getRemainDays(getApplicationContext());
                    Toast.makeText(MainActivity.this, getString(R.string.rewards_sucessfully, remainDays), Toast.LENGTH_LONG).show();
                    gotRewarded = false;
                } else {
                    // Without a reward the premium date is unchanged, so refreshing the switch
                    // turns "every day" back off if it was checked.
                    updateEveryDayView();
                    Toast.makeText(MainActivity.this, R.string.rewards_un_completely, Toast.LENGTH_LONG).show();
                }
            }
        });
        rewardedVideoAd.loadAd();
    }

    /**
     * Called by the rewards dialog and by onDestroy; destroys and drops the ad, then refreshes the
     * switch, which turns "every day" off again when premium is not active.
     */
    @Override
    public void onRewardCancel() {
        if (rewardedVideoAd != null) {
            Log.d(TAG, "onRewardCancel");
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
        updateEveryDayView();
    }

    @Override
    public RewardedVideoAd getRewardAd() {
        return rewardedVideoAd;
    }

    /**
     * Returns the rewards dialog only when the fragment found under its tag has that type,
     * otherwise null, so the ad callbacks can skip the notification.
     */
    private RewardsDialogFragment getRewardDialogFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("RewardsDialogFragment");
        return f instanceof RewardsDialogFragment ? (RewardsDialogFragment) f : null;
    }

    /**
     * LiveData delivers only to active observers, so a posted task runs on the main thread once
     * the activity is at least started.
     */
    private MutableLiveData<Runnable> doInForeground;

    /**
     * The task goes into pendingTask as well as into postValue, because postValue keeps only the
     * latest value when several are posted before delivery; the observer therefore runs the whole
     * list, not just the delivered Runnable.
     */
    private void setDoInForeground(Runnable r) {
        pendingTask.add(r);
        doInForeground.postValue(r);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the views inflate
        // with the previous theme.
        setTheme(Helper.isDarkTheme(this) ? R.style.DarkAppTheme : R.style.MainActivityTheme);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        Logger.log("onCreate");
        mPrefs = getSharedPreferences("app_data", Context.MODE_PRIVATE);
        // initView must run before initObserves, because initObserves reads mAppDataUtils, which
        // initView creates.
        initView();
        initObserves();
        // Keeps the screen in step with the service when it is started or stopped from outside
        // this activity; on start it binds once to read the turn-off time.
        mActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;

                switch (action) {
                    case "stop_service":
                        mServiceRunningLiveData.setValue(false);
                        break;
                    case "start_service":
                        mIsStarted = true;
                        // Flags 0 means the bind does not create the service; it only connects to
                        // one that is already running.
                        bindService(new Intent(context, SleepTimerService.class), mConnectService, 0);
                        mServiceRunningLiveData.setValue(true);
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("stop_service");
        filter.addAction("start_service");
        registerReceiver(mActionReceiver, filter);

        // Created before bindSleepTimerServiceIfNeed, whose updateUI and service callback can rely
        // on it.
        mServiceRunningLiveData = new MutableLiveData<>();
        mServiceRunningLiveData.observe(this, (isRunning) -> {
            if (isRunning != null && !isRunning) {
                mIsStarted = false;
                updateUI(false);
            }
        });
        doInForeground = new MutableLiveData<>();
        doInForeground.observe(this, new Observer<Runnable>() {
            @Override
            public void onChanged(Runnable runnable) {
                // Runs every queued task, not only the delivered one, then empties the queue so no
                // task runs twice.
                for (Runnable r : pendingTask) {
                    r.run();
                }
                pendingTask.clear();
            }
        });
        // Binds only if the service is already running; otherwise shows the picker straight away.
        bindSleepTimerServiceIfNeed();
        View removeAds = findViewById(R.id.removeAds);
        if (AdsUtils.isAdsEnabled()) {
            // With ads disabled the remove-ads button is hidden and has no click handler.
            removeAds.setOnClickListener(v -> RewardsDialogFragment.show(this));
        } else {
            removeAds.setVisibility(View.GONE);
        }
        // On recreation after a configuration change (flag saved in onSaveInstanceState) the switch
        // gets its state back with the other views after onCreate, so it is refreshed, and its
        // listener attached, once that is done.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(EXTRA_CONFIGURATION, false)) {
            updateEveryDayView();
        } else {
            everyDay.post(this::updateEveryDayView);
        }

        // Runs last so that the every-day switch and the service state are set up before any ad
        // work.
        initAds();
    }

    /**
     * Sets mIsStarted from the service's running state; a running service is bound so
     * mConnectService can read its Calendar and then draw the countdown, while a stopped one draws
     * the picker at once.
     */
    private void bindSleepTimerServiceIfNeed() {
        mIsStarted = Helper.isSleepTimerServiceRunning(this);
        if (mIsStarted) {
            bindService(new Intent(this, SleepTimerService.class), mConnectService, 0);
        } else {
            updateUI(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // True only when the save is part of a configuration change, such as a rotation.
        outState.putBoolean(EXTRA_CONFIGURATION, isChangingConfigurations());
    }

    /**
     * Loads a banner only when ads are enabled and premium is not active; the config_use_fan_ads
     * resource picks which ad SDK is used.
     */
    private void initAds() {
        if (!AdsUtils.isAdsEnabled()) {
            return;
        }
        if (Helper.isPremiumAvailable(this)) {
            return;
        }
        if (getResources().getBoolean(R.bool.config_use_fan_ads)) {
            initFanAds();
        } else {
            initAdmods();
        }
    }

    /**
     * Creates a 50dp-high banner in bannerContainer, clearing what was there first so recreations
     * don't stack banners, and shows or hides the container as the load succeeds or fails.
     */
    private void initFanAds() {
        String adId = getResources().getString(R.string.fan_interstitial_id);
        AdView adView = new AdView(this, adId, AdSize.BANNER_HEIGHT_50);
        ViewGroup adsContainer = findViewById(R.id.bannerContainer);
        adsContainer.removeAllViews();

        adsContainer.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                Log.i(TAG, "onError: ");
                // CHANGING is enabled so the parent layout animates the resize when the
                // container's visibility changes.
                mContainerLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                adsContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.i(TAG, "onAdLoaded: ");
                mContainerLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                adsContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        adView.loadAd();
    }

    /**
     * Uses the adView declared in the layout and shows it only after a load succeeds; the
     * visibility checks avoid restarting the layout animation when nothing changes.
     */
    private void initAdmods() {
        MobileAds.initialize(this, initializationStatus -> {

        });
        com.google.android.gms.ads.AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                if (mAdView.getVisibility() != View.GONE) {
                    mContainerLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                    mAdView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                if (mAdView.getVisibility() != View.VISIBLE) {
                    mContainerLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                    mAdView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdClicked() {
            }
        });
    }

    /**
     * mIsResume tells the service callback whether it can redraw now or must leave the redraw to
     * this method.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mIsResume = true;
        if (mShouldUpdateUIByService) {
            updateUI(false);
            mShouldUpdateUIByService = false;
        }
    }

    private boolean mIsResume;

    /**
     * Refreshes the premium "every day" switch: it is hidden when ads are off, forced off when
     * premium is not active, and set from the stored value. The listener is removed before
     * setChecked so the programmatic change neither opens the rewards dialog nor writes the
     * setting.
     */
    private void updateEveryDayView() {
        if (!AdsUtils.isAdsEnabled()) {
            everyDay.setVisibility(View.GONE);
        }
        if (!Helper.isPremiumAvailable(this)) {
            Helper.setEveryDays(SharePreferencesUtil.newInstance(this), false);
        }
        everyDay.setOnCheckedChangeListener(null);
        everyDay.setChecked(Helper.isEveryDays(this));
        everyDay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Turning the switch on without premium opens the rewards dialog; the checked value is
            // stored in either case.
            if (isChecked && !Helper.isPremiumAvailable(getApplicationContext())) {
                RewardsDialogFragment.show(this);
            }
            Helper.setEveryDays(SharePreferencesUtil.newInstance(getApplicationContext()), isChecked);
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        mIsResume = false;
    }

    /**
     * Clears queued foreground tasks, stops listening for broadcasts and preference changes, and
     * releases the rewarded ad unless this is a configuration change, so a rotation keeps the
     * loaded ad.
     */
    @Override
    protected void onDestroy() {
        pendingTask.clear();
        Helper.runWithoutThrowException(() -> unregisterReceiver(mActionReceiver));
        Helper.runWithoutThrowException(() -> mServiceRunningLiveData.removeObservers(this));
        mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
        if (!isChangingConfigurations()) {
            onRewardCancel();
        }
        super.onDestroy();
    }

    /**
     * The first back press shows a hint and opens a 2000 ms window; a second press inside it
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (!mIsPressed) {
            mIsPressed = true;
            Toast.makeText(this, R.string.press_to_exit, Toast.LENGTH_SHORT).show();
            mHandler.postDelayed(() -> mIsPressed = false, 2000);
        } else finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Handles results from the device-admin grant screen and from SettingsActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESULT_ENABLE_DEVICE_ADMIN:
                if (resultCode == RESULT_OK) {
                    // A granted admin request toggles the screen item (index 3), stores it under
                    // SCREEN and redraws the items.
                    actionItems.get(3).toggle();
                    mAppDataUtils.putBoolen(SCREEN, actionItems.get(3).active);
                    updateItem();
                } else {
                    Toast.makeText(MainActivity.this, R.string.do_not_screen_permisison, Toast.LENGTH_SHORT).show();
                }
                return;

            case SettingsActivity.SETTINGS_REQ:
                if (resultCode == RESULT_OK && data != null) {
                    // "changed" is a bit mask: 1 redraws the background, 2 reloads the extend
                    // minutes, 4 turns the screen item off. For example 5 (1 | 4) redraws the
                    // background and turns the screen item off but leaves the Extend label.
                    int changed = data.getIntExtra("changed", 0);
                    if ((changed & 1) != 0) {
                        updateBg();
                    }
                    if ((changed & 2) != 0) {
                        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                        String extendsMinutes = defaultPrefs.getString("extends_minutes", "30");
                        btExtend.setText(getString(R.string.extend_minutes, extendsMinutes));
                    }
                    if ((changed & 4) != 0) {
                        actionItems.get(3).active = false;
                        updateItem();
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registers the theme listener, follows the picker's chosen minutes (null counts as 0), and
     * while "show_guide" is set runs the tooltip guide.
     */
    private void initObserves() {
        mPrefs.registerOnSharedPreferenceChangeListener(listener);
        TimePickerViewModel mTimePickerViewModel = ViewModelProviders.of(this).get(TimePickerViewModel.class);
        mTimePickerViewModel.getSleepTime().observe(this, minuteExtra ->
                mMinuteToSleep = minuteExtra != null ? minuteExtra : 0
        );
        if (mAppDataUtils.getBoolean("show_guide", true)) {
            // Steps 3 and 4 each show a tooltip; dismissing it posts step + 1, which calls this
            // observer again. Step 5 ends the guide by clearing "show_guide", and steps up to 2
            // are ignored here.
            mTimePickerViewModel.getGuideTip().observe(this, step -> {
                if (step != null && step > 2) {
                    if (step == 5) {
                        mAppDataUtils.putBoolen("show_guide", false);
                        return;
                    }
                    SimpleTooltip.Builder builder = new SimpleTooltip.Builder(this)
                            .gravity(Gravity.TOP).textColor(Color.WHITE)
                            .backgroundColor(getResources().getColor(R.color.colorPrimary)).animated(true)
                            .transparentOverlay(false)
                            .onDismissListener(tooltip -> mTimePickerViewModel.setGuideTipStep(step + 1));
                    if (step == 3) {
                        builder.text(getString(R.string.guide_items));
                        builder.anchorView(findViewById(R.id.categoriesLayout));
                    } else if (step == 4) {
                        builder.text(getString(R.string.guide_start_timer));
                        builder.anchorView(btStartStop);
                    }
                    builder.build().show();
                }
            });
        }
    }


    /**
     * The wifi item is shown only when Helper.isBellowQ is true. Views are paired into ActionItems
     * in a fixed order that sets their indices, and a stored screen setting is dropped when device
     * admin is not granted.
     */
    private void initView() {
        mWifiContainer.setVisibility(Helper.isBellowQ() ? View.VISIBLE : View.GONE);
        ImageView imgBluetooth = findViewById(R.id.ivBluetooth);
        ImageView imgWifi = findViewById(R.id.ivWifi);
        ImageView imgMusic = findViewById(R.id.ivMusic);
        ImageView imgScreen = findViewById(R.id.ivScreen);

        TextView tvBluetooth = findViewById(R.id.tvBluetooth);
        TextView tvWifi = findViewById(R.id.tvWifi);
        TextView tvMusic = findViewById(R.id.tvMusic);
        TextView tvScreen = findViewById(R.id.tvScreen);

        mAppDataUtils = SharePreferencesUtil.newInstance(this, "app_data");
        updateBg();
        actionItems.add(new ActionItem(tvBluetooth, imgBluetooth, Helper.isBluetoothActive(mAppDataUtils)));
        actionItems.add(new ActionItem(tvWifi, imgWifi, Helper.isWIFIActive(mAppDataUtils)));
        actionItems.add(new ActionItem(tvMusic, imgMusic, Helper.isMusicActive(mAppDataUtils)));
        boolean isScreen = Helper.isLockscreenActive(mAppDataUtils);
        if (isScreen && isAdminNotGranted()) {
            isScreen = false;
        }

        actionItems.add(new ActionItem(tvScreen, imgScreen, isScreen));

        updateItem();
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String extendsMinutes = defaultPrefs.getString("extends_minutes", "30");
        btExtend.setText(getString(R.string.extend_minutes, extendsMinutes));

    }

    /**
     * Dark theme uses fixed colours and a grey button tint. Otherwise the stored list of chosen
     * background indices picks the background resource and, by the same index, the status bar,
     * navigation bar and button colours from resource arrays.
     */
    private void updateBg() {
        if (Helper.isDarkTheme(this)) {
            int color = Color.parseColor("#121212");
            mContainerLayout.setBackgroundColor(color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(color);
                getWindow().setNavigationBarColor(color);
                btExtend.setStateListAnimator(null);
                btStartStop.setStateListAnimator(null);
            }

            ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor("#424242"));
            ViewCompat.setBackgroundTintList(btExtend, colorStateList);
            ViewCompat.setBackgroundTintList(btStartStop, colorStateList);
            ViewCompat.setBackgroundTintList(findViewById(R.id.removeAds), colorStateList);
            return;
        }
        List<Integer> bg_resource = Helper.getBackgroundRes();
        // "bg_choosed" is a comma-separated list of indices, each of which must parse as an
        // integer; for example "0,3,5" gives [0, 3, 5], and index 0 is used unless random mode
        // picks one of the three.
        String bgChoosed = mAppDataUtils.getString("bg_choosed", "0");
        List<Integer> choosedItems = new ArrayList<>();
        String[] chooseItemsStr = bgChoosed.split(",");
        for (String str : chooseItemsStr) {
            choosedItems.add(Integer.valueOf(str));
        }
        int index = choosedItems.get(0);
        if (mAppDataUtils.getBoolean("bg_random", false)) {
            // pick one of the chosen backgrounds at random
            index = choosedItems.get(new Random().nextInt(choosedItems.size()));
        }
        mContainerLayout.setBackgroundResource(bg_resource.get(index));
        String[] statusBarColors = getResources().getStringArray(R.array.status_bar_colors);
        String[] navigationBarColors = getResources().getStringArray(R.array.navigation_bar_colors);
        String[] button_bg = getResources().getStringArray(R.array.button_colors);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(statusBarColors[index]));
            getWindow().setNavigationBarColor(Color.parseColor(navigationBarColors[index]));
            // Clearing the state-list animator keeps the buttons flat.
            btExtend.setStateListAnimator(null);
            btStartStop.setStateListAnimator(null);
        }

        ViewCompat.setBackgroundTintList(btExtend, ColorStateList.valueOf(Color.parseColor(button_bg[index])));
        ViewCompat.setBackgroundTintList(btStartStop, ColorStateList.valueOf(Color.parseColor(button_bg[index])));

    }

    //1 for up, 2 for down
    private void setFragment(Fragment f, int slideType) {
        // Any other slideType, such as the 0 that updateUI passes when not animating, replaces the
        // fragment with no custom animation. commitAllowingStateLoss lets the swap happen even
        // after the state has been saved.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        switch (slideType) {
            case 1:
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_up,
                        R.anim.slide_out_up);
                break;
            case 2:
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_down,
                        R.anim.slide_out_down);
                break;
        }
        fragmentTransaction.replace(R.id.timePickerContainer, f).commitAllowingStateLoss();
    }

    /**
     * Stops the running service, or checks the preconditions, computes the turn-off time and
     * starts it, then flips mIsStarted and redraws with animation.
     */
    @OnClick(R.id.btStartStop)
    public void startOrStop() {
        // When the test flag is set, starts TestService and logs after 4000 ms whether the screen
        // is on, without touching the timer.
        if (test) {
            new Handler().postDelayed(() -> {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = powerManager != null &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH
                                ? powerManager.isScreenOn()
                                : powerManager.isInteractive());

                Logger.log("isScreen an = " + isScreenOn);
            }, 4000);
            startService(new Intent(this, TestService.class));
            return;
        }
        Intent intent = new Intent(this, SleepTimerService.class);
        if (mIsStarted) {
            stopService(intent);
        } else {
            // Starting needs at least one enabled action item.
            if (!isAtLeastOneAction()) {
                Toast.makeText(this, R.string.no_sleep_action, Toast.LENGTH_SHORT).show();
                return;
            }
            if (Helper.isBatteryActive(mAppDataUtils)) {
                int batteryCondition = mAppDataUtils.getInt("battery_value", Constants.BATERRY_DEFAULT);
                Intent bateryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (bateryStatus != null) {
                    int level = bateryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = bateryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // For example level 45 and scale 100 give 45.0; with a condition of 20 the
                    // difference is 25, so the timer starts, while a level of 20 or lower gives 0
                    // or less and is refused.
                    float currentBattery = (level / (float) scale) * 100;
                    Logger.log("level = " + level + ", scale = " + scale + ", batteryPct = " + currentBattery);
                    if (currentBattery - batteryCondition <= 0) {
                        Toast.makeText(this, R.string.battery_lower_condition, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            mTurnOffCalendar = Calendar.getInstance();
            // Integer division drops the seconds and milliseconds, so the time is whole minutes;
            // for example 10:07:42.5 becomes 10:07:00, and 30 minutes later gives 10:37:00.
            mTurnOffCalendar.setTimeInMillis(mTurnOffCalendar.getTimeInMillis() / (1000 * 60) * (1000 * 60));
            mTurnOffCalendar.add(Calendar.MINUTE, mMinuteToSleep);
            intent.putExtra("calendar_extra", mTurnOffCalendar);
            sendBroadcast(new Intent("done_task_stop_service"));
            startService(intent);
        }
        // Flipped only after the service call, so both branches above see the state from before
        // the click.
        mIsStarted = !mIsStarted;
        updateUI(true);
        if (mIsStarted) {
            mServiceRunningLiveData.setValue(true);
        }
    }

    boolean test = false;

    /**
     * Shows Extend and the countdown while started, or the picker while stopped. Animated calls
     * slide the new fragment up when starting (type 1) and down when stopping (type 2), and the
     * gap between the buttons is 1 px while started and 16dp while stopped.
     */
    private void updateUI(boolean isAnimated) {
        btExtend.setVisibility(mIsStarted ? View.VISIBLE : View.GONE);
        ViewGroup.LayoutParams layoutParams = space.getLayoutParams();
        if (mIsStarted) {
            layoutParams.width = 1;
        } else {
            layoutParams.width = Helper.dpToPx(this, 16);
        }
        space.invalidate();
        if (isAnimated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(mContainerLayout);
        }
        btStartStop.setText(mIsStarted ? R.string.stop : R.string.start);
        Logger.log(this, "updateUI mIsStarted = " + mIsStarted);
        if (mIsStarted) {

            Logger.log("updateUI CountdownFragment hours = " + mTurnOffCalendar.get(Calendar.HOUR_OF_DAY) + ", minutes = " + mTurnOffCalendar.get(Calendar.MINUTE));
        }
        setFragment(mIsStarted ?
                        CountdownTimerFragment.newInstance(mTurnOffCalendar) : TimePickerFragment.newInstance(),
                isAnimated ? (mIsStarted ? 1 : 2) : 0);
    }

    /**
     * One-shot connection: reads the service's turn-off Calendar, derives the remaining minutes,
     * redraws now or on resume, then unbinds. A service with no Calendar is unbound and stopped
     * instead.
     */
    private ServiceConnection mConnectService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SleepTimerService sleepTimerService = ((SleepTimerService.MyBinder) service).getService();
            mTurnOffCalendar = sleepTimerService.getCurrentCalendar();
            if (mTurnOffCalendar == null) {
                Logger.printErrorStacktrace("getCalendar NULL");
                unbindService(mConnectService);
                Intent intent = new Intent(MainActivity.this, SleepTimerService.class);
                stopService(intent);
                return;
            }
            mMinuteToSleep = Helper.diffInMinute(Calendar.getInstance(), mTurnOffCalendar);
            if (mIsResume) {
                updateUI(false);
            } else {
                mShouldUpdateUIByService = true;
            }

            Logger.log("get minute from SleepTimerService minutes = " + mMinuteToSleep);
            unbindService(mConnectService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Broadcasts "extra_time" with the extend minutes from the default preferences; the stored
     * string must parse as an integer, and with nothing stored "30" gives 30.
     */
    @OnClick(R.id.btExtend)
    public void extend() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String extendsMinutes = defaultPrefs.getString("extends_minutes", "30");
        Intent intent = new Intent("extra_time");
        intent.putExtra("minute_extra", Integer.valueOf(extendsMinutes));
        sendBroadcast(intent);
    }

    /**
     * Maps the tapped container to an action key and an actionItems index; any id other than wifi,
     * music or screen falls to bluetooth at index 0. Music only shows a toast. The screen item
     * asks for device admin first when it is not granted, and applies the toggle only once the
     * grant returns to onActivityResult.
     */
    public void actionItemClick(View v) {
        int index = 0;
        String mode;
        switch (v.getId()) {
            case R.id.wifiContainer:
                mode = WIFI;
                index = 1;
                break;
            case R.id.musicContainer:
                Toast.makeText(this, R.string.deny_turn_off_music, Toast.LENGTH_SHORT).show();
                return;
            case R.id.screenContainer:
                mode = SCREEN;
                index = 3;
                break;
            default:
                mode = BLUETOOTH;
                break;
        }
        if (index == 3 && isAdminNotGranted()) {
            ComponentName compName = new ComponentName(this, DeviceAdmin.class);
            String appName = getString(R.string.app_name);
            AlertDialog.Builder builder;
            boolean isDarkTheme = Helper.isDarkTheme(this);
            if (isDarkTheme) {
                builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            AlertDialog dialog = builder.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, (dialog1, which) -> {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        getString(R.string.enable_device_admin_explain, appName));
                startActivityForResult(intent, RESULT_ENABLE_DEVICE_ADMIN);
            }).setMessage(getString(R.string.enable_device_admin_explain, appName)).create();
            dialog.show();
        } else {
            actionItems.get(index).toggle();
            mAppDataUtils.putBoolen(mode, actionItems.get(index).active);
            updateItem();
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing settings screen; its result comes back under
     * SETTINGS_REQ.
     */
    public void openSettings(View v) {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, SettingsActivity.SETTINGS_REQ);
    }

    /**
     * Used before the screen action can be enabled, both at startup and on tap.
     */
    private boolean isAdminNotGranted() {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName compName = new ComponentName(this, DeviceAdmin.class);
        if (mDevicePolicyManager != null) {
            // Returns true when this app is not an active device admin, or when the policy service
            // is missing.
            return !mDevicePolicyManager.isAdminActive(compName);
        } else {
            return true;
        }
    }

    /**
     * Colours each item's label and icon by its state and sets the label selected. When no item is
     * active it shows a toast and stops the sleep service; otherwise a running timer is told its
     * actions changed.
     */
    private void updateItem() {
        boolean hasOneActive = false;
        int activeColor = ContextCompat.getColor(this, R.color.icon_enable_color);
        int disableColor = ContextCompat.getColor(this, R.color.icon_disable_color);

        for (ActionItem item : actionItems) {
            int color = item.active ? activeColor : disableColor;
            item.label.setTextColor(color);
            ImageViewCompat.setImageTintList(item.icon, ColorStateList.valueOf(color));
            item.label.setSelected(true);
            if (item.active) {
                hasOneActive = true;
            }
        }

        if (!hasOneActive) {
            Toast.makeText(this, R.string.no_sleep_action, Toast.LENGTH_SHORT).show();
            SleepTimerService.stopSleepService(this);
        } else {
            if (mIsStarted) {//only broadcast when service is running
                sendBroadcast(new Intent("selected_app_change"));
            }
        }
    }

    private boolean isAtLeastOneAction() {
        for (ActionItem actionItem : actionItems) {
            if (actionItem.active) return true;
        }
        return false;
    }

    /**
     * Couples an action's label and icon with whether it is enabled; updateItem reads active to
     * colour both views.
     */
    private static class ActionItem {
        TextView label;
        ImageView icon;
        boolean active;

        ActionItem(TextView label, ImageView icon, boolean active) {
            this.label = label;
            this.icon = icon;
            this.active = active;
        }

        void toggle() {
            active = !active;
        }
    }
}

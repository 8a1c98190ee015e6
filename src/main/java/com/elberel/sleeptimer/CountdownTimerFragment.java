/*
 * Shows a running sleep-timer countdown: the turn-off clock time, the minutes left, the
 * active-apps label and an optional battery condition. Every refresh takes one path: the minute
 * tick from TimeTickReceiver and the "extra_time" and "selected_app_change" broadcasts all call
 * requestUpdate, which bumps a LiveData counter whose observer runs updateTimeChange. The turn-off
 * Calendar is the fragment's own copy of the one given to newInstance, and "extra_time" shifts
 * that copy in place. The receivers and the tick callback are registered in onCreate and released
 * in onDestroy, so they follow the fragment's lifetime rather than its view's.
 */
package com.elberel.sleeptimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elberel.sleeptimer.utils.Constants;
import com.elberel.sleeptimer.utils.Helper;
import com.elberel.sleeptimer.utils.SharePreferencesUtil;
import com.elberel.sleeptimer.utils.TimeUtil;

import java.io.Serializable;
import java.util.Calendar;

public class CountdownTimerFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the turn-off Calendar.
     */
    private static final String ARG_CALENDAR = "minute";
    @BindView(R.id.tvCategories)
    TextView tvCategories;
    @BindView(R.id.tvTime)
    TextView tvTime;
    @BindView(R.id.tvRemainingTime)
    TextView tvRemainingTime;
    @BindView(R.id.tvOr)
    TextView tvOr;
    @BindView(R.id.tvBattery)
    TextView tvBattery;

    /**
     * Change counter whose value has no meaning beyond having changed, so each increment leads to
     * one observer call. Because the fragment is the lifecycle owner, increments made while the
     * fragment is stopped are delivered only once it starts again, and then only as the latest
     * value.
     */
    private MutableLiveData<Integer> mConfigChangeLiveData;
    /**
     * Kept in a field because TimeTickReceiver holds callbacks only through weak references, and a
     * lambda passed inline could be collected and stop getting ticks.
     */
    private TimeTickReceiver.Callback mTimeTickCallback = calendar -> requestUpdate();
    private Calendar mTurnOffCalendar;
    private String mAppsText;
    private BroadcastReceiver mExtraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || TextUtils.isEmpty(intent.getAction())) return;
            switch (intent.getAction()) {
                case "extra_time":
                    int extraMinute = intent.getIntExtra("minute_extra", 0);
                    // Zero or missing extras leave the time alone; any other value moves
                    // turn-off by that many minutes, e.g. 15 turns 23:40 into 23:55, -10 into 23:30.
                    if (extraMinute == 0) return;
                    mTurnOffCalendar.add(Calendar.MINUTE, extraMinute);
                    requestUpdate();
                    break;
                case "selected_app_change":
                    requestUpdate();
                    break;
            }
        }
    };

    /**
     * Increments the counter instead of calling updateTimeChange directly, so that
     * broadcast-driven refreshes go through the lifecycle-aware observer. A null value counts as
     * 0, so null becomes 1 and 4 becomes 5.
     */
    private void requestUpdate() {
        Integer currentValue = mConfigChangeLiveData.getValue();
        currentValue = currentValue == null ? 0 : currentValue;
        mConfigChangeLiveData.setValue(currentValue + 1);
    }

    private void updateTimeChange() {
        SharePreferencesUtil spu = SharePreferencesUtil.newInstance(getContext(), "app_data");
        String appsText = Helper.getAppsActive(getContext());
        // When no apps text is available nothing on screen is refreshed, including the time and
        // the remaining minutes.
        if (appsText == null) return;
        // The label fades only when its text really changes. It fades out over 200 ms, the text is
        // swapped, and it fades back in over 300 ms.
        if (!TextUtils.equals(appsText, mAppsText)) {
            mAppsText = appsText;
            tvCategories.animate()
                    .alpha(0)
                    .setDuration(200)
                    .withEndAction(() -> Helper.runWithoutThrowException(() -> {
                        // The end action can run after the fragment has been detached, when
                        // getString would fail, so the swap is skipped in that case.
                        if (isAdded()) {
                            tvCategories.setText(getString(R.string.remaining_time, appsText));
                            tvCategories.animate()
                                    .alpha(1)
                                    .setDuration(300)
                                    .start();
                        }
                    }))
                    .start();
        }
        // Turn-off clock time, with the hour on the 24-hour scale from HOUR_OF_DAY.
        tvTime.setText(String.format("%s:%s",
                TimeUtil.timeNormalize(mTurnOffCalendar.get(Calendar.HOUR_OF_DAY)),
                TimeUtil.timeNormalize(mTurnOffCalendar.get(Calendar.MINUTE))));
        // Minutes from now until turn-off. They are recomputed on every refresh, so each minute
        // tick shortens the text.
        String turnOffText = TimeUtil.remainingTime(getContext(), Helper.diffInMinute(Calendar.getInstance(), mTurnOffCalendar));
        tvRemainingTime.setText(getString(R.string.remaining_time_notification_title, turnOffText));
        // The "or" separator and the battery text are shown or hidden together. The battery text
        // uses the stored "battery_value", or the default when none is stored.
        boolean isBatteryActive = Helper.isBatteryActive(spu);
        tvOr.setVisibility(isBatteryActive ? View.VISIBLE : View.GONE);
        tvBattery.setVisibility(isBatteryActive ? View.VISIBLE : View.GONE);
        tvBattery.setText(getString(R.string.battery_condition, spu.getInt("battery_value", Constants.BATERRY_DEFAULT)));
    }

    /**
     * The calendar is stored as a Serializable argument, and onCreate reads it back.
     */
    public static CountdownTimerFragment newInstance(Calendar calendar) {
        CountdownTimerFragment fragment = new CountdownTimerFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_CALENDAR, calendar);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Serializable serializable = getArguments().getSerializable(ARG_CALENDAR);
            if (serializable != null) {
                mTurnOffCalendar = (Calendar) serializable;
            }
            // Falls back to the current time when no calendar was passed. Otherwise it clones the
            // calendar, so minutes added by "extra_time" change only this fragment's copy.
            if (mTurnOffCalendar == null) {
                mTurnOffCalendar = Calendar.getInstance();
            } else {
                Helper.runWithoutThrowException(() -> mTurnOffCalendar = (Calendar) mTurnOffCalendar.clone());
            }
        }
        mConfigChangeLiveData = new MutableLiveData<>();
        // Seeding 0 before observing makes the observer fire once as soon as the fragment starts.
        mConfigChangeLiveData.setValue(0);
        mConfigChangeLiveData.observe(this, integer -> updateTimeChange());
        TimeTickReceiver.register(getContext(), mTimeTickCallback);
        IntentFilter intentFilter = new IntentFilter("extra_time");
        intentFilter.addAction("selected_app_change");
        // Registered on the fragment's context and matched by the unregister call in onDestroy.
        getContext().registerReceiver(mExtraReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Views are unbound if onCreateView never ran, hence the null check.
        if (tvCategories != null) {
            tvCategories.clearAnimation();
        }
        mConfigChangeLiveData.removeObservers(this);
        // Passing the same callback instance lets TimeTickReceiver drop it, and stop listening
        // once no callbacks remain.
        TimeTickReceiver.unregister(getContext(), mTimeTickCallback);
        Helper.runWithoutThrowException(() -> getContext().unregisterReceiver(mExtraReceiver));
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_countdown_timer, container, false);
        // Binding must come before updateTimeChange, which writes to the bound views. Calling it
        // here fills the screen without waiting for the first LiveData delivery.
        ButterKnife.bind(this, view);
        updateTimeChange();
        return view;
    }
}

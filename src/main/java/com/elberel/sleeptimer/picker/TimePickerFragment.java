/*
 * Lets the user choose a sleep delay either as minutes on a circular picker or as a clock time. It
 * publishes that delay, in minutes from now, to a TimePickerViewModel scoped to the host activity.
 * mDefaultPlusTime is the one value both modes share: the minute picker writes it directly, the
 * clock picker turns a chosen hour and minute into minutes ahead, and intitPicker pushes it back
 * into both pickers and the labels. Clock ticks from TimeTickReceiver only bump a LiveData
 * counter, so the refresh happens while the fragment is started. The battery checkbox and seek bar
 * write straight to shared preferences, and a tooltip guide steps through the view model's guide
 * value.
 */
package com.elberel.sleeptimer.picker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elberel.sleeptimer.R;
import com.elberel.sleeptimer.TimeTickReceiver;
import com.elberel.sleeptimer.utils.Constants;
import com.elberel.sleeptimer.utils.Helper;
import com.elberel.sleeptimer.utils.Logger;
import com.elberel.sleeptimer.utils.SharePreferencesUtil;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimePickerFragment extends Fragment implements TimeTickReceiver.Callback {

    /**
     * Battery threshold taken from the seek bar and written under "battery_value" on every
     * progress change.
     */
    private int mBatteryCondition;
    /**
     * Minutes from now until sleep: loaded in onCreate, replaced by either picker, published to
     * the view model and saved in onPause.
     */
    private int mDefaultPlusTime;
    @BindView(R.id.seek_bar)
    AppCompatSeekBar mBatteryBar;
    @BindView(R.id.minutePickerContainer)
    View minutesPickerContainer;
    @BindView(R.id.timePicker)
    TimePicker timePicker;
    @BindView(R.id.minutePicker)
    MinutePicker minutePicker;
    @BindView(R.id.tvTime)
    TextView tvTime;
    @BindView(R.id.tvSubTime)
    TextView tvSubTime;
    private SharePreferencesUtil sharePreferencesUtil;
    private TimePickerViewModel mViewModel;
    private MutableLiveData<Integer> mTimeTickLiveData;
    /**
     * Last tick count the observer acted on; it starts at 0, so the first tick, which sets the
     * counter to 1, triggers a refresh.
     */
    private int mTimeTickVersion;

    /**
     * True shows the minute picker and false the clock; read from "minute_type" in onCreate and
     * written back in onPause.
     */
    boolean isMinutes = true;
    /**
     * Set while the switch cross-fade runs so that clicks during it are ignored; cleared by
     * onAnimationEnd or by the delayed fallback.
     */
    boolean mIsStartedAnimate;

    public static TimePickerFragment newInstance() {
        return new TimePickerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity rather than the fragment, so the sleep time and guide step are
        // held by the activity's view model store.
        mViewModel = ViewModelProviders.of(getActivity()).get(TimePickerViewModel.class);
        sharePreferencesUtil = SharePreferencesUtil.newInstance(getContext(), "app_data");
        mDefaultPlusTime = Helper.getMinutesDefault(getContext());
        // Read here, before the view exists, so that onCreateView can decide which picker starts
        // visible.
        isMinutes = sharePreferencesUtil.getBoolean("minute_type", true);
        mTimeTickLiveData = new MutableLiveData<>();
        // Fires only while this fragment is started, so ticks that arrive in the background
        // collapse into one refresh on return. Comparing against mTimeTickVersion stops a value
        // that was already handled from rebuilding the pickers a second time. In clock mode the
        // picked time stays, and the minutes to it are counted again.
        mTimeTickLiveData.observe(this, current -> {
            int version = current != null ? current : 0;
            if (version != mTimeTickVersion) {
                mTimeTickVersion = version;
                if (!isMinutes) {
                    calculatePlusTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                    mViewModel.setSleepTime(mDefaultPlusTime);
                }
                intitPicker();
            }
        });
        // Registered in onCreate and removed in onDestroy, so ticks keep reaching onTimeTickChange
        // while the view is recreated.
        TimeTickReceiver.register(getContext(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TimeTickReceiver.unregister(getContext(), this);
        mTimeTickLiveData.removeObservers(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-publishes the current delay on every resume, so observers of getSleepTime get a value
        // even when the user changes nothing.
        mViewModel.setSleepTime(mDefaultPlusTime);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause means the next onCreate restores the last delay and mode.
        updateAppData();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_picker, container, false);
        ButterKnife.bind(this, view);
        // Both pickers stay in the layout; alpha 1 or 0 matches the end values of the switch
        // animation, so the first toggle fades from the right state.
        if (isMinutes) {
            timePicker.setAlpha(0);
            timePicker.setVisibility(View.GONE);
            minutesPickerContainer.setAlpha(1);
            minutesPickerContainer.setVisibility(View.VISIBLE);
        } else {
            timePicker.setAlpha(1);
            timePicker.setVisibility(View.VISIBLE);
            minutesPickerContainer.setAlpha(0);
            minutesPickerContainer.setVisibility(View.GONE);
        }
        setHeaderTextColor(timePicker);

        AppCompatCheckBox cbBattery = view.findViewById(R.id.cbBattery);
        // Every toggle is written to preferences at once and enables or disables the threshold
        // bar.
        cbBattery.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sharePreferencesUtil.putBoolen("battery_enable", isChecked);
            mBatteryBar.setEnabled(isChecked);
        });
        cbBattery.setChecked(Helper.isBatteryActive(sharePreferencesUtil));
        // setChecked fires the listener only when the state changes, so the bar's enabled state is
        // also applied directly here.
        mBatteryBar.setEnabled(cbBattery.isChecked());

        mBatteryCondition = sharePreferencesUtil.getInt("battery_value", Constants.BATERRY_DEFAULT);
        // The progress is set before the change listener is attached, so restoring the stored
        // value does not write it back.
        mBatteryBar.setProgress(mBatteryCondition);
        mBatteryBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mBatteryCondition = progress;
                sharePreferencesUtil.putInt("battery_value", mBatteryCondition);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        minutePicker.setOnSeekBarChangeListener(new MinutePicker.OnCircleSeekBarChangeListener() {
            @Override
            public void onProgressChanged(MinutePicker seekBar, int minutes, boolean fromUser) {
                // Example: at 22:30 a choice of 120 minutes gives "00:30", and a date subtitle
                // because the day of month changes.
                Time time = minuteToTime(minutes);
                tvTime.setText(time.time);
                if (time.subTime != null) {
                    tvSubTime.setText(time.subTime);
                    tvSubTime.setVisibility(View.VISIBLE);
                } else {
                    tvSubTime.setVisibility(View.INVISIBLE);
                }
                // In minute mode the user's choice becomes the delay directly, with no clock
                // arithmetic.
                mDefaultPlusTime = minutes;
                mViewModel.setSleepTime(mDefaultPlusTime);
            }

            @Override
            public void onStartTrackingTouch(MinutePicker seekBar) {

            }

            @Override
            public void onStopTrackingTouch(MinutePicker seekBar) {

            }
        });

        timePicker.setOnTimeChangedListener((view1, hour, minute) -> {
            // Replaces the delay with the minutes from now until the chosen time, which rolls to
            // tomorrow if it is already past.
            calculatePlusTime(hour, minute);
            Logger.log(TimePickerFragment.this, "time picker onTimeChanged hour = " + hour + ", minute = " + minute +
                    ", mDefaultPlusTime = " + mDefaultPlusTime);
            mViewModel.setSleepTime(mDefaultPlusTime);

        });
        ImageButton switchPickerButton = view.findViewById(R.id.btPickerSwitch);
        if (Helper.isDarkTheme(getActivity())) {
            ImageViewCompat.setImageTintList(switchPickerButton, ColorStateList.valueOf(getResources().getColor(android.R.color.darker_gray)));
            timePicker.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        switchPickerButton.setOnClickListener(view1 -> {
            Logger.log("mIstarted = " + mIsStartedAnimate);
            if (mIsStartedAnimate) {
                return;
            }
            // The mode is flipped before the animators are built, so isMinutes already names the
            // mode being switched to.
            isMinutes = !isMinutes;
            ObjectAnimator timePickerAnim = ObjectAnimator.ofFloat(timePicker, "alpha", isMinutes ? 1f : 0f, !isMinutes ? 1f : 0f);
            // Fallback in case the animation end callback is not delivered
            view.postDelayed(() -> {
                // Acts only if the end callback has not already cleared the flag; the 1000 ms
                // delay equals the longer of the two fade durations.
                if (mIsStartedAnimate) {
                    timePicker.setVisibility(isMinutes ? View.INVISIBLE : View.VISIBLE);
                    minutesPickerContainer.setVisibility(isMinutes ? View.VISIBLE : View.INVISIBLE);
                    mIsStartedAnimate = false;
                }
            }, 1000);
            // The outgoing picker fades out over 500 ms and the incoming one fades in over 1000
            // ms.
            timePickerAnim.setDuration(isMinutes ? 500 : 1000);
            timePickerAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    Logger.log("onAnimationStart mIstarted = " + mIsStartedAnimate);
                    // Both pickers must be visible during the cross-fade; only the end state hides
                    // one of them.
                    timePicker.setVisibility(View.VISIBLE);
                    minutesPickerContainer.setVisibility(View.VISIBLE);
                    mIsStartedAnimate = true;
                }

                @Override
                public void onAnimationEnd(Animator animation, boolean isReverse) {
                    Logger.log("onAnimationEnd mIstarted = " + mIsStartedAnimate);
                    // The hidden picker becomes INVISIBLE rather than GONE, so the layout keeps
                    // its space.
                    timePicker.setVisibility(isMinutes ? View.INVISIBLE : View.VISIBLE);
                    minutesPickerContainer.setVisibility(isMinutes ? View.VISIBLE : View.INVISIBLE);
                    mIsStartedAnimate = false;
                }
            });
            ObjectAnimator minutesPickerContainerAnim = ObjectAnimator.ofFloat(minutesPickerContainer, "alpha",
                    isMinutes ? 0f : 1f, !isMinutes ? 0f : 1f);
            minutesPickerContainerAnim.setDuration(!isMinutes ? 500 : 1000);
            timePickerAnim.start();
            minutesPickerContainerAnim.start();
            // Refills both pickers from mDefaultPlusTime so that the newly shown one displays the
            // current delay.
            intitPicker();
        });
        // First fill of labels and pickers from the stored delay.
        intitPicker();
        showGuideIfNeed();

        return view;
    }

    /**
     * Turns the header texts of the platform TimePicker white by looking up the framework's id
     * names; a name that does not resolve to a TextView is left alone.
     */
    private void setHeaderTextColor(TimePicker timePicker) {
        String[] ids = {"hours",
                "minutes",
                "separator",
                "am_label",
                "pm_label"};
        for (String idName : ids) {
            setTextColor(timePicker, idName);
        }
    }

    private void setTextColor(View view, String idName) {
        Helper.runWithoutThrowException(() -> {
            // Looks up a framework id by name; the call gives 0 when no such id exists.
            int resId = getResources().getIdentifier(idName, "id", "android");
            View tv = view.findViewById(resId);
            if (tv instanceof TextView) {
                ((TextView) tv).setTextColor(Color.WHITE);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mViewModel.hasGuideTip()) {
            mViewModel.getGuideTip().removeObservers(this);
        }
    }

    /**
     * Finds the spinner-mode NumberPickers of the platform TimePicker by framework id and
     * recolours each; a picker that is not found arrives as null and is skipped.
     */
    private void set_timepicker_text_colour(Resources res) {
        Resources systemRes = Resources.getSystem();
        int hourNumberPickerId = systemRes.getIdentifier("hour", "id", "android");
        int minuteNumberPickerId = systemRes.getIdentifier("minute", "id", "android");
        int amPmNumberPickerId = systemRes.getIdentifier("amPm", "id", "android");
        NumberPicker hourPicker = timePicker.findViewById(hourNumberPickerId);
        NumberPicker minutePicker = timePicker.findViewById(minuteNumberPickerId);
        NumberPicker ampmPicker = timePicker.findViewById(amPmNumberPickerId);
        set_numberpicker_text_colour(hourPicker);
        set_numberpicker_text_colour(minutePicker);
        set_numberpicker_text_colour(ampmPicker);
    }

    private void set_numberpicker_text_colour(NumberPicker numberPicker) {
        if (numberPicker == null) return;
        final int count = numberPicker.getChildCount();
        final int color = getResources().getColor(android.R.color.white);
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            try {
                // The wheel paint is private in NumberPicker, so it is reached by reflection
                Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                selectorWheelPaintField.setAccessible(true);
                ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                ((EditText) child).setTextColor(color);
                numberPicker.invalidate();
            } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            }
        }
    }

    private void showGuideIfNeed() {
        if (sharePreferencesUtil.getBoolean("show_guide", true)) {
            // Steps 1 and 2 each show a tooltip. Dismissing one posts the next step, so dismissing
            // step 2 posts 3, which this observer ignores, ending the guide.
            mViewModel.getGuideTip().observe(this, current -> {
                if (current == null) {
                    return;
                }
                if (current != 1 && current != 2) {
                    return;
                }
                SimpleTooltip.Builder builder = new SimpleTooltip.Builder(getContext())
                        .textColor(Color.WHITE)
                        .backgroundColor(getContext().getResources().getColor(R.color.colorPrimary))
                        .gravity(Gravity.BOTTOM)
                        .animated(true)
                        .transparentOverlay(false);
                if (current == 1) {
                    // Step 1 points at whichever picker is currently shown.
                    if (timePicker.getVisibility() == View.VISIBLE) {
                        builder.anchorView(timePicker);
                    } else {
                        builder.anchorView(minutesPickerContainer);
                    }
                    builder.text(getString(R.string.guide_timepicker));
                } else if (current == 2) {
                    // Step 2 anchors to the seek bar's parent container, not to the bar itself.
                    ViewGroup viewGroup = (ViewGroup) mBatteryBar.getParent();
                    builder.anchorView(viewGroup).text(getString(R.string.guide_battery));
                }
                builder.onDismissListener(tooltip -> mViewModel.setGuideTipStep(current + 1))
                        .build().show();
            });
            // Posted after the observer is attached; it starts the guide at step 1.
            mViewModel.setGuideTipStep(1);
        }
    }

    @Override
    public void onTimeTickChange(Calendar current) {
        // Only a counter is kept, not the Calendar: the observer needs to know that a tick
        // happened, and a new value per tick makes each one distinct.
        Integer version = mTimeTickLiveData.getValue();
        if (version == null) {
            version = 0;
        }
        mTimeTickLiveData.setValue(++version);
    }

    /**
     * Example: at 23:10, picking 06:30 gives a timeSet of today 06:30, which is before now, so it
     * moves 24 hours ahead to tomorrow 06:30 before Helper.diffInMinute measures the gap. timeSet
     * is created after now with the same seconds, so choosing the current minute is not treated as
     * past.
     */
    private void calculatePlusTime(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        Calendar timeSet = Calendar.getInstance();
        timeSet.set(Calendar.HOUR_OF_DAY, hour);
        timeSet.set(Calendar.MINUTE, minute);
        if (timeSet.before(now)) {
            timeSet.add(Calendar.HOUR_OF_DAY, 24);
        }
        mDefaultPlusTime = Helper.diffInMinute(now, timeSet);
    }

    private void intitPicker() {
        // Pushes mDefaultPlusTime into the labels, the minute picker and the clock; the clock is
        // given the target time, not the delay.
        Time time = minuteToTime(mDefaultPlusTime);
        tvTime.setText(time.time);
        if (time.subTime != null) {
            tvSubTime.setText(time.subTime);
            tvSubTime.setVisibility(View.VISIBLE);
        } else {
            tvSubTime.setVisibility(View.INVISIBLE);
        }
        minutePicker.setValue(mDefaultPlusTime);
        timePicker.setCurrentHour(time.hour);
        timePicker.setCurrentMinute(time.minute);
    }

    private void updateAppData() {
        // The delay goes through Helper and the mode goes to the "minute_type" key that onCreate
        // reads.
        Helper.setMinutesDefault(getContext(), mDefaultPlusTime);
        sharePreferencesUtil.putBoolen("minute_type", isMinutes);
    }

    /**
     * Walks the picker's view tree for a child whose resource entry name is "toggle_mode" and
     * hides the group that contains it.
     */
    private void hideSetTime(TimePicker timePicker) {
        hideSetTime("toggle_mode", timePicker);
    }

    private void hideSetTime(String kind, ViewGroup view) {
        int count = view.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = view.getChildAt(i);
            if (child instanceof ViewGroup) {
                hideSetTime(kind, (ViewGroup) child);
            } else {
                try {
                    // A child without an id makes getResourceEntryName throw; the empty catch
                    // skips such children.
                    String idName = child.getResources().getResourceEntryName(child.getId());
                    if (kind.equals(idName)) {
                        // Hides the parent group, not the matching child, and stops scanning only
                        // this level of the recursion.
                        view.setVisibility(View.GONE);
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Result of minuteToTime: "HH:mm" text, an optional date line, and the hour and minute to set
     * on the clock.
     */
    private static class Time {
        String time;
        /**
         * Null when the target falls on the same day of month as now; callers then hide the
         * subtitle.
         */
        String subTime;
        int hour;
        int minute;
    }

    /**
     * Adds the delay to the current time. Example: at 10:00, 90 minutes gives "11:30", hour 11,
     * minute 30 and no subTime. Hours and minutes are padded to two digits by hand.
     */
    private Time minuteToTime(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        Calendar cNow = Calendar.getInstance();
        Time time = new Time();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        String hourText = hour < 10 ? "0" + hour : String.valueOf(hour);
        String minuteText = m < 10 ? "0" + m : String.valueOf(m);
        time.time = String.format(Locale.getDefault(), "%s:%s", hourText, minuteText);
        time.hour = hour;
        time.minute = m;

        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        if (dayOfMonth != cNow.get(Calendar.DAY_OF_MONTH)) {
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            time.subTime = df.format(c.getTime());
        }
        return time;
    }
}

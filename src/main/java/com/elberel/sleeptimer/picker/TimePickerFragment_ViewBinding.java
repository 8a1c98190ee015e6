/*
 * Binds the fragment's annotated view fields to views in an inflated layout and clears them again.
 * The constructor looks up each id in source and assigns the result to the matching field of
 * target. Each lookup is a required one, so a missing id makes it fail.
 */
package com.elberel.sleeptimer.picker;

import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatSeekBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elberel.sleeptimer.R;

@UiThread
public class TimePickerFragment_ViewBinding implements Unbinder {
  private TimePickerFragment target;

  @UiThread
  public TimePickerFragment_ViewBinding(TimePickerFragment target, View source) {
    this.target = target;

    // Kept as a plain View because the field is declared as View; the other fields are
    // type-checked against their declared classes.
    target.minutesPickerContainer = Utils.findRequiredView(source, R.id.minutePickerContainer, "field 'minutesPickerContainer'");
    target.timePicker = Utils.findRequiredViewAsType(source, R.id.timePicker, "field 'timePicker'", TimePicker.class);
    target.minutePicker = Utils.findRequiredViewAsType(source, R.id.minutePicker, "field 'minutePicker'", MinutePicker.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    target.tvSubTime = Utils.findRequiredViewAsType(source, R.id.tvSubTime, "field 'tvSubTime'", TextView.class);
    target.mBatteryBar = Utils.findRequiredViewAsType(source, R.id.seek_bar, "field 'mBatteryBar'", AppCompatSeekBar.class);
  }

  @Override
  public void unbind() {
    TimePickerFragment target = this.target;
    // A second unbind throws, because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the views, so the fragment must not use them after unbind.
    target.minutesPickerContainer = null;
    target.timePicker = null;
    target.minutePicker = null;
    target.tvTime = null;
    target.tvSubTime = null;
    target.mBatteryBar = null;
  }
}

/*
 * Connects CountdownTimerFragment's five text fields to views looked up by id in the given layout,
 * and clears them on unbind. Each lookup is required, so a layout missing any of these ids fails
 * at binding time. unbind can run once; a second call throws because target is already null.
 */
package com.elberel.sleeptimer;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class CountdownTimerFragment_ViewBinding implements Unbinder {
  private CountdownTimerFragment target;

  public CountdownTimerFragment_ViewBinding(CountdownTimerFragment target, View source) {
    this.target = target;

    target.tvCategories = Utils.findRequiredViewAsType(source, R.id.tvCategories, "field 'tvCategories'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    target.tvRemainingTime = Utils.findRequiredViewAsType(source, R.id.tvRemainingTime, "field 'tvRemainingTime'", TextView.class);
    target.tvOr = Utils.findRequiredViewAsType(source, R.id.tvOr, "field 'tvOr'", TextView.class);
    target.tvBattery = Utils.findRequiredViewAsType(source, R.id.tvBattery, "field 'tvBattery'", TextView.class);
  }

  @Override
  public void unbind() {
    CountdownTimerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvCategories = null;
    target.tvTime = null;
    target.tvRemainingTime = null;
    target.tvOr = null;
    target.tvBattery = null;
  }
}

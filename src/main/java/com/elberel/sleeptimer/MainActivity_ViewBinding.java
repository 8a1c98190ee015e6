/*
 * Wires up MainActivity's views and click handlers. It looks up the container, two buttons, the
 * spacer, the every-day switch and the wifi container by id and assigns them to the activity's
 * fields. The start/stop and extend buttons get debouncing listeners that call startOrStop and
 * extend. Their views are kept so that unbind can detach the listeners. unbind clears every field
 * and listener and throws if called a second time.
 */
package com.elberel.sleeptimer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.switchmaterial.SwitchMaterial;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View btStartStopView;

  private View btExtendView;

  /**
   * Used when binding an activity directly. It looks views up from the window's decor view, so it
   * must run after the content view is set.
   */
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    target.mContainerLayout = Utils.findRequiredViewAsType(source, R.id.containerLayout, "field 'mContainerLayout'", ViewGroup.class);
    View view;
    // The untyped view is fetched first, then cast, because the same view also receives the click
    // listener and is kept for unbind.
    view = Utils.findRequiredView(source, R.id.btStartStop, "field 'btStartStop' and method 'startOrStop'");
    target.btStartStop = Utils.castView(view, R.id.btStartStop, "field 'btStartStop'", Button.class);
    btStartStopView = view;
    // DebouncingOnClickListener ignores a click that arrives right after another debounced click,
    // so a quick double tap calls startOrStop only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.startOrStop();
      }
    });
    view = Utils.findRequiredView(source, R.id.btExtend, "field 'btExtend' and method 'extend'");
    target.btExtend = Utils.castView(view, R.id.btExtend, "field 'btExtend'", Button.class);
    btExtendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.extend();
      }
    });
    target.space = Utils.findRequiredView(source, R.id.space, "field 'space'");
    target.everyDay = Utils.findRequiredViewAsType(source, R.id.everyDays, "field 'everyDay'", SwitchMaterial.class);
    target.mWifiContainer = Utils.findRequiredView(source, R.id.wifiContainer, "field 'mWifiContainer'");
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContainerLayout = null;
    target.btStartStop = null;
    target.btExtend = null;
    target.space = null;
    target.everyDay = null;
    target.mWifiContainer = null;

    btStartStopView.setOnClickListener(null);
    btStartStopView = null;
    btExtendView.setOnClickListener(null);
    btExtendView = null;
  }
}

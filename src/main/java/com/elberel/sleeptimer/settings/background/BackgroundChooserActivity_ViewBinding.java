/*
 * Connects BackgroundChooserActivity's two view fields to the recycler view and the random
 * checkbox found under a root view, by default the window's decor view.
 * Utils.findRequiredViewAsType fails, naming the field, if a view is missing or has the wrong
 * type. unbind nulls both fields and drops the target, so a second unbind throws
 * IllegalStateException.
 */
package com.elberel.sleeptimer.settings.background;

import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elberel.sleeptimer.R;

public class BackgroundChooserActivity_ViewBinding implements Unbinder {
    private BackgroundChooserActivity target;

    @UiThread
    public BackgroundChooserActivity_ViewBinding(BackgroundChooserActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public BackgroundChooserActivity_ViewBinding(BackgroundChooserActivity target, View source) {
        this.target = target;

        target.mRcv = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRcv'", RecyclerView.class);
        target.mCbRandom = Utils.findRequiredViewAsType(source, R.id.cbRandomBg, "field 'mCbRandom'", CheckBox.class);
    }

    @Override
    public void unbind() {
        BackgroundChooserActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRcv = null;
        target.mCbRandom = null;
    }
}

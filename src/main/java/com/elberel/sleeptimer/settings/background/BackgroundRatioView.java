/*
 * Layout that keeps a 2:3 shape based on the width it is given and ignores the height it is
 * offered.
 */
package com.elberel.sleeptimer.settings.background;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class BackgroundRatioView extends RelativeLayout {

    public BackgroundRatioView(Context context) {
        super(context);
    }

    public BackgroundRatioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackgroundRatioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BackgroundRatioView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        boolean isLand = getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // Portrait makes the height 1.5 times the width, landscape makes it two thirds: a width of
        // 300 gives 450 or 200. The cast drops any fraction.
        int height = (int) (isLand?(width/1.5f): (width*1.5f));
        // Both sizes are passed as EXACTLY, so the children are measured against the computed box.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}

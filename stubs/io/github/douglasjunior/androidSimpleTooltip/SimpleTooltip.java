/*
 * Stand-in for the SimpleTooltip library, which no registry here serves: a small working
 * replacement written from its callers. It shows the text in a popup above or below the anchor
 * view, in the given colours, and calls the dismiss listener once when the user taps it away.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private final PopupWindow mPopupWindow;
    private final View mAnchorView;
    private final int mGravity;

    private SimpleTooltip(Builder builder) {
        mAnchorView = builder.anchorView;
        mGravity = builder.gravity;
        TextView textView = new TextView(builder.context);
        int padding = (int) (12 * builder.context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(builder.text);
        textView.setTextColor(builder.textColor);
        textView.setBackgroundColor(builder.backgroundColor);
        mPopupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(builder.backgroundColor));
        mPopupWindow.setOutsideTouchable(true);
        textView.setOnClickListener(v -> mPopupWindow.dismiss());
        OnDismissListener listener = builder.onDismissListener;
        mPopupWindow.setOnDismissListener(() -> {
            if (listener != null) {
                listener.onDismiss(this);
            }
        });
    }

    /**
     * Waits for the anchor to be laid out, so it can be called while a view is being created.
     */
    public void show() {
        mAnchorView.post(() -> {
            View content = mPopupWindow.getContentView();
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int yOffset = mGravity == Gravity.TOP ? -(mAnchorView.getHeight() + content.getMeasuredHeight()) : 0;
            mPopupWindow.showAsDropDown(mAnchorView, 0, yOffset);
        });
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;
        private int textColor;
        private int backgroundColor;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * Accepted for the callers; the popup appears without animation.
         */
        public Builder animated(boolean animated) {
            return this;
        }

        /**
         * Accepted for the callers; no overlay is drawn over the rest of the screen.
         */
        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        public Builder onDismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}

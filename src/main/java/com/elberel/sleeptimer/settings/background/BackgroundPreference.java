/*
 * Settings row that previews the current background. It inflates a custom layout, shows a label
 * telling whether random mode is on, and paints a swatch with the first selected background. It
 * reads the same "app_data" keys that BackgroundChooserActivity writes, and onBgChange can be
 * called again after those keys change to refresh the row.
 */
package com.elberel.sleeptimer.settings.background;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elberel.sleeptimer.R;
import com.elberel.sleeptimer.utils.Helper;
import com.elberel.sleeptimer.utils.SharePreferencesUtil;

public class BackgroundPreference  extends Preference {

    private TextView tvBg;
    private View btBackground;

    public BackgroundPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayoutResource(R.layout.preference_background);
    }

    public BackgroundPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_background);
    }

    public BackgroundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_background);
    }

    public BackgroundPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_background);

    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);



        // Clicks anywhere on the row go to onClick, which passes them to the click listener.
        view.setOnClickListener(v -> onClick());
        tvBg = view.findViewById(R.id.tvBg);
        btBackground = view.findViewById(R.id.btBackground);
        // Fills the label and swatch as soon as the views exist.
        onBgChange();



        return view;
    }

    public void onBgChange(){
        // Before onCreateView has run there are no views to update, so the call does nothing.
        if(tvBg == null || btBackground == null)return;
        SharePreferencesUtil sharePreferencesUtil = SharePreferencesUtil.newInstance(getContext(), "app_data");
        boolean isRandom = sharePreferencesUtil.getBoolean(BackgroundChooserActivity.BG_RANDOM);
        String label = getContext().getString(
                isRandom?R.string.Background_Random:R.string.Background);
        String choosedBgStr = sharePreferencesUtil.getString(
                BackgroundChooserActivity.BG_CHOOSED, "0");
        // Only the first stored index is shown, so "2,5" displays background 2 and the default "0"
        // displays the first one.
        String choosedItem = choosedBgStr.split(",")[0];
        Integer bgRes = Helper.getBackgroundRes().get(Integer.valueOf(choosedItem));
        setText(label);
        setBgRes(bgRes);
    }

    private void setText(String s){
        tvBg.setText(s);
    }

    private void setBgRes(int res){
        btBackground.setBackgroundResource(res);
    }



    @Override
    protected void onClick() {
        super.onClick();
        // Hands the click to the listener the screen has set, if there is one.
        if(getOnPreferenceClickListener() != null){
            getOnPreferenceClickListener().onPreferenceClick(this);
        }
    }
}

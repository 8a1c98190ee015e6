/*
 * Lets the user pick one background image, or several for random rotation, from a three-column
 * grid, and stores the choice in the "app_data" preferences. A single boolean array, indexed like
 * Helper.getBackgroundRes(), is shared by the activity and its adapter. Grid clicks and the random
 * checkbox both write to it, and saveSettingsBg turns it into a comma-separated index string.
 * onPause saves the array until finish has done so. finish then compares the stored values with
 * those seen on first entry and returns the result as the "changed" extra.
 */
package com.elberel.sleeptimer.settings.background;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elberel.sleeptimer.R;
import com.elberel.sleeptimer.utils.Helper;
import com.elberel.sleeptimer.utils.SharePreferencesUtil;

import java.util.List;

public class BackgroundChooserActivity extends AppCompatActivity{

    /**
     * Filled in by ButterKnife.bind in onCreate and null before that call.
     */
    @BindView(R.id.recycler_view)
    RecyclerView mRcv;
    @BindView(R.id.cbRandomBg)
    CheckBox mCbRandom;

    public static final int BG_CHOOSER_REQ = 1;
    /**
     * Preference key for the selected indices, stored as a comma-separated string such as "0,3";
     * BackgroundPreference reads the same key.
     */
    public static final String BG_CHOOSED = "bg_choosed";
    /**
     * Preference key for whether random mode is on; the checkbox listener writes it at once, not
     * on save.
     */
    public static final String BG_RANDOM = "bg_random";
    private SharePreferencesUtil mSharePreferencesUtil;
    private MyAdapter mAdapter;
    /**
     * One flag per background resource. The adapter gets this same array object, so its edits are
     * what saveSettingsBg writes.
     */
    private boolean[] mChoosedItems;

    /**
     * Static, so the values from the first onCreate survive the activity being recreated. finish
     * clears mOldItems so that the next visit records fresh values.
     */
    private static boolean mOldRandom;
    private static String mOldItems;
    /**
     * Set in finish so the onPause that follows does not save a second time.
     */
    boolean mSavedSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_chooser);
        ButterKnife.bind(this);


        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        mSharePreferencesUtil = SharePreferencesUtil.newInstance(this, "app_data");

        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        mRcv.setLayoutManager(layoutManager);
        mRcv.setHasFixedSize(true);

        boolean isChoosedRandom = mSharePreferencesUtil.getBoolean(BG_RANDOM);
        List<Integer> resources = Helper.getBackgroundRes();
        mChoosedItems = new boolean[resources.size()];
        String choosedBg = mSharePreferencesUtil.getString(BG_CHOOSED, "0");
        // Each entry is parsed as an index, so "0,3" marks items 0 and 3. The default "0" selects
        // the first background.
        String [] choosedStrItems = choosedBg.split(",");
        for(String choosedStrItem:choosedStrItems){
            mChoosedItems[Integer.valueOf(choosedStrItem)] = true;
        }

        mAdapter = new MyAdapter(resources, mChoosedItems);
        mAdapter.setIsRandom(isChoosedRandom);
        mRcv.setAdapter(mAdapter);


        mCbRandom.setChecked(isChoosedRandom);
        // Turning random on selects every background. Turning it off clears all but item 0, so at
        // least one item always stays selected.
        mCbRandom.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSharePreferencesUtil.putBoolen(BG_RANDOM, isChecked);
            for(int i = 0;i< mChoosedItems.length;i++){
                mChoosedItems[i] = isChecked;
            }

            if(!isChecked){
                // for default only
                mChoosedItems[0] = true;
            }

            mAdapter.notifyDataSetChanged();
            mAdapter.setIsRandom(isChecked);
        });

        // Only the first creation since the last finish records the baseline that isChanged
        // compares against.
        if(mOldItems == null){
            mOldRandom = isChoosedRandom;
            mOldItems = choosedBg;
        }
    }

    @Override
    public void finish() {
        // Saving must come first because isChanged reads the stored values back rather than the
        // array.
        saveSettingsBg();
        mSavedSettings = true;
        final boolean changed = isChanged();
        setResult(Activity.RESULT_OK, new Intent().putExtra("changed", changed));

        // Clears the baseline so the next launch records a new one.
        mOldItems = null;
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(!mSavedSettings){
            saveSettingsBg();
        }
    }

    /**
     * Flags 0 and 3 build ",0,3", and the leading comma is dropped to store "0,3". This relies on
     * at least one flag being true, which the checkbox listener and enableAtLeastOneItem keep;
     * with none set, substring(1) on the empty builder would throw.
     */
    private void saveSettingsBg() {
        StringBuilder sbChoosedItems = new StringBuilder();
        for(int i = 0; i< mChoosedItems.length; i++){
            if(mChoosedItems[i]){
                sbChoosedItems.append(",").append(i);
            }
        }
        mSharePreferencesUtil.putString(BG_CHOOSED, sbChoosedItems.substring(1));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar's up arrow goes through finish, so the save-and-result path runs.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * True when the stored random flag or index string differs from the baseline. TextUtils.equals
     * treats two nulls as equal.
     */
    private boolean isChanged(){
        boolean random = mSharePreferencesUtil.getBoolean(BG_RANDOM);
        if(mOldRandom != random){
            return true;
        }
        String choosedBg = mSharePreferencesUtil.getString(BG_CHOOSED, "0");
        return !TextUtils.equals(mOldItems, choosedBg);
    }

    /**
     * Binds each background resource to a cell with a checkbox and shares the activity's flag
     * array. Outside random mode a click acts as a single choice; in random mode clicks toggle
     * items freely.
     */
    private static class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder>{

        private List<Integer> mResources;
        private boolean[] mChoosedItems;
        private boolean mIsRandom = false;
        private final int NOTI_DATA_CHANGED = 1;

        private MyAdapter(List<Integer> resources, boolean[] choosedItems) {
            mResources = resources;
            mChoosedItems = choosedItems;
        }



        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            return new MyViewHolder(layoutInflater.inflate(
                    R.layout.item_bg_chooser, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            holder.cbView.setChecked(mChoosedItems[position]);
            holder.setBg(mResources.get(position));
            // Example outside random mode with item 1 selected: clicking item 4 clears all flags
            // and sets 4. Clicking item 4 again unchecks it and leaves none, so
            // enableAtLeastOneItem selects item 0.
            holder.bgView.setOnClickListener(v -> {
                boolean isCheck = !holder.cbView.isChecked();
                holder.cbView.setChecked(isCheck);

                if(isCheck && !mIsRandom){
                    for(int i = 0;i< mChoosedItems.length;i++){
                        mChoosedItems[i] = false;
                    }
                }
                mChoosedItems[position] = isCheck;
                enableAtLeastOneItem();
            });
        }

        @Override
        public int getItemCount() {
            return mResources.size();
        }

        void setIsRandom(boolean isRandom){
            mIsRandom = isRandom;
        }

        class MyViewHolder extends RecyclerView.ViewHolder{
            View bgView;
            CheckBox cbView;

            private MyViewHolder(@NonNull View itemView) {
                super(itemView);
                bgView = itemView;
                cbView = itemView.findViewById(R.id.bgCheckView);

            }

            private void setBg(Integer integer){
                bgView.setBackgroundResource(integer);
            }
        }

        /**
         * Falls back to item 0 when nothing is selected, then refreshes the grid. Removing any
         * pending message first means rapid clicks leave one refresh queued instead of several.
         */
        private void enableAtLeastOneItem() {
            boolean atLeastOne = false;
            for(boolean item:mChoosedItems){
                if(item){
                    atLeastOne = true;
                    break;
                }
            }
            if(!atLeastOne){
                mChoosedItems[0] = true;
            }

            mHandler.removeMessages(NOTI_DATA_CHANGED);
            mHandler.sendEmptyMessage(NOTI_DATA_CHANGED);
        }

        /**
         * Built without a looper argument, so it posts to the looper of the thread that creates
         * the adapter, here the main thread in onCreate. The refresh therefore runs after the
         * click handler returns.
         */
        private Handler mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == NOTI_DATA_CHANGED){
                    notifyDataSetChanged();
                }
            }
        };
    }


}

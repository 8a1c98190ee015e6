/*
 * Shows a non-cancelable bottom sheet that offers extra premium days for watching a rewarded video
 * ad, and reports the outcome to a host activity that must implement Callback. Tapping OK shows a
 * loading view and asks the host to load the ad. The host then calls prepareToShowRewardVideo or
 * loadRewardError, and later gotReward. Back and cancel close the sheet directly once a reward is
 * recorded, otherwise only after a confirmation. Closing reports onRewardCancel unless
 * prepareToShowRewardVideo ran first.
 */
package com.elberel.sleeptimer.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.elberel.sleeptimer.R;
import com.elberel.sleeptimer.utils.AdsUtils;
import com.elberel.sleeptimer.utils.Helper;

import java.util.Date;

public class RewardsDialogFragment extends BottomSheetDialogFragment {

	public static final String TAG = "RewardsDialogFragment";
	public static final String EXTRA_GOT_REWARD = "extra_got_reward";
	public interface Callback{
		void loadRewardAd();
		RewardedVideoAd getRewardAd();
		void onRewardCancel();
	}

	/**
	 * Stays true until prepareToShowRewardVideo runs; while true, onDismiss treats the close as a
	 * cancellation.
	 */
	private boolean dismissByUser = true;
	private TextView rewardedDays;
	/**
	 * Once true, back and cancel close without confirmation. It is saved under EXTRA_GOT_REWARD so
	 * it survives recreation.
	 */
	private boolean gotReward = false;

	@SuppressWarnings("ConstantConditions")
	private static RewardsDialogFragment newInstance() {

		Bundle args = new Bundle();

		RewardsDialogFragment fragment = new RewardsDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public RewardsDialogFragment() {
		// Required empty public constructor
	}

	public static void show(AppCompatActivity activity){
		newInstance().show(activity.getSupportFragmentManager(), TAG);
	}

	@Override
	public int getTheme() {
		return (Helper.isDarkTheme(getContext())) ? R.style.Theme_MaterialComponents_BottomSheetDialog : R.style.Theme_MaterialComponents_Light_BottomSheetDialog;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Ordinary cancelling is blocked so that back presses reach the key listener below instead
		// of silently closing the sheet.
		setCancelable(false);
		if(getDialog() != null){
			getDialog().setCancelable(false);
			getDialog().setCanceledOnTouchOutside(false);
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		if(!(getActivity() instanceof Callback)) throw new IllegalStateException("must implement "+ Callback.class.getName());
		// OR-ing keeps a reward already recorded on this instance and only adds the restored flag.
		gotReward |= (savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_GOT_REWARD, false));
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		// Both the down and up events of back are consumed, but only the up event acts, so one
		// press triggers one action; other keys return false and pass through.
		dialog.setOnKeyListener((di, keyCode, event) -> {
			if(keyCode == KeyEvent.KEYCODE_BACK){
				if(event.getAction() == KeyEvent.ACTION_UP){
					if(gotReward){
						dismiss();
					}else{
						showExitConfirm();
					}
				}
				return true;
			}
			return false;
		});
		dialog.setContentView(R.layout.dialog_fragment_rewards);
		((TextView) dialog.findViewById(R.id.rewarded_des)).setText(Html.fromHtml(getString(R.string.rewards_description, AdsUtils.getRewardDays(getContext()))));
		rewardedDays = dialog.findViewById(R.id.rewarded_days);
		rewardedDays.setText(getRemainDaysDes());
		dialog.findViewById(R.id.rewarded_cancel).setOnClickListener(view -> {
			if(gotReward){
				dismiss();
			}else{
				showExitConfirm();
			}
		});
		// The loading view stays visible until the host calls prepareToShowRewardVideo or
		// loadRewardError.
		dialog.findViewById(R.id.rewarded_ok).setOnClickListener(view -> {
			dialog.findViewById(R.id.rewarded_loading_container).setVisibility(View.VISIBLE);
			getCallback().loadRewardAd();
		});
		return dialog;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_GOT_REWARD, gotReward);
	}

	private void showExitConfirm() {
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.rewards_cancel)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, (di, which) -> {
					di.dismiss();
					// Closes the confirmation and then the sheet; the sheet's onDismiss then
					// reports onRewardCancel if dismissByUser is still true.
					dismiss();
				})
				.create().show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if(dismissByUser)
			getCallback().onRewardCancel();
		super.onDismiss(dialog);
	}

	private Callback getCallback(){
		return (Callback) getActivity();
	}

	public void prepareToShowRewardVideo(){
		// Clearing dismissByUser means the dismissal that follows the ad is not reported as a
		// cancel.
		dismissByUser = false;
		gotReward = true;
		if(getDialog() != null)
			getDialog().findViewById(R.id.rewarded_loading_container).setVisibility(View.GONE);
	}

	public void loadRewardError(AdError error){
		if(getDialog() != null)
			getDialog().findViewById(R.id.rewarded_loading_container).setVisibility(View.GONE);
		// The sheet stays open, so the user can press OK again to retry.
		Toast.makeText(getContext(), R.string.rewards_loading_failed, Toast.LENGTH_LONG).show();

	}

	public void gotReward() {
		gotReward =true;
		updateReward();
	}

	/**
	 * Relies on rewardedDays, which is assigned in onCreateDialog, so it must run after the dialog
	 * is built.
	 */
	public void updateReward(){
		rewardedDays.setText(getRemainDaysDes());
	}

	private String getRemainDaysDes(){
		int remain = getRemainDays(getContext());
		int add = AdsUtils.getRewardDays(getContext());
		// The plural is chosen by the current days, and the second argument is the total after a
		// reward. For example, 3 remaining and 7 per reward give quantity 3 with arguments 3 and
		// 10.
		return getResources().getQuantityString(R.plurals.rewards_remain_days,remain , remain, remain + add);
	}

	public static int getRemainDays(Context context){
		// A premium date already in the past gives a negative difference, which is clamped to 0.
		return Math.max((int)Helper.diffDate(Helper.getPremiumDate(context), new Date()), 0);
	}
}

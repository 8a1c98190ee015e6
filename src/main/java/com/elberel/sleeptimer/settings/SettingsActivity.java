/*
 * Hosts the settings screen and returns a bit mask of what changed to its caller. The static
 * mChange collects the bits: 1 when the background chooser reports a change, 2 when
 * extends_minutes changes, and 4 when device admin is removed. finish returns the mask as the
 * "changed" extra with RESULT_OK and clears it. The nested SettingsPreferenceFragment loads the
 * preference XML and wires each entry to a Helper action, a broadcast, a dialog or an activity
 * start. The background entry launches the chooser activity through the host activity, so its
 * result arrives in onActivityResult, which sets bit 1 and refreshes the fragment's background
 * preference.
 */
package com.elberel.sleeptimer.settings;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.elberel.sleeptimer.DeviceAdmin;
import com.elberel.sleeptimer.MainActivity;
import com.elberel.sleeptimer.R;
import com.elberel.sleeptimer.settings.background.BackgroundChooserActivity;
import com.elberel.sleeptimer.settings.background.BackgroundPreference;
import com.elberel.sleeptimer.utils.Helper;
import com.elberel.sleeptimer.utils.SharePreferencesUtil;

public class SettingsActivity extends AppCompatActivity {

	public static final int SETTINGS_REQ = 0x2;
	/**
	 * The field is static so that the static summary listener can set bits. Its value persists
	 * across instances until finish reports and clears it.
	 */
	public static int mChange;

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, newValue) -> {
		updatePreference(preference, newValue);
		// Only extends_minutes marks a change; any other preference bound to this listener just
		// has its summary updated.
		if(TextUtils.equals(preference.getKey(),"extends_minutes")){
			mChange |= 2;
		}
		return true;
	};
	private boolean mIsDarkTheme = false;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Routing back through finish ensures the change mask is returned as the result.
		finish();
	}

	@Override
	public void finish() {
		// For example, a background change plus an extends_minutes change gives 1 | 2 = 3. When
		// nothing changed, no result is set.
		if(mChange != 0){
			setResult(Activity.RESULT_OK, new Intent().putExtra("changed", mChange));
			mChange = 0;
		}
		super.finish();
	}

	@SuppressWarnings("ConstantConditions")
	private static void updatePreference(Preference preference, Object value) {
		// toString lets non-string values such as Booleans become a plain summary.
		String stringValue = value.toString();

		if (preference instanceof ListPreference) {
			// For list preferences, look up the correct display value in
			// the preference's 'entries' list.
			ListPreference listPreference = (ListPreference) preference;
			// findIndexOfValue gives -1 for a value missing from the entry values, which leaves
			// the summary null.
			int index = listPreference.findIndexOfValue(stringValue);

			// Set the summary to reflect the new value.
			preference.setSummary(
					index >= 0
							? listPreference.getEntries()[index]
							: null);

		}else{
			preference.setSummary(stringValue);
		}

	}


	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 *
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	@SuppressWarnings("ConstantConditions")
	private static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(preference.getContext());
		// Reads the value as a String defaulting to "", so this binding fits only string-valued
		// preferences. An unset list preference therefore gets a null summary.
		String value = sharedPreferences.getString(preference.getKey(), "");
		// Update the summary immediately with the preference's
		// current value.
		updatePreference(preference, value);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mIsDarkTheme = Helper.isDarkTheme(this);
		// The theme must be set before super.onCreate and setContentView so the views inflate with
		// it.
		setTheme((mIsDarkTheme)?R.style.DarkAppTheme:R.style.AppTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// setup actionbar
		setupActionBar();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == BackgroundChooserActivity.BG_CHOOSER_REQ){
				// data may be null even with RESULT_OK, which is treated as no change.
				boolean changed = data != null && data.getBooleanExtra("changed", false);
				if(changed){
					// The fragment is found through the framework fragment manager by its layout
					// id, matching the PreferenceFragment base class.
					SettingsPreferenceFragment fragment = (SettingsPreferenceFragment) getFragmentManager().findFragmentById(R.id.fragment_settings);
					mChange |= 1;
					fragment.onBgChange();
				}
			}
		}
	}

	/**
	 * Shows the up button in the action bar, if there is one.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Fragment holding the app's preferences.
	 */
	public static class SettingsPreferenceFragment extends PreferenceFragment {

		private BackgroundPreference mBackgroundPreference;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The XML must be loaded first, because every findPreference call below looks up keys
			// it defines.
			addPreferencesFromResource(R.xml.pref_settings);

			setHasOptionsMenu(true);

			// Bind the summary of the extends minutes preference to its value.
			bindPreferenceSummaryToValue(findPreference("extends_minutes"));
			findPreference("minimize_notification").setOnPreferenceClickListener(preference -> {
				Context context = preference.getContext();
				// Sends a broadcast with this action; any registered receiver handles it.
				Intent intent = new Intent("notification_importance_change");
				context.sendBroadcast(intent);
				return true;
			});

			SwitchPreference fadeoutMusic = (SwitchPreference) findPreference("fadeout_music");
			fadeoutMusic.setChecked(Helper.isFadeOut(getActivity()));
			fadeoutMusic.setOnPreferenceChangeListener((preference, newValue) -> {
				// A null value is saved as false.
				Helper.saveFadeOut(getActivity(), newValue != null && (boolean) newValue);
				return true;
			});

			PreferenceCategory category = (PreferenceCategory) findPreference("general_settings");
			// Removing this entry from the general category keeps it off the screen, even though a
			// click listener was attached above.
			category.removePreference(findPreference("minimize_notification"));

			findPreference("feed_back").setOnPreferenceClickListener(preference -> {
				Helper.sendFeedback(getActivity());
				return true;
			});

			findPreference("share").setOnPreferenceClickListener(preference -> {
				Helper.shareAppToOthers(getActivity());
				return true;
			});

			findPreference("rate_app").setOnPreferenceClickListener(preference -> {
				Helper.rateApp(getActivity());
				return true;
			});

			mBackgroundPreference = (BackgroundPreference) findPreference("background_settings");
			// In dark theme the background entry is disabled and removed from the general category
			// inside Helper.runWithoutThrowException; otherwise it is enabled and opens the
			// chooser.
			if(Helper.isDarkTheme(getActivity())){
				Helper.runWithoutThrowException(() -> {
					mBackgroundPreference.setEnabled(false);
					((PreferenceCategory) findPreference("general_settings")).removePreference(findPreference("background_settings"));
				});
			}else{
				mBackgroundPreference.setEnabled(true);
				mBackgroundPreference.setOnPreferenceClickListener(preference -> {
					// The request code must match the check in SettingsActivity.onActivityResult.
					getActivity().startActivityForResult(new Intent(preference.getContext(), BackgroundChooserActivity.class), BackgroundChooserActivity.BG_CHOOSER_REQ);
					return true;
				});
			}

			findPreference("guide").setOnPreferenceClickListener(preference -> {
				// The guide is refused while the sleep timer service runs. Otherwise the
				// show_guide flag is stored in "app_data" and MainActivity restarts.
				if(Helper.isSleepTimerServiceRunning(getActivity())){
					Toast.makeText(getActivity(), R.string.do_not_show_guide_when_service_active, Toast.LENGTH_SHORT).show();
					return true;
				}
				SharePreferencesUtil.newInstance(getActivity(), "app_data").putBoolen("show_guide", true);
				Intent intent = new Intent(getActivity(), MainActivity.class);
				// NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task and discards this
				// settings screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				return true;
			});

			findPreference("remove_admin").setOnPreferenceClickListener(preference -> {
				// If admin is not active there is nothing to remove, so only a toast is shown;
				// otherwise the user must confirm first.
				if(isAdminNotGranted()){
					Toast.makeText(getActivity(), R.string.device_admin_already_removed, Toast.LENGTH_SHORT).show();
				}else{
					AlertDialog.Builder confirmation = new AlertDialog.Builder(getActivity());
					confirmation.setMessage(R.string.remove_device_admin_summay)
							.setPositiveButton(R.string.ok, (dialog, which) -> {
					            // Bit 4 is set before the removal runs, so the caller is told even
					            // if the removal itself fails inside runWithoutThrowException.
					            mChange |= 4;
                                dialog.dismiss();
								removeDeviceAdmin();
								Toast.makeText(getActivity(), R.string.remove_device_admin_success, Toast.LENGTH_SHORT).show();
							})
							.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
					confirmation.create().show();
				}
				return true;
			});

			SwitchPreference darkThemePreference = (SwitchPreference) findPreference("dark_theme");
			darkThemePreference.setChecked(Helper.isDarkTheme(getActivity()));
			darkThemePreference.setOnPreferenceChangeListener((preference, newValue) -> {
				if(newValue instanceof Boolean) {
					// The choice is saved to "app_data", and the activity is recreated so onCreate
					// picks the theme again.
					SharePreferencesUtil.newInstance(preference.getContext(), "app_data").putBoolen("dark_theme", (Boolean) newValue);
					getActivity().recreate();
				}
				return true;
			});
		}

		private boolean isAdminNotGranted(){
			DevicePolicyManager deviceManger = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName compName = new ComponentName(getActivity(), DeviceAdmin.class);
			// A missing DevicePolicyManager counts as admin not granted.
			return deviceManger == null || !deviceManger.isAdminActive(compName);
		}

		private void removeDeviceAdmin(){
			DevicePolicyManager deviceManger = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
			if(deviceManger != null) {
				final ComponentName compName = new ComponentName(getActivity(), DeviceAdmin.class);
				Helper.runWithoutThrowException(() -> deviceManger.removeActiveAdmin(compName));
			}
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Runs after the view exists, so getView in hideDivider is not null.
			hideDivider();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

		}

		private void hideDivider(){

			Helper.runWithoutThrowException(() ->{
				View view = getView();
				if(view != null){
					ListView list = view.findViewById(android.R.id.list);

					if(list != null){
						// A null divider removes the lines between preference rows.
						list.setDivider(null);
					}
				}
			});
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if(item.getItemId() == android.R.id.home){
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

		public void onBgChange(){
			// This depends on onCreate having assigned mBackgroundPreference.
			mBackgroundPreference.onBgChange();
		}
	}
}

/*
 * Drives the settings screen under Robolectric. Each test opens settings from the main activity
 * and finds a preference through the settings fragment. It then fires that preference's click or
 * change listener directly and checks app data, toasts, started intents or the main screen. The
 * helpers share the field main, so openSettings must run before close. close replays the settings'
 * result code and intent into that main activity. The last two tests drive the background chooser
 * grid and check what it stores and returns.
 */
package com.elberel.sleeptimer;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elberel.sleeptimer.services.SleepTimerService;
import com.elberel.sleeptimer.settings.SettingsActivity;
import com.elberel.sleeptimer.settings.background.BackgroundChooserActivity;
import com.elberel.sleeptimer.utils.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 12 and 13: the settings screen, what it reports back to the main screen, and the
 * background chooser.
 */
public class SettingsTest extends AppTestBase {

    /**
     * Set by openSettings and read by close; each openSettings call replaces it with a newly
     * started main activity, so close reports to the most recent one.
     */
    private MainActivity main;

    /**
     * Builds the settings activity from the very intent the main screen asked to launch, so it
     * receives the same extras a real launch would carry.
     */
    private SettingsActivity openSettings() {
        main = startMain().get();
        main.openSettings(null);
        // The main screen must launch settings for a result, with request code 2; close later
        // delivers the result back against that launch.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, request.requestCode);
        // Also takes the launch off the plain started-activity queue, so later
        // getNextStartedActivity checks in a test see only launches made after this point.
        shadowOf(main).getNextStartedActivity();
        // setup() takes the activity through create, start and resume, so its preference fragment
        // is attached before preference() looks it up.
        return Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
    }

    /**
     * The preferences are framework android.preference ones, hence getFragmentManager() and not a
     * support manager; returns null when no preference has the key, which
     * backgroundChoiceReachesTheSettingsRowAndTheMainScreen relies on.
     */
    private static Preference preference(SettingsActivity settings, String key) {
        return ((SettingsActivity.SettingsPreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.fragment_settings)).findPreference(key);
    }

    /**
     * Calls the preference's own click listener instead of simulating a touch; a preference
     * without a listener makes this throw NullPointerException.
     */
    private static void tap(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static void change(Preference preference, Object value) {
        // Mirrors the framework: the listener sees the new value first, and only when it returns
        // true is the value stored, so a refused change leaves the preference as it was.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            // The value must match the kind: a String for a ListPreference, and otherwise a
            // Boolean, with the preference cast to TwoStatePreference.
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue((String) value);
            } else {
                ((TwoStatePreference) preference).setChecked((Boolean) value);
            }
        }
    }

    /**
     * Closes the settings and hands their result to the main screen, as Android does.
     */
    private void close(SettingsActivity settings) {
        // The result code and intent are read only after the back press, so whatever the settings
        // set while finishing is what the main screen receives.
        settings.onBackPressed();
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class),
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    @Test
    public void extendMinutesShowsItsValueAndUpdatesTheExtendButton() {
        SettingsActivity settings = openSettings();
        Preference extendMinutes = preference(settings, "extends_minutes");
        // Thirty minutes is the value before any change; the summary must follow the stored value,
        // so after changing to "60" it reads "60 minutes".
        assertEquals("30 minutes", extendMinutes.getSummary().toString());
        change(extendMinutes, "60");
        assertEquals("60 minutes", extendMinutes.getSummary().toString());
        close(settings);
        // The extend button label is rebuilt only once the main screen receives the settings
        // result, which is why close runs before this check.
        assertEquals("+60 min", ((TextView) main.findViewById(R.id.btExtend)).getText().toString());
    }

    @Test
    public void fadeOutAndDarkThemeAreSaved() {
        SettingsActivity settings = openSettings();
        change(preference(settings, "fadeout_music"), true);
        // The switch is written through to app data at once, not on close.
        assertTrue(Helper.isFadeOut(app));
        change(preference(settings, "dark_theme"), false);
        idle(100);
        assertFalse(Helper.isDarkTheme(app));
        // A theme change is not applied in place: after the 100 ms idle both the settings and the
        // main activity have been destroyed.
        assertTrue(settings.isDestroyed());
        assertTrue(main.isDestroyed());
    }

    @Test
    public void guideIsRefusedWhileTheTimerRunsElseItRestarts() {
        SettingsActivity settings = openSettings();
        // Reporting the timer service as running through the shadow ActivityManager is what makes
        // the guide item refuse.
        ActivityManager.RunningServiceInfo timer = new ActivityManager.RunningServiceInfo();
        timer.service = new ComponentName(app, SleepTimerService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(timer));
        tap(preference(settings, "guide"));
        assertEquals("Stop the timer to see the guide", ShadowToast.getTextOfLatestToast());
        // While refused, no activity is started.
        assertNull(shadowOf(settings).getNextStartedActivity());

        // An empty service list stands for a stopped timer, so the same tap now goes through.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.emptyList());
        tap(preference(settings, "guide"));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK replaces the whole task, so the main screen starts
        // afresh, and show_guide is left set in app data for it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(appData.getBoolean("show_guide"));
    }

    @Test
    public void removingDeviceAdminTurnsTheScreenItemOff() {
        ComponentName admin = new ComponentName(app, DeviceAdmin.class);
        DevicePolicyManager devicePolicyManager = app.getSystemService(DevicePolicyManager.class);
        // The screen item is shown as enabled only while the device admin is active, so the shadow
        // manager marks it active before settings open.
        shadowOf(devicePolicyManager).setActiveAdmin(admin);
        appData.putBoolen("screen", true);
        SettingsActivity settings = openSettings();
        int enabled = app.getColor(R.color.icon_enable_color);
        assertEquals(enabled, ((TextView) main.findViewById(R.id.tvScreen)).getCurrentTextColor());
        tap(preference(settings, "remove_admin"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets posted work run before the admin state and toast are checked.
        idle(0);
        assertFalse(devicePolicyManager.isAdminActive(admin));
        assertEquals("Device admin removed", ShadowToast.getTextOfLatestToast());
        close(settings);
        // The main screen's icon switches to the disabled colour only after it receives the
        // settings result.
        assertEquals(app.getColor(R.color.icon_disable_color), ((TextView) main.findViewById(R.id.tvScreen)).getCurrentTextColor());

        // A second settings screen, with the admin already removed, answers with a toast instead
        // of a dialog.
        tap(preference(openSettings(), "remove_admin"));
        assertEquals("Device admin is not active", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackShareAndRateStartTheirIntents() {
        SettingsActivity settings = openSettings();
        tap(preference(settings, "feed_back"));
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Feedback is sent through a chooser that wraps a message/rfc822 intent, so the mail
        // details are read from its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Feedback on Sleep Timer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        tap(preference(settings, "share"));
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share and rate both point at the app's store page, checked by the id query that ends
        // each link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.elberel.sleeptimer"));
        tap(preference(settings, "rate_app"));
        Intent rate = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().endsWith("?id=com.elberel.sleeptimer"));
    }

    @Test
    public void backgroundChoiceReachesTheSettingsRowAndTheMainScreen() {
        // With the default theme the background row is absent; it appears only after dark_theme is
        // stored as false.
        assertNull(preference(openSettings(), "background_settings"));
        appData.putBoolen("dark_theme", false);
        SettingsActivity settings = openSettings();
        tap(preference(settings, "background_settings"));
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        BackgroundChooserActivity chooser = Robolectric.buildActivity(BackgroundChooserActivity.class, request.intent).setup().get();
        RecyclerView grid = chooser.findViewById(R.id.recycler_view);
        // Nine backgrounds in three columns.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(9, grid.getAdapter().getItemCount());
        // Adapter position 3 is stored as the string "3", and the settings row shows bg_main_4 for
        // it.
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle(0);
        chooser.onBackPressed();
        assertEquals("3", appData.getString("bg_choosed", "0"));
        shadowOf(settings).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals(R.drawable.bg_main_4, shadowOf(settings.findViewById(R.id.btBackground).getBackground()).getCreatedFromResId());
        close(settings);
        // The same index 3 selects the entry in each of the three colour arrays, so the status
        // bar, navigation bar and button tint all follow the stored choice.
        int index = 3;
        assertEquals(Color.parseColor(app.getResources().getStringArray(R.array.status_bar_colors)[index]), main.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor(app.getResources().getStringArray(R.array.navigation_bar_colors)[index]), main.getWindow().getNavigationBarColor());
        ColorStateList buttons = ViewCompat.getBackgroundTintList(main.findViewById(R.id.btStartStop));
        assertEquals(Color.parseColor(app.getResources().getStringArray(R.array.button_colors)[index]), buttons.getDefaultColor());
    }

    /**
     * Needs the holder to be laid out, otherwise findViewHolderForAdapterPosition returns null;
     * the idle lets posted work from the click run.
     */
    private static void tapItem(RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(0);
    }

    @Test
    public void chooserKeepsOneBackgroundUnlessRandom() {
        appData.putBoolen("dark_theme", false);
        // Started directly, with no settings screen, so only app data and the result intent show
        // what it did.
        BackgroundChooserActivity chooser = Robolectric.buildActivity(BackgroundChooserActivity.class).setup().get();
        RecyclerView grid = chooser.findViewById(R.id.recycler_view);
        // Without random mode, tapping 2, then 5, then 5 again leaves "0" stored, and the result
        // reports no change.
        tapItem(grid, 2);
        tapItem(grid, 5);
        tapItem(grid, 5);
        chooser.finish();
        assertEquals("0", appData.getString("bg_choosed", null));
        assertFalse(shadowOf(chooser).getResultIntent().getBooleanExtra("changed", true));

        chooser = Robolectric.buildActivity(BackgroundChooserActivity.class).setup().get();
        grid = chooser.findViewById(R.id.recycler_view);
        // With random on, one tap on position 1 leaves every other index of the nine in the
        // comma-separated list, and the result reports a change.
        chooser.findViewById(R.id.cbRandomBg).performClick();
        idle(0);
        tapItem(grid, 1);
        chooser.finish();
        assertEquals("0,2,3,4,5,6,7,8", appData.getString("bg_choosed", null));
        assertTrue(appData.getBoolean("bg_random"));
        assertTrue(shadowOf(chooser).getResultIntent().getBooleanExtra("changed", false));
    }
}

/*
 * Drives the main screen through its views and checks the results in the stored preferences, the
 * picker's ViewModel, started intents, toasts, dialogs and popups. setClock fixes the local time
 * so that end times and dates are known in advance. idle and click advance the main looper between
 * steps, so posted work, animations and fragment transactions finish before each assertion. Ads
 * and the rewarded video go through their real loading path and, for a completed video, through
 * the listener the ads library stored.
 */
package com.elberel.sleeptimer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.ViewModelProviders;

import com.elberel.sleeptimer.picker.TimePickerViewModel;
import com.elberel.sleeptimer.services.SleepTimerService;
import com.elberel.sleeptimer.settings.RewardsDialogFragment;
import com.elberel.sleeptimer.utils.Helper;
import com.facebook.ads.RewardedVideoAdListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2, 3, 4, 14 to 18: the main screen's picker, action items, guide, rewards, every-day
 * switch, ads and back key.
 */
public class MainScreenTest extends AppTestBase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads the minutes from the activity-scoped TimePickerViewModel.
     */
    private static int sleepTime(MainActivity activity) {
        return ViewModelProviders.of(activity).get(TimePickerViewModel.class).getSleepTime().getValue();
    }

    /**
     * Down time and event time are both now; the event goes through dispatchTouchEvent so the
     * view's own touch handling runs.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * The screen shows the end date in this day/month/year form when the end falls after midnight.
     */
    private static String tomorrow() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(calendar.getTime());
    }

    @Test
    public void draggingTheDialSetsTheMinutes() throws Exception {
        // At 23:00, 60 minutes ends at 00:00 and 120 minutes ends at 01:00 the next day, so the
        // date line appears.
        setClock(23, 0);
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        View root = shown(activity).getView();
        View dial = root.findViewById(R.id.minutePicker);
        float cx = dial.getWidth() / 2f;
        float cy = dial.getHeight() / 2f;
        // Halfway to the right edge on the centre line is three o'clock, a quarter turn, which the
        // dial maps to 60 minutes.
        touch(dial, MotionEvent.ACTION_DOWN, cx + cx / 2, cy);
        assertEquals(60, sleepTime(activity));
        assertEquals("00:00", text(root, R.id.tvTime));
        // Straight below the centre is half a turn, which is 120 minutes.
        touch(dial, MotionEvent.ACTION_MOVE, cx, cy + cy / 2);
        touch(dial, MotionEvent.ACTION_UP, cx, cy + cy / 2);
        assertEquals(120, sleepTime(activity));
        assertEquals("01:00", text(root, R.id.tvTime));
        assertEquals(tomorrow(), text(root, R.id.tvSubTime));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tvSubTime).getVisibility());

        click(activity.findViewById(R.id.btStartStop));
        // The started service's intent carries the end time as a Calendar extra.
        Calendar end = (Calendar) shadowOf(app).getNextStartedService().getSerializableExtra(SleepTimerService.CALENDAR_EXTRA);
        assertEquals(1, end.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, end.get(Calendar.MINUTE));
        // Pausing stores the picked minutes as the default.
        controller.pause();
        assertEquals(120, Helper.getMinutesDefault(app));
    }

    @Test
    public void clockPickerSetsAnEndTimeAndTheSwitchCrossFades() throws Exception {
        // At 22:00, a picked 23:30 is 90 minutes away, while 21:30 has already passed and so wraps
        // to the next day.
        setClock(22, 0);
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        View root = shown(activity).getView();
        TimePicker timePicker = root.findViewById(R.id.timePicker);
        assertEquals(View.GONE, timePicker.getVisibility());

        click(root.findViewById(R.id.btPickerSwitch));
        // Gives the cross-fade time to finish; the dial's container is left invisible rather than
        // gone.
        idle(1100);
        assertEquals(View.VISIBLE, timePicker.getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.minutePickerContainer).getVisibility());
        timePicker.setHour(23);
        // Only the hour was set, so the picker's minute is 30: 23:30 less 22:00 is 90 minutes.
        assertEquals(90, sleepTime(activity));
        timePicker.setHour(21);
        // 21:30 is before 22:00, so the count runs to the next day: 24 hours less 30 minutes,
        // which is 1410.
        assertEquals(23 * 60 + 30, sleepTime(activity));
        // A minute later the picked time stays and one minute less is left.
        setClock(22, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // One second of looper time lets the screen handle the tick.
        idle(1000);
        assertEquals("21:30", text(root, R.id.tvTime));
        // The end time stays 21:30 while the minutes left drop by one, because clock mode counts
        // toward a fixed time.
        assertEquals(23 * 60 + 29, sleepTime(activity));
        controller.pause();
        // minute_type false records clock mode, and the stored default is the number of minutes
        // left at pause.
        assertFalse(appData.getBoolean("minute_type", true));
        assertEquals(23 * 60 + 29, Helper.getMinutesDefault(app));
    }

    @Test
    public void actionItemsToggleAndTheScreenAsksForDeviceAdmin() {
        MainActivity activity = startMain().get();
        // Bluetooth and Wi-Fi flip their stored flags on each tap; music has no flag and only
        // shows a toast.
        activity.findViewById(R.id.bluetoothContainer).performClick();
        assertTrue(appData.getBoolean("bluetooth"));
        activity.findViewById(R.id.wifiContainer).performClick();
        assertTrue(appData.getBoolean("wifi"));
        activity.findViewById(R.id.wifiContainer).performClick();
        assertFalse(appData.getBoolean("wifi"));
        activity.findViewById(R.id.musicContainer).performClick();
        assertEquals("Music is always stopped when the timer ends", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.screenContainer).performClick();
        // The screen flag stays off until device admin has been granted.
        assertFalse(appData.getBoolean("screen"));
        // The dialog is the androidx one; BUTTON_POSITIVE is the constant shared through
        // DialogInterface.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // The positive button asks for device admin through startActivityForResult, and feeding
        // back RESULT_OK is what sets the flag.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        shadowOf(activity).receiveResult(request, MainActivity.RESULT_OK, null);
        assertTrue(appData.getBoolean("screen"));
    }

    @Test
    public void guideShowsFourTooltipsOnFirstRunOnly() {
        // Built without startMain, so show_guide is still unset and the guide runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] steps = {"Drag the dial or pick a clock time to set when the timer ends",
                "Also stop when the battery falls to this level",
                "Tap what to turn off when the timer ends", "Tap to start the timer"};
        for (String step : steps) {
            // Each tooltip shows after a short posted delay, and tapping its content moves on to
            // the next one.
            idle(100);
            PopupWindow tooltip = shadowOf(app).getLatestPopupWindow();
            assertTrue(tooltip.isShowing());
            assertEquals(step, ((TextView) tooltip.getContentView()).getText().toString());
            tooltip.getContentView().performClick();
        }
        assertFalse(appData.getBoolean("show_guide", true));
        activity.finish();

        // The second start finds show_guide false, so the latest popup is still the one dismissed
        // before.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    private static RewardsDialogFragment rewards(MainActivity activity) {
        // Waits for the dialog fragment transaction; returns null once the sheet is gone.
        idle(100);
        return (RewardsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(RewardsDialogFragment.TAG);
    }

    /**
     * Cancel asks for confirmation, and the sheet is dismissed only after the positive answer.
     */
    private static void confirmCancel(Dialog sheet) {
        sheet.findViewById(R.id.rewarded_cancel).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void rewardedVideoFailsToLoadAndCancelAsksFirst() {
        MainActivity activity = startMain().get();
        click(activity.findViewById(R.id.removeAds));
        Dialog sheet = rewards(activity).getDialog();
        // A fresh install has no premium date, so there are 0 days now and 3 after one video.
        assertEquals("0 days of premium left, 3 after the video", text(sheet.getWindow().getDecorView(), R.id.rewarded_days));
        sheet.findViewById(R.id.rewarded_ok).performClick();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.rewarded_loading_container).getVisibility());
        // Allows up to ten seconds of looper time for the load to fail and hide the spinner.
        for (int i = 0; i < 50 && sheet.findViewById(R.id.rewarded_loading_container).getVisibility() == View.VISIBLE; i++) {
            idle(200);
        }
        assertEquals(View.GONE, sheet.findViewById(R.id.rewarded_loading_container).getVisibility());
        assertEquals("No video could be loaded. Try again later.", ShadowToast.getTextOfLatestToast());

        confirmCancel(sheet);
        assertNull(rewards(activity));
        assertFalse(Helper.isPremiumAvailable(app));
    }

    @Test
    public void completedVideoAddsTheRewardDays() throws Exception {
        MainActivity activity = startMain().get();
        click(activity.findViewById(R.id.removeAds));
        Dialog sheet = rewards(activity).getDialog();
        sheet.findViewById(R.id.rewarded_ok).performClick();
        // Reaches the listener the screen registered with the ads library, keyed by the rewarded
        // ad's internal API object, so the test can report a finished video itself.
        Map<?, ?> listeners = ReflectionHelpers.getStaticField(
                Class.forName("com.facebook.ads.internal.dynamicloading.DynamicLoaderFallback"), "sApiProxyToAdListenersMap");
        RewardedVideoAdListener video = (RewardedVideoAdListener) listeners.get(
                ReflectionHelpers.getField(activity.getRewardAd(), "mRewardedVideoAdApi"));
        // Completing and then closing grants 3 days: the sheet refreshes, a toast confirms it, and
        // after idle the banner container is empty.
        video.onRewardedVideoCompleted();
        video.onRewardedVideoClosed();
        assertEquals("3 days of premium left, 6 after the video", text(sheet.getWindow().getDecorView(), R.id.rewarded_days));
        assertEquals("Thanks! 3 days of premium left", ShadowToast.getTextOfLatestToast());
        assertTrue(Helper.isPremiumAvailable(app));
        idle(100);
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.bannerContainer)).getChildCount());
    }

    @Test
    public void everyDayNeedsPremium() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        SwitchCompat everyDay = activity.findViewById(R.id.everyDays);
        // Without premium the tap opens the rewards sheet, and cancelling it leaves both the
        // switch and the stored setting off.
        everyDay.performClick();
        RewardsDialogFragment sheet = rewards(activity);
        assertTrue(sheet.isAdded());
        confirmCancel(sheet.getDialog());
        assertFalse(everyDay.isChecked());
        assertFalse(Helper.isEveryDays(app));

        grantPremium(2);
        // With premium the tap saves directly and no sheet opens.
        everyDay.performClick();
        assertNull(rewards(activity));
        assertTrue(Helper.isEveryDays(app));

        // After a rotation the switch keeps its state and still saves a change.
        everyDay = controller.recreate().get().findViewById(R.id.everyDays);
        idle(0);
        assertTrue(everyDay.isChecked());
        everyDay.performClick();
        assertFalse(Helper.isEveryDays(app));
    }

    @Test
    public void bannerHidesWhenItFailsAndPremiumGetsNone() {
        MainActivity activity = startMain().get();
        View banner = activity.findViewById(R.id.bannerContainer);
        // The banner container starts with one ad view, and the loop waits up to ten seconds of
        // looper time for it to be hidden after the load fails.
        assertEquals(1, ((android.view.ViewGroup) banner).getChildCount());
        for (int i = 0; i < 50 && banner.getVisibility() == View.VISIBLE; i++) {
            idle(200);
        }
        assertEquals(View.GONE, banner.getVisibility());
        // Running the ad setup a second time does not show the ad view.
        ReflectionHelpers.callInstanceMethod(activity, "initAdmods");
        idle(0);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        grantPremium(2);
        activity = startMain().get();
        // With premium, no banner view is added at all.
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.bannerContainer)).getChildCount());
    }

    @Test
    public void backTwiceExits() {
        MainActivity activity = startMain().get();
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 2.1 s after the first press its window has passed, so the next press only warns again;
        // the third press, right after it, finishes the activity.
        idle(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Static helpers shared across the app. They read and write settings through SharePreferencesUtil,
 * mostly in the APP_DATA file, and compute minute and day differences between times. They also
 * convert dimensions, check whether SleepTimerService is running, and launch feedback, share and
 * rating intents. Each preference getter or setter builds a fresh SharePreferencesUtil on every
 * call and keeps no state of its own, so a setter's value reaches the matching getter through the
 * shared preference file. The premium check passes the result of getPremiumDate into diffDate.
 */
package com.elberel.sleeptimer.utils;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.Toast;

import com.elberel.sleeptimer.R;
import com.elberel.sleeptimer.services.SleepTimerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Helper {
    /**
     * Preference key for the default timer length; getMinutesDefault falls back to 30 when the key
     * is absent.
     */
    private static final String MINUTES_DEFAULT = "minute_default";

    public static boolean isBellowQ() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * Catches only Exception, so Errors and other Throwables still propagate to the caller.
     */
    public static void runWithoutThrowException(Runnable run) {
        try {
            run.run();
        } catch (Exception e) {
            // errors are deliberately ignored
        }
    }

    /**
     * Each task goes through the single-task overload, so a failing task does not stop the ones
     * after it; a null or empty array does nothing.
     */
    public static void runWithoutThrowException(Runnable... runs) {
        if (runs == null || runs.length == 0) return;
        for (Runnable run : runs) {
            runWithoutThrowException(run);
        }
    }

    /**
     * Collects localized labels for the enabled features in a fixed order (music, Wi-Fi,
     * Bluetooth, screen) and joins them with commas. The music label is always included because
     * isMusicActive returns true.
     */
    public static String getAppsActive(Context ctx) {
        SharePreferencesUtil sharePreferencesUtil = SharePreferencesUtil.newInstance(ctx, SharePreferencesUtil.APP_DATA);

        List<String> outputs = new ArrayList<>();
        if (isMusicActive(sharePreferencesUtil)) {
            outputs.add(ctx.getString(R.string.music));
        }
        if (isWIFIActive(sharePreferencesUtil)) {
            outputs.add(ctx.getString(R.string.wifi));
        }
        if (isBluetoothActive(sharePreferencesUtil)) {
            outputs.add(ctx.getString(R.string.bluetooth));
        }
        if (isLockscreenActive(sharePreferencesUtil)) {
            outputs.add(ctx.getString(R.string.screen));
        }
        if (outputs.isEmpty()) {
            return null;
        }
        return TextUtils.join(", ", outputs);
    }

    /**
     * Reads the "wifi" flag with a default of false; the Bluetooth and screen checks below follow
     * the same pattern with their own keys.
     */
    public static boolean isWIFIActive(SharePreferencesUtil sharePreferencesUtil) {
        return sharePreferencesUtil.getBoolean("wifi", false);
    }

    public static boolean isBluetoothActive(SharePreferencesUtil sharePreferencesUtil) {
        return sharePreferencesUtil.getBoolean("bluetooth", false);
    }

    public static boolean isLockscreenActive(SharePreferencesUtil sharePreferencesUtil) {
        return sharePreferencesUtil.getBoolean("screen", false);
    }

    /**
     * Returns true without reading the preferences passed in.
     */
    public static boolean isMusicActive(SharePreferencesUtil sharePreferencesUtil) {
        return true;
    }

    /**
     * Unlike the other feature flags, battery counts as enabled when the key has never been
     * stored.
     */
    public static boolean isBatteryActive(SharePreferencesUtil sharePreferencesUtil) {
        return sharePreferencesUtil.getBoolean(SharePreferencesUtil.BATERRY, true);
    }

    /**
     * Mutates start: on return it has been moved to within a minute of end. The raw
     * millisecond difference is truncated, then adjusted so the result counts clock-minute
     * changes. For example, 10:00:50 to 10:01:10 is 20 s, which gives 0, then 1 after the first
     * loop.
     */
    public static int diffInMinute(Calendar start, Calendar end) {
        // Long division truncates toward zero, so a 90 s span gives 1 and a -90 s span gives -1.
        int minute = (int) ((end.getTimeInMillis() - start.getTimeInMillis()) / DateUtils.MINUTE_IN_MILLIS);
        // The loops below stop as soon as the minute fields match, or once start has passed
        // end in the loop's direction.
        start.add(Calendar.MINUTE, minute);
        while (start.getTimeInMillis() < end.getTimeInMillis() && start.get(Calendar.MINUTE) != end.get(Calendar.MINUTE)) {
            minute++;
            start.add(Calendar.MINUTE, 1);
        }
        // When end precedes start, truncating toward zero leaves start after end, so this loop
        // steps start back one minute at a time until the minute fields agree.
        while (start.getTimeInMillis() > end.getTimeInMillis() && start.get(Calendar.MINUTE) != end.get(Calendar.MINUTE)) {
            minute--;
            start.setTimeInMillis(start.getTimeInMillis() - DateUtils.MINUTE_IN_MILLIS);
        }
        return minute;
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel instead of
     * truncating, e.g. 10.6 becomes 11.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * getDimension already returns pixels, and a COMPLEX_UNIT_PX conversion returns its input
     * unchanged, so the result is the resource dimension in px.
     */
    public static float getTextSize(Context context, int dim) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(dim),
                context.getResources().getDisplayMetrics());
    }

    /**
     * Fixed-size list of the nine main background drawables, in order.
     */
    public static List<Integer> getBackgroundRes() {
        return Arrays.asList(R.drawable.bg_main_1, R.drawable.bg_main_2, R.drawable.bg_main_3, R.drawable.bg_main_4,
                R.drawable.bg_main_5, R.drawable.bg_main_6, R.drawable.bg_main_7, R.drawable.bg_main_8, R.drawable.bg_main_9);
    }

    /**
     * Reports an on-screen navigation bar unless the device has both a hardware back key and a
     * hardware home key.
     */
    public static boolean isNavigationBarAvailable() {
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        return !(hasBackKey && hasHomeKey);
    }


    /**
     * Dark theme is the default when the flag has never been stored.
     */
    public static boolean isDarkTheme(Context context) {
        SharePreferencesUtil sharePreferencesUtil = SharePreferencesUtil.newInstance(context, SharePreferencesUtil.APP_DATA);

        return sharePreferencesUtil.getBoolean(SharePreferencesUtil.DARK_THEME, true);
    }

    /**
     * The one-argument factory opens the same APP_DATA file as the other getters.
     */
    public static boolean isEveryDays(Context context) {
        SharePreferencesUtil sharePreferencesUtil = SharePreferencesUtil.newInstance(context);
        return sharePreferencesUtil.getBoolean(SharePreferencesUtil.EVERY_DAYS, false);
    }

    public static void setEveryDays(SharePreferencesUtil sharePreferencesUtil,boolean everyDays) {
        sharePreferencesUtil.putBoolen(SharePreferencesUtil.EVERY_DAYS, everyDays);

    }

    /**
     * With no stored date, getPremiumDate returns yesterday, so the difference is not positive and
     * the app is not premium.
     */
    public static boolean isPremiumAvailable(Context context) {
        return diffDate(getPremiumDate(context), new Date()) > 0;
    }

    public static Date getPremiumDate(Context context) {
        SharePreferencesUtil sharePreferencesUtil = SharePreferencesUtil.newInstance(context, SharePreferencesUtil.APP_DATA);
        // The date is stored as epoch milliseconds in string form, written by setPremiumDate; a
        // non-numeric value would make Long.parseLong throw.
        String time = sharePreferencesUtil.getString(SharePreferencesUtil.PREMIUM_DATE, null);
        if (time == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            return calendar.getTime();
        }
        return new Date(Long.parseLong(time));
    }

    public static void setPremiumDate(Context context, Date date) {
        SharePreferencesUtil sharePreferencesUtil = SharePreferencesUtil.newInstance(context, SharePreferencesUtil.APP_DATA);
        sharePreferencesUtil.putString(SharePreferencesUtil.PREMIUM_DATE, String.valueOf(date.getTime()));
    }

    /**
     * Returns start minus end in whole days, truncated toward zero by TimeUnit; a null end date
     * means now. Both calendars have their hour, minute, second and millisecond fields cleared
     * before the subtraction.
     */
    public static long diffDate(Date sdate, Date edate) {
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(sdate);
        startDate.clear(Calendar.HOUR_OF_DAY);
        startDate.clear(Calendar.MINUTE);
        startDate.clear(Calendar.SECOND);
        startDate.clear(Calendar.MILLISECOND);
        Calendar endDate = Calendar.getInstance();
        if (edate != null) {
            endDate.setTime(edate);
        }
        endDate.clear(Calendar.HOUR_OF_DAY);
        endDate.clear(Calendar.MINUTE);
        endDate.clear(Calendar.SECOND);
        endDate.clear(Calendar.MILLISECOND);

        long diff = startDate.getTimeInMillis() - endDate.getTimeInMillis();
        return TimeUnit.MILLISECONDS.toDays(diff);
    }

    public static int getMinutesDefault(Context context) {
        return SharePreferencesUtil.newInstance(context, SharePreferencesUtil.APP_DATA).getInt(MINUTES_DEFAULT, 30);
    }

    public static void setMinutesDefault(Context context, int minutes) {
        SharePreferencesUtil.newInstance(context, SharePreferencesUtil.APP_DATA).putInt(MINUTES_DEFAULT, minutes);
    }

    /**
     * Looks for an entry whose class name equals SleepTimerService's in the running-service list
     * from ActivityManager, using the entry count passed in. A missing ActivityManager or a null
     * list gives false.
     */
    public static boolean isSleepTimerServiceRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return false;

        List<ActivityManager.RunningServiceInfo> runningService = activityManager.getRunningServices(1073741823);
        if (runningService == null) return false;
        for (ActivityManager.RunningServiceInfo serviceInfo : runningService) {
            if (serviceInfo.service.getClassName().equals(SleepTimerService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    public static void sendFeedback(Context context) {
        // Builds an email-type send intent with the feedback address, an empty body and a subject
        // formatted with the app name.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        String body = "";
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@sleeptimer.example"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feed_back_subject, context.getString(R.string.app_name)));
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            // Wrapping the chooser start turns ActivityNotFoundException into a toast instead of a
            // crash.
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.feed_back_send)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a Play Store link built from the package name as plain text, without a chooser; any
     * exception, not only a missing handler, shows a toast.
     */
    public static void shareAppToOthers(Context context) {
        try {
            String packageId = context.getPackageName();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageId);
            intent.setType("text/plain");
            context.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(context, "Can't share this app.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the Play Store web URL for this package with ACTION_VIEW; any failure becomes a short
     * toast.
     */
    public static void rateApp(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(context, "Action fail.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fade-out flag, off by default; saveFadeOut below writes the same key.
     */
    public static boolean isFadeOut(Context context) {
        return SharePreferencesUtil.newInstance(context, SharePreferencesUtil.APP_DATA).getBoolean("fadeout", false);
    }

    public static void saveFadeOut(Context context, boolean fadeout) {
        SharePreferencesUtil.newInstance(context, SharePreferencesUtil.APP_DATA).putBoolen("fadeout", fadeout);
    }
}

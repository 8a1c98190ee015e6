/*
 * Counts down to a chosen time and then carries out the selected actions: turning off Wi-Fi or
 * Bluetooth, locking the screen, or stopping music through DoneTaskService. The end time comes
 * from start intents and can be moved by minute offsets. A task compares the current time to it;
 * the time tick callback, a 64-second handler repeat and broadcasts all run that task. The task
 * refreshes the ongoing notification at coarse or fine intervals and ends the timer at zero or at
 * low battery. turnOff checks each option on a worker thread. Then, on the main thread, it starts
 * DoneTaskService, schedules the next day for premium every-day use, or broadcasts the stop that
 * the receiver turns into stopSelf.
 */
package com.elberel.sleeptimer.services;

import android.app.Notification;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import com.elberel.sleeptimer.DeviceAdmin;
import com.elberel.sleeptimer.R;
import com.elberel.sleeptimer.TimeTickReceiver;
import com.elberel.sleeptimer.utils.Constants;
import com.elberel.sleeptimer.utils.Helper;
import com.elberel.sleeptimer.utils.Logger;
import com.elberel.sleeptimer.utils.NotificationUtils;
import com.elberel.sleeptimer.utils.SharePreferencesUtil;
import com.elberel.sleeptimer.utils.TimeUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class SleepTimerService extends Service {
    public static final String ACTION_START_SERVICE = "start_service";
    public static final String ACTION_EXTRA_TIME = "extra_time";
    /**
     * sự kiện service nào được bật/tắt
     */
    public static final String ACTION_SELECTED_APP_CHANGE = "selected_app_change";
    /**
     * sự kiện thay đổi NotificationImportance
     */
    public static final String ACTION_NOTIFICATION_IMPORTANCE_CHANGE = "notification_importance_change";
    public static final String ACTION_STOP_SERVICE = "stop_service";
    public static final String CALENDAR_EXTRA = "calendar_extra";
    public static final String MINUTE_EXTRA = "minute_extra";
    public static final String EXTRA_START_FROM_QS = "extra.qs";
    private static final String EXTRA_EXTEND_DAY = "extra.extend.day";
    private static final int NOTIFICATION_ID = 123;

    /**
     * The countdown step, created in onCreate and set to null in onDestroy so that runTask does
     * nothing afterwards.
     */
    private Runnable mTask;
    /**
     * The end time: onStartCommand sets it and extraMinutes shifts it in place.
     */
    private Calendar mTurnOffCalendar;
    /**
     * Names of the active options from Helper.getAppsActive, shown in the notification and in the
     * done message.
     */
    private String mActionText;

    private ActionReceiver mActionReceiver;
    /**
     * Set once a start command arrives; the receiver ignores time changes before then.
     */
    private boolean isStartcommandCalled = false;
    /**
     * Makes the next run post the notification even between the usual intervals or with the screen
     * off.
     */
    private boolean forceUpdate;
    private boolean mIsScreenOn = true;

    /**
     * Cleared when the tile starts the timer while the battery is already at or below the limit,
     * so the timer does not end on its first run.
     */
    private boolean shouldCheckBattery = true;

    private TimeTickReceiver.Callback mTimeTickCallback = calendar -> {
        runTask();
    };


    /**
     * Static so the tile can read it without binding; set in onCreate and cleared in onDestroy.
     */
    private static boolean isRunning = false;

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Created during field setup on the main thread, so posted tasks and turnOff's final step run
     * on the main looper.
     */
    private Handler mHandler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        mTask = () -> {
            // Without an end time and before any start command there is nothing to count toward.
            if (mTurnOffCalendar == null && !isStartcommandCalled) {
                return;
            }
            Calendar current = Calendar.getInstance();
            int diff = Helper.diffInMinute(current, mTurnOffCalendar);

            // Example: with the end at 23:00 and the time now 22:58, diff is 2 and the countdown
            // goes on; at 0 or below the actions run.
            if (diff <= 0) {// end timer
                turnOff();
                return;
            }

            int hours = diff / 60;
            boolean needUpdate;
            // Refreshes grow less frequent the more time remains. At 600 minutes (10 hours) it
            // updates only at 600, 540 and so on. At 150 minutes it updates at multiples of 30. At
            // 45 minutes it updates at multiples of 5, so 45 but not 44. Under 30 minutes it
            // updates on every run.
            if (hours >= 9) {
                needUpdate = diff % 60 == 0;
            } else if (hours >= 2) {
                needUpdate = diff % 30 == 0;
            } else {
                if (diff >= 30) {
                    needUpdate = diff % 5 == 0;
                } else {
                    needUpdate = true;
                }
            }

            String calendarStr = TimeUtil.timeNormalize(mTurnOffCalendar.get(Calendar.HOUR_OF_DAY)) + ":" + TimeUtil.timeNormalize(mTurnOffCalendar.get(Calendar.MINUTE));
            String remaining = TimeUtil.remainingTime(this, diff);
            String title = getString(R.string.noti_remaining_time_notification_title, remaining, calendarStr);
            String contentText = getString(R.string.remaining_time_notification, mActionText, calendarStr);
            // && binds before ||, so a forced run always posts, while a regular update also needs
            // the screen to be on.
            boolean shouldStartForeground = forceUpdate || needUpdate && isScreenOn();
            if (shouldStartForeground) {
                Notification notification = NotificationUtils.createRemainningNotification(this, title, contentText);
                startForeground(NOTIFICATION_ID, notification);
            }
            forceUpdate = false;

            // The battery check comes after the notification post; at or below the limit it ends
            // the timer early, just as reaching zero does.
            if (shouldCheckBattery && checkBatteryCondition()) {
                turnOff();
                return;
            }

            // In the last two minutes each run also shows a toast with the action text and the end
            // time.
            if (diff <= 2) {
                Toast.makeText(this, contentText, Toast.LENGTH_SHORT).show();
            }
            // Any pending repeat is cleared before posting, so the extra runs from broadcasts and
            // ticks never leave more than one delayed task.
            mHandler.removeCallbacks(mTask);
            mHandler.postDelayed(mTask, 64_000);
        };
        mActionReceiver = new ActionReceiver();
        IntentFilter intentFilter = new IntentFilter(ACTION_STOP_SERVICE);
        intentFilter.addAction(ACTION_EXTRA_TIME);
        intentFilter.addAction(ACTION_SELECTED_APP_CHANGE);
        intentFilter.addAction(ACTION_NOTIFICATION_IMPORTANCE_CHANGE);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mActionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mActionReceiver, intentFilter);
        }
        // The time tick callback also runs the task, alongside the handler's 64-second repeat.
        TimeTickReceiver.register(this, mTimeTickCallback);
        // After the receiver is registered, so that a stop it asks for reaches it.
        loadActionText();
        requestUpdateQuickSettingsTile();

        Intent intent = new Intent(ACTION_START_SERVICE);
        sendBroadcast(intent);
    }

    private void loadActionText() {
        String appsActive = Helper.getAppsActive(this);
        // A null list means no option is enabled, so the timer is stopped by broadcast instead of
        // running with nothing to do.
        if (appsActive == null) {// nothing active 
            stopSleepService(this);
        } else {
            mActionText = appsActive;
        }
    }

    @Override
    public void onDestroy() {
        Logger.log("SleepTimerServcie onDestroy");
        isStartcommandCalled = false;
        // Clears every pending post, including the repeat and any queued turnOff step.
        mHandler.removeCallbacksAndMessages(null);
        mTask = null;
        Helper.runWithoutThrowException(
                () -> {
                    stopForeground(true);
                },
                () -> {
                    unregisterReceiver(mActionReceiver);
                }
        );

        TimeTickReceiver.unregister(this, mTimeTickCallback);
        // Cleared before the tile update request, so the tile reads the stopped state.
        isRunning = false;
        requestUpdateQuickSettingsTile();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under the inherited START_STICKY result the service can restart with a null intent; it
        // then shows an error and keeps its previous end time.
        if (intent == null) {
            Logger.log("start servive with intent is null");
            Toast.makeText(this, R.string.error_when_start_service, Toast.LENGTH_SHORT).show();
            return super.onStartCommand(null, flags, startId);
        }
        Serializable serializable = intent.getSerializableExtra(CALENDAR_EXTRA);
        if (serializable != null) {
            // A passed calendar replaces the end time. Without one, an earlier end time is kept;
            // with no end time at all, the current time is used.
            mTurnOffCalendar = (Calendar) serializable;
        }
        if (mTurnOffCalendar == null) {
            mTurnOffCalendar = Calendar.getInstance();
        }
        forceUpdate = true;
        isStartcommandCalled = true;
        int minutes = intent.getIntExtra(MINUTE_EXTRA, 0);
        // A nonzero offset shifts the end and runs the task at once; zero does nothing here.
        extraMinutes(minutes);

        if (intent.getBooleanExtra(EXTRA_START_FROM_QS, false)) {
            // Example: with a limit of 12 and the battery at 10% on the tap, the check is true, so
            // battery checks are off for this timer; at 50% they stay on.
            shouldCheckBattery = !checkBatteryCondition();
        }
        // Runs at once for a new calendar; a start with an offset already ran in extraMinutes, so
        // this avoids a second run.
        if (serializable != null && minutes == 0) {
            runTask();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void extraMinutes(int minutes) {
        if (minutes != 0) {
            forceUpdate = true;
            // Negative minutes move the end earlier; if the end is then due, the run below turns
            // everything off.
            mTurnOffCalendar.add(Calendar.MINUTE, minutes);
            runTask();
        }
    }

    private void runTask() {
        if (mTask != null) {
            mTask.run();
        }
    }

    private boolean checkBatteryCondition() {
        SharePreferencesUtil shareUtil = SharePreferencesUtil.newInstance(this, "app_data");
        if (Helper.isBatteryActive(shareUtil)) {
            // With a null receiver, registerReceiver returns the last sticky battery broadcast
            // without registering anything.
            Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent == null) {
                return false;
            }
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // As in Start's check: with the default limit 12, the timer ends at a reported 12%
            // or lower. Missing extras give 100.
            float batteryPct = (level / (float) scale) * 100;

            int batteryLimit = shareUtil.getInt("battery_value", Constants.BATERRY_DEFAULT);
            return batteryPct <= batteryLimit;
        }
        // With the battery option off, the timer never ends on battery level.
        return false;
    }

    private void turnOff() {
        // Radio, admin and audio calls run on a worker thread; only the final decisions are posted
        // back to the main handler.
        new Thread(() -> {
            SharePreferencesUtil shareUtil = SharePreferencesUtil.newInstance(this, "app_data");
            // Set when any enabled action found something to turn off; if none did, no done notice
            // or toast appears.
            AtomicBoolean isTurnedOffSuccessfully = new AtomicBoolean(false);

            // wifi
            if (Helper.isWIFIActive(shareUtil)) {
                Helper.runWithoutThrowException(() -> {
                    WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                    if (wifiManager != null && wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(false);
                        isTurnedOffSuccessfully.set(true);
                    }
                });
            }
            // bluetooth
            if (Helper.isBluetoothActive(shareUtil)) {
                Helper.runWithoutThrowException(() -> {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();
                        isTurnedOffSuccessfully.set(true);
                    }
                });
            }
            // lock screen
            if (Helper.isLockscreenActive(shareUtil)) {
                Helper.runWithoutThrowException(() -> {
                    DevicePolicyManager deviceManger = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName compName = new ComponentName(this, DeviceAdmin.class);
                    // Locks only when the app is an active device admin and the screen is on; a
                    // screen that is already off counts as nothing done.
                    if (deviceManger != null && deviceManger.isAdminActive(compName) && isScreenOn()) {
                        deviceManger.lockNow();
                        isTurnedOffSuccessfully.set(true);
                    }
                });
            }
            // music
            if (Helper.isMusicActive(shareUtil)) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Music is not stopped here. Active playback only marks success, and
                // DoneTaskService does the stopping when it gets the audio-focus extra.
                if (audioManager != null && audioManager.isMusicActive()) {
                    isTurnedOffSuccessfully.set(true);
                }
            }

            mHandler.removeCallbacks(mTask);
            mHandler.post(() -> {
                boolean isEveryDays = Helper.isEveryDays(getApplicationContext());
                if (isTurnedOffSuccessfully.get()) {
                    Intent intent_done_notification = new Intent(this, DoneTaskService.class);
                    intent_done_notification.putExtra(DoneTaskService.EXTRA_MESSAGE, mActionText == null ?
                            getString(R.string.done_task_notice)
                            : getString(R.string.done_task_notice_apps, mActionText));
                    // The audio-focus extra follows the music option, even when no music was
                    // playing.
                    intent_done_notification.putExtra(DoneTaskService.EXTRA_REQ_AUDIO_FOCUS, Helper.isMusicActive(shareUtil));
                    intent_done_notification.putExtra(DoneTaskService.EXTRA_EVERY_DAYS, isEveryDays);
                    startService(intent_done_notification);

                    Toast.makeText(this, R.string.turn_off, Toast.LENGTH_SHORT).show();
                }
                // Every-day premium use keeps the service and moves the end by 1440 minutes
                // through its own receiver, so 23:00 today becomes 23:00 tomorrow; otherwise the
                // timer stops.
                if (isEveryDays && Helper.isPremiumAvailable(getApplicationContext())) {
                    sendBroadcast(new Intent(ACTION_EXTRA_TIME)
                            .putExtra(MINUTE_EXTRA, 24 * 60)
                            .putExtra(EXTRA_EXTEND_DAY, true));
                } else {
                    stopSleepService(this);
                }
            });
        }).start();
    }

    /**
     * Returns the service's own Calendar object, the one extraMinutes changes in place.
     */
    public Calendar getCurrentCalendar() {
        return mTurnOffCalendar;
    }

    private void requestUpdateQuickSettingsTile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            QuickSettingService.requestListeningState(this);
            // A tile that is already listening is not called again; its receiver takes this.
            sendBroadcast(new Intent(QuickSettingService.ACTION_UPDATE_TILE));
        }
    }

    /**
     * Works through the receiver rather than stopService, so it has effect only while a service
     * instance has the receiver registered.
     */
    public static void stopSleepService(Context context) {
        Intent intent = new Intent(ACTION_STOP_SERVICE);
        context.sendBroadcast(intent);
    }

    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case ACTION_EXTRA_TIME:
                    int minutes = intent.getIntExtra(MINUTE_EXTRA, 0);
                    // Ignored for a zero offset and before a start command has set the end time.
                    if (minutes == 0 || !isStartcommandCalled) { // check isStartcommandCalled
                        return;
                    }

                    String time = "+";
                    if (minutes < 0) {
                        time = "-";
                    }
                    // The toast shows the signed amount: -15 for an offset of -15 and +15 for 15.
                    Toast.makeText(SleepTimerService.this, getString(R.string.extra_minutes_time, time + Math.abs(minutes)), Toast.LENGTH_SHORT).show();
                    extraMinutes(minutes);
                    break;
                case ACTION_STOP_SERVICE:
                    stopSelf();
                    break;
                case ACTION_SELECTED_APP_CHANGE:
                    // Reloading may send a stop broadcast when no option is left enabled.
                    loadActionText();
                    runTask();
                    break;
                case ACTION_NOTIFICATION_IMPORTANCE_CHANGE:
                    // The notification is posted again at once, by a forced run.
                    stopForeground(true);
                    forceUpdate = true;
                    runTask();
                    break;
                case Intent.ACTION_SCREEN_ON:
                    // Runs while the screen is off skip the notification, so turning the screen on
                    // forces one with the current time.
                    forceUpdate = true;
                    runTask();
                    break;
            }
        }
    }

    /**
     * Returns false when the PowerManager is missing or a call throws; API levels below 20 use
     * isScreenOn, newer ones use isInteractive.
     */
    private boolean isScreenOn() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                    if (!powerManager.isScreenOn()) {
                        return false;
                    }
                } else if (!powerManager.isInteractive()) { // check if the screen is ON or OFF
                    return false;
                }
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Lets a bound client reach this instance directly, for example to call getCurrentCalendar.
     */
    public class MyBinder extends Binder {
        public SleepTimerService getService() {
            return SleepTimerService.this;
        }
    }
}

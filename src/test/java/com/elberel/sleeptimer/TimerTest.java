/*
 * Runs the sleep timer end to end under Robolectric: the main screen's Start button, the
 * SleepTimerService started from the intent it sends, and the foreground notification with its
 * three actions. It also covers minute-tick and battery broadcasts, the DoneTaskService started at
 * the end, and the Quick Settings tile. Helpers build end times aligned to whole minutes, start
 * the service from an intent carrying that Calendar, and bind a listening tile. Times are compared
 * as minutes of the day, so seconds and dates do not matter. Tests that need a fixed time of day
 * set the clock before starting the main screen.
 */
package com.elberel.sleeptimer;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elberel.sleeptimer.picker.TimePickerFragment;
import com.elberel.sleeptimer.services.DoneTaskService;
import com.elberel.sleeptimer.services.QuickSettingService;
import com.elberel.sleeptimer.services.SleepTimerService;
import com.elberel.sleeptimer.utils.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5 to 11: the timer from Start to its end, through the main screen, its service, the
 * notification, the minute ticks and the Quick Settings tile.
 */
public class TimerTest extends AppTestBase {

    private static String text(Fragment fragment, int id) {
        // The fragment must already have a view, or getView() returns null and this throws.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private SleepTimerService clickStart(MainActivity activity) {
        // Earlier recorded service starts are cleared first, so getNextStartedService returns the
        // intent sent by this click rather than a leftover.
        shadowOf(app).clearStartedServices();
        click(activity.findViewById(R.id.btStartStop));
        return startTimerService(shadowOf(app).getNextStartedService());
    }

    private static Calendar endIn(int minutes) {
        Calendar calendar = Calendar.getInstance();
        // Cuts the time down to a whole minute before adding, for example 41.5 s past 22:00
        // becomes 22:00:00.000 and endIn(30) gives 22:30:00.000; endIn(0) is an end already
        // reached.
        calendar.setTimeInMillis(calendar.getTimeInMillis() / 60_000 * 60_000);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar;
    }

    private SleepTimerService startTimer(Calendar end) {
        // The end travels as CALENDAR_EXTRA, the same extra the tile's intent carries in
        // tileStartsAndStopsTheTimer.
        return startTimerService(new Intent(app, SleepTimerService.class).putExtra(SleepTimerService.CALENDAR_EXTRA, end));
    }

    private static int minuteOfDay(Calendar calendar) {
        // Minutes since midnight, for example 22:30 gives 22 * 60 + 30 = 1350.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * The tile as the system holds it while the Quick Settings panel is open: bound, with the
     * system's tile service (one that knows no tile here), and listening.
     */
    private static QuickSettingService listeningTile() {
        Binder system = new Binder();
        // TileService reads this binder from EXTRA_SERVICE when bound and uses it to reach the
        // system.
        system.attachInterface(new IQSService.Default(), IQSService.Stub.DESCRIPTOR);
        Intent bind = new Intent().putExtra(TileService.EXTRA_SERVICE, system);
        // Created and bound before onStartListening, so the tile already has its system connection
        // when it starts listening.
        QuickSettingService tile = Robolectric.buildService(QuickSettingService.class, bind).create().bind().get();
        tile.onStartListening();
        // With no timer running a fresh tile starts inactive; the tests rely on this before they
        // start one.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        return tile;
    }

    private void setBattery(int level) {
        // Sticky, so code that registers for ACTION_BATTERY_CHANGED later still gets the latest
        // level; with scale 100 the level is a percentage, so 20 means 20%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void startShowsCountdownAndNotification() throws Exception {
        setClock(22, 0);
        MainActivity activity = startMain().get();
        SleepTimerService service = clickStart(activity);
        // Starting at 22:00 with the default 30 minutes gives an end of 22 * 60 + 30.
        assertEquals(22 * 60 + 30, minuteOfDay(service.getCurrentCalendar()));
        assertTrue(shown(activity) instanceof CountdownTimerFragment);
        assertEquals("22:30", text(shown(activity), R.id.tvTime));
        assertEquals("30 minutes left", text(shown(activity), R.id.tvRemainingTime));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("30 minutes left, until 22:30", notification.extras.getString(Notification.EXTRA_TITLE));
        // The actions come in the order -10, +10, Stop; other tests reach them by index 0, 1 and
        // 2.
        assertEquals("-10", notification.actions[0].title.toString());
        assertEquals("+10", notification.actions[1].title.toString());
        assertEquals("Stop", notification.actions[2].title.toString());

        // A change of the notification's importance posts it again at once, hours before the end.
        service = startTimer(endIn(10 * 60 + 7));
        app.sendBroadcast(new Intent(SleepTimerService.ACTION_NOTIFICATION_IMPORTANCE_CHANGE));
        idle(0);
        // The service is still in the foreground after the notification is posted again.
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void extendMovesTheEndTime() throws Exception {
        setClock(22, 0);
        MainActivity activity = startMain().get();
        SleepTimerService service = clickStart(activity);
        click(activity.findViewById(R.id.btExtend));
        // Lets the click's toast and the service update reach the countdown before checks.
        idle(1000);
        assertEquals("+30 minutes", ShadowToast.getTextOfLatestToast());
        // The extend button adds its default of 30 minutes, so 22:30 becomes 23:00.
        assertEquals(23 * 60, minuteOfDay(service.getCurrentCalendar()));
        assertEquals("23:00", text(shown(activity), R.id.tvTime));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Action 0 takes 10 minutes off, 23:00 to 22:50; action 1 adds them back, 22:50 to 23:00.
        notification.actions[0].actionIntent.send();
        idle(0);
        assertEquals(22 * 60 + 50, minuteOfDay(service.getCurrentCalendar()));
        assertEquals("22:50", text(shown(activity), R.id.tvTime));
        notification.actions[1].actionIntent.send();
        idle(0);
        assertEquals(23 * 60, minuteOfDay(service.getCurrentCalendar()));
    }

    @Test
    public void itemChangeWhileRunningReachesServiceAndCountdown() {
        MainActivity activity = startMain().get();
        SleepTimerService service = clickStart(activity);
        // Changing an item while the timer runs must reach both the countdown text and the
        // notification's big text.
        activity.findViewById(R.id.bluetoothContainer).performClick();
        idle(1000);
        assertEquals("Turns off: Music, Bluetooth", text(shown(activity), R.id.tvCategories));
        assertEquals("Turns off Music, Bluetooth at " + text(shown(activity), R.id.tvTime),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void stopReturnsToThePickerAndTheTileTurnsInactive() throws Exception {
        MainActivity activity = startMain().get();
        SleepTimerService service = clickStart(activity);
        click(activity.findViewById(R.id.btStartStop));
        idle(1000);
        // The second click asks for the service to stop; stopService is recorded, not carried out,
        // so onDestroy is then called by hand.
        assertEquals(SleepTimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shown(activity) instanceof TimePickerFragment);
        service.onDestroy();

        // The tile is bound before the next start so it sees the timer become active.
        QuickSettingService tile = listeningTile();
        service = clickStart(activity);
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        // Action 2 is Stop, which makes the service stop itself.
        shadowOf(service).getLastForegroundNotification().actions[2].actionIntent.send();
        idle(1000);
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();
        // The tile turns inactive only once the service is destroyed and posted work has run.
        idle(0);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertTrue(shown(activity) instanceof TimePickerFragment);
        assertEquals("Start", ((TextView) activity.findViewById(R.id.btStartStop)).getText().toString());
    }

    @Test
    public void timerEndTurnsThingsOffAndHandsMusicToDoneTask() throws Exception {
        // All three items are on, and the admin is active so the screen item can lock the device.
        appData.putBoolen("wifi", true);
        appData.putBoolen("bluetooth", true);
        appData.putBoolen("screen", true);
        DevicePolicyManager devicePolicyManager = app.getSystemService(DevicePolicyManager.class);
        shadowOf(devicePolicyManager).setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        wifiManager.setWifiEnabled(true);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothAdapter.enable();

        // An end of endIn(0) is already reached, so the service finishes on its own; waitFor polls
        // until it stops itself.
        SleepTimerService service = startTimer(endIn(0));
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(wifiManager.isWifiEnabled());
        assertFalse(bluetoothAdapter.isEnabled());
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
        assertEquals("Sleep timer finished", ShadowToast.getTextOfLatestToast());

        // The next recorded start is DoneTaskService, which the test then runs itself.
        Intent done = shadowOf(app).getNextStartedService();
        assertEquals(DoneTaskService.class.getName(), done.getComponent().getClassName());
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        // Music volume 2 and fade out on are set before DoneTaskService starts.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        Helper.saveFadeOut(app, true);
        // Started with flags 0 and start id 1.
        DoneTaskService doneTask = Robolectric.buildService(DoneTaskService.class, done).create().startCommand(0, 1).get();
        Notification notification = shadowOf(doneTask).getLastForegroundNotification();
        // The title lists every item turned off, Music first and then Wi-Fi, Bluetooth and Screen.
        assertEquals("Sleep timer turned off Music, Wi-Fi, Bluetooth, Screen", notification.extras.getString(Notification.EXTRA_TITLE));
        waitFor(() -> !shadowOf(audioManager).getDispatchedMediaKeyEvents().isEmpty());
        // The first media key sent is STOP; at that moment the volume is 0, and it later returns
        // to 2 once the music has stopped.
        assertEquals(KeyEvent.KEYCODE_MEDIA_STOP, shadowOf(audioManager).getDispatchedMediaKeyEvents().get(0).getKeyCode());
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        waitFor(() -> audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 2);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);

        // Tapping the notification makes DoneTaskService stop itself.
        notification.contentIntent.send();
        idle(0);
        assertTrue(shadowOf(doneTask).isStoppedBySelf());
    }

    @Test
    public void everyDayWithPremiumMovesTheEndADayOn() throws Exception {
        grantPremium(5);
        appData.putBoolen("every_days", true);
        Calendar end = endIn(0);
        // The service gets a copy, so the test's own end can be moved on by a day and compared
        // against the service's end.
        SleepTimerService service = startTimer((Calendar) end.clone());
        end.add(Calendar.DAY_OF_YEAR, 1);
        waitFor(() -> service.getCurrentCalendar().equals(end));
        // With every_days on and premium granted, reaching the end moves it a day on instead of
        // stopping the service.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void batteryConditionRefusesStartAndEndsTimerEarly() throws Exception {
        setBattery(20);
        MainActivity activity = startMain().get();
        View battery = shown(activity).getView().findViewById(R.id.cbBattery);
        SeekBar seekBar = shown(activity).getView().findViewById(R.id.seek_bar);
        // Unchecking the battery box disables the seek bar and stores false; checking it again
        // enables the bar.
        battery.performClick();
        assertFalse(seekBar.isEnabled());
        assertFalse(appData.getBoolean("battery_enable", true));
        battery.performClick();
        assertTrue(seekBar.isEnabled());
        seekBar.setProgress(20);
        assertEquals(20, appData.getInt("battery_value"));
        // At 20% with a limit of 20 the start is refused, and no service is started.
        click(activity.findViewById(R.id.btStartStop));
        assertEquals("The battery is already at or below the level you set", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());

        // At 21%, one point above the limit of 20, the timer starts.
        setBattery(21);
        SleepTimerService service = clickStart(activity);
        // One point above the limit the timer runs on: its minute task comes round again.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Idling past a whole minute runs the minute task, which posts a new notification object.
        idle(65_000);
        assertNotSame(notification, shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(View.VISIBLE, shown(activity).getView().findViewById(R.id.tvBattery).getVisibility());
        assertEquals("when the battery falls to 20%", text(shown(activity), R.id.tvBattery));
        // Falling back to 20% and sending a tick makes the service stop itself.
        setBattery(20);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(1000);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void minuteTicksRefreshPickerCountdownAndTimerTask() throws Exception {
        setClock(10, 0);
        MainActivity activity = startMain().get();
        // The picker shows the clock plus the default 30 minutes, 10:00 to 10:30; after a tick at
        // 10:05 it shows 10:35.
        assertEquals("10:30", text(shown(activity), R.id.tvTime));
        setClock(10, 5);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(1000);
        assertEquals("10:35", text(shown(activity), R.id.tvTime));

        SleepTimerService service = clickStart(activity);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The limit is changed straight in app data while the timer runs; the next tick brings 30%
        // into the countdown and reposts the notification.
        appData.putInt("battery_value", 30);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(1000);
        assertEquals("when the battery falls to 30%", text(shown(activity), R.id.tvBattery));
        assertNotSame(notification, shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void tileStartsAndStopsTheTimer() throws Exception {
        setClock(12, 0);
        Helper.setMinutesDefault(app, 5);
        QuickSettingService tile = listeningTile();
        tile.onClick();
        assertEquals("Sleep timer set for 10 minutes", ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(app).getNextStartedService();
        // The end is compared by minute of the day against a whole-minute end 10 minutes after
        // 12:00.
        assertEquals(minuteOfDay(endIn(10)), minuteOfDay((Calendar) intent.getSerializableExtra(SleepTimerService.CALENDAR_EXTRA)));
        SleepTimerService service = startTimerService(intent);
        // The tile turns active only once the service has started from the tile's intent.
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // A second click while the timer runs cancels it.
        tile.onClick();
        idle(0);
        assertEquals("Sleep timer cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}

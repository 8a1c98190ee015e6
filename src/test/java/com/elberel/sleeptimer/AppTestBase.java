package com.elberel.sleeptimer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.elberel.sleeptimer.services.SleepTimerService;
import com.elberel.sleeptimer.settings.SettingsActivity;
import com.elberel.sleeptimer.utils.AdsUtils;
import com.elberel.sleeptimer.utils.Helper;
import com.elberel.sleeptimer.utils.SharePreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the jobs' tests share: a fresh start for the app's static state (Robolectric keeps it
 * between tests), a settable wall clock, and starting the timer service as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected SharePreferencesUtil appData;
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void resetApp() {
        ReflectionHelpers.setStaticField(TimeTickReceiver.class, "mTimeTickReceiver", null);
        ReflectionHelpers.setStaticField(AdsUtils.class, "sAdUtils", null);
        ReflectionHelpers.setStaticField(SleepTimerService.class, "isRunning", false);
        SettingsActivity.mChange = 0;
        app = RuntimeEnvironment.getApplication();
        appData = SharePreferencesUtil.newInstance(app);
    }

    @After
    public void restoreClock() {
        TimeZone.setDefault(timeZone);
    }

    /**
     * Opens the main screen after the first run, with the guide done.
     */
    protected ActivityController<MainActivity> startMain() {
        appData.putBoolen("show_guide", false);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * The fragment the main screen shows: the picker, or the countdown while the timer runs.
     */
    protected static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.timePickerContainer);
    }

    /**
     * Sets the premium date the given days ahead, as a completed rewarded video would.
     */
    protected void grantPremium(int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_YEAR, days);
        Helper.setPremiumDate(app, date.getTime());
    }

    /**
     * Moves the local wall clock, through the default time zone, to hour:minute, with at least 20
     * seconds left in that minute. Real zones are whole minutes apart, and so is this one.
     */
    protected static void setClock(int hour, int minute) throws InterruptedException {
        long minuteMillis = TimeUnit.MINUTES.toMillis(1);
        long now = System.currentTimeMillis();
        if (now % minuteMillis > minuteMillis - 20_000) {
            Thread.sleep(minuteMillis - now % minuteMillis);
            now = System.currentTimeMillis();
        }
        long day = TimeUnit.DAYS.toMillis(1);
        long offset = Math.floorMod(TimeUnit.MINUTES.toMillis(hour * 60 + minute) - now / minuteMillis * minuteMillis, day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    /**
     * Taps a view after the main looper has run what was posted before, as between a user's taps:
     * ButterKnife's buttons take no second click until then.
     */
    protected static void click(View view) {
        idle(0);
        view.performClick();
    }

    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the main looper until the condition holds, for work that a background thread hands back.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Creates the service that the intent names and delivers the intent to it in one go, as
     * Android does, and lets a bind with flags 0 reach it while it runs.
     */
    protected SleepTimerService startTimerService(Intent intent) {
        SleepTimerService service = Robolectric.buildService(SleepTimerService.class, intent).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SleepTimerService.class), service.onBind(intent));
        service.onCreate();
        service.onStartCommand(intent, 0, 1);
        idle(0);
        return service;
    }
}

/*
 * Calls the app's helpers directly to check time arithmetic, the premium date, interstitial caps
 * and tick collapsing. The ad test writes the ADS preferences under the keys cnt and time to put
 * AdsUtils into a chosen state. When the singleton has to read those preferences again, the test
 * resets it through reflection.
 */
package com.elberel.sleeptimer;

import android.content.Intent;
import android.content.SharedPreferences;

import com.elberel.sleeptimer.settings.RewardsDialogFragment;
import com.elberel.sleeptimer.utils.AdsUtils;
import com.elberel.sleeptimer.utils.Helper;
import com.elberel.sleeptimer.utils.TimeUtil;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on: time arithmetic, premium days, ad caps and tick collapsing.
 */
public class RulesTest extends AppTestBase {

    /**
     * Uses a fixed day and varies only the clock fields; milliseconds are zeroed so that
     * differences come from the fields alone.
     */
    private static Calendar at(int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 10, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    @Test
    public void remainingTimeSplitsIntoDaysHoursAndMinutes() {
        // 1 minute shows no day or hour part and 150 minutes no day part, while 1500, which is one
        // day plus 60 minutes, still shows its 0 minutes.
        assertEquals("1 minute", TimeUtil.remainingTime(app, 1));
        assertEquals("2 hours, 30 minutes", TimeUtil.remainingTime(app, 150));
        assertEquals("1 day, 1 hour, 0 minutes", TimeUtil.remainingTime(app, 1500));
        assertEquals("2 days, 3 hours, 5 minutes", TimeUtil.remainingTime(app, 2 * 1440 + 185));
    }

    @Test
    public void diffInMinuteCountsClockMinuteChanges() {
        // Counts minute boundaries crossed, not time elapsed: 20 seconds across 10:01 gives 1, 50
        // seconds inside 10:00 gives 0, and reversing the order gives -1.
        assertEquals(1, Helper.diffInMinute(at(10, 0, 50), at(10, 1, 10)));
        assertEquals(-1, Helper.diffInMinute(at(10, 1, 10), at(10, 0, 50)));
        assertEquals(30, Helper.diffInMinute(at(10, 0, 0), at(10, 30, 0)));
        assertEquals(0, Helper.diffInMinute(at(10, 0, 5), at(10, 0, 55)));
    }

    @Test
    public void premiumLastsUntilTheStoredDay() {
        // No stored date means no premium and 0 days; a date of today already counts as over,
        // while tomorrow gives premium with 1 day.
        assertFalse(Helper.isPremiumAvailable(app));
        assertEquals(0, RewardsDialogFragment.getRemainDays(app));
        Calendar date = Calendar.getInstance();
        Helper.setPremiumDate(app, date.getTime());
        assertFalse(Helper.isPremiumAvailable(app));
        date.add(Calendar.DAY_OF_YEAR, 1);
        Helper.setPremiumDate(app, date.getTime());
        assertTrue(Helper.isPremiumAvailable(app));
        assertEquals(1, RewardsDialogFragment.getRemainDays(app));
    }

    private static Object interstitial(AdsUtils ads) {
        // Repeated calls give the loader every chance to run; the field stays null while a cap
        // holds.
        for (int i = 0; i < 100; i++) {
            ads.loadIntersitialAds();
        }
        return ReflectionHelpers.getField(ads, "mInterstitialAd");
    }

    @Test
    public void interstitialsKeepTheirCaps() {
        SharedPreferences prefs = app.getSharedPreferences("ADS", 0);
        long now = System.currentTimeMillis();
        AdsUtils ads = AdsUtils.getInstance(app);
        // Loads are skipped while the first-install state lasts, and that state ends within 100
        // calls.
        for (int i = 0; i < 100 && ads.isFirstInstall(); i++) {
            ads.loadIntersitialAds();
            assertNull(ReflectionHelpers.getField(ads, "mInterstitialAd"));
        }
        assertFalse(ads.isFirstInstall());

        // Two shown and the last three hours ago loads nothing, and one shown an hour ago is too
        // recent; one shown three hours ago lets a load start.
        prefs.edit().putInt("cnt", 2).putLong("time", now - TimeUnit.HOURS.toMillis(3)).commit();
        assertNull(interstitial(ads));
        prefs.edit().putInt("cnt", 1).putLong("time", now - TimeUnit.HOURS.toMillis(1)).commit();
        assertNull(interstitial(ads));
        prefs.edit().putLong("time", now - TimeUnit.HOURS.toMillis(3)).commit();
        assertNotNull(interstitial(ads));
        // Right after the load starts, nothing is shown yet.
        assertFalse(ads.showInterAdsIfPossible());

        // After 25 hours, creating the singleton again resets the count to 0.
        prefs.edit().putInt("cnt", 2).putLong("time", now - TimeUnit.HOURS.toMillis(25)).commit();
        ReflectionHelpers.setStaticField(AdsUtils.class, "sAdUtils", null);
        AdsUtils.getInstance(app);
        assertEquals(0, prefs.getInt("cnt", -1));
    }

    @Test
    public void ticksCloseTogetherNotifyOnce() {
        List<Calendar> ticks = new ArrayList<>();
        TimeTickReceiver.Callback callback = ticks::add;
        TimeTickReceiver.register(app, callback);
        // Two ticks 100 ms apart give nothing by 250 ms after the first and a single callback by
        // 270 ms, so the second tick adds no callback of its own.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(100);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(150);
        assertTrue(ticks.isEmpty());
        idle(20);
        assertEquals(1, ticks.size());
        // After unregister, later ticks reach nothing.
        TimeTickReceiver.unregister(app, callback);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(200);
        assertEquals(1, ticks.size());
    }
}

/*
 * Checks the splash's timed handover to the main screen, the theme each screen resolves from the
 * dark_theme preference, and the check screen's music report and delayed stop key. Each test
 * drives the main looper by hand through idle, so the timings it asserts are looper time, not wall
 * time.
 */
package com.elberel.sleeptimer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.util.TypedValue;
import android.view.KeyEvent;

import com.elberel.sleeptimer.settings.RewardsDialogFragment;
import com.elberel.sleeptimer.settings.SettingsActivity;
import com.elberel.sleeptimer.utils.TestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1, 19 and 20: the splash, the dark theme on every screen, and the check screen.
 */
public class LaunchTest extends AppTestBase {

    @Test
    public void splashOpensTheMainScreenWithAFade() {
        grantPremium(2);
        Elberel splash = Robolectric.buildActivity(Elberel.class).setup().get();
        // Nothing has started at 1150 ms of looper time, but the main screen has by 1250 ms, which
        // pins the splash delay between the two.
        idle(1150);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The handover uses fade_in as its enter transition.
        assertEquals(R.anim.fade_in, shadowOf(splash).getPendingTransitionEnterAnimationResourceId());
    }

    private static boolean isLight(Context context) {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute, and that counts as
        // dark here; otherwise a nonzero boolean value means light.
        return context.getTheme().resolveAttribute(R.attr.isLightTheme, value, true) && value.data != 0;
    }

    private static int backgroundColor(Activity activity, int id) {
        // Assumes the view's background is a plain color drawable.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void darkThemeOnSplashMainSettingsAndRewards() {
        Elberel splash = Robolectric.buildActivity(Elberel.class).setup().get();
        // With no dark_theme stored, the screens come up dark.
        assertEquals(0xFF121212, backgroundColor(splash, R.id.container));
        MainActivity main = startMain().get();
        assertEquals(0xFF121212, backgroundColor(main, R.id.containerLayout));
        assertEquals(0xFF121212, main.getWindow().getStatusBarColor());
        assertFalse(isLight(main));
        assertFalse(isLight(Robolectric.buildActivity(SettingsActivity.class).setup().get()));
        click(main.findViewById(R.id.removeAds));
        // Lets the dialog fragment's transaction commit before the sheet is looked up by its tag.
        idle(100);
        RewardsDialogFragment sheet = (RewardsDialogFragment) main.getSupportFragmentManager().findFragmentByTag(RewardsDialogFragment.TAG);
        // The sheet's dialog context carries its own theme, so it is checked separately from the
        // activity's.
        assertFalse(isLight(sheet.getDialog().getContext()));

        // Turning the preference off switches each screen checked here to light, and the splash
        // background becomes colorPrimary.
        appData.putBoolen("dark_theme", false);
        splash = Robolectric.buildActivity(Elberel.class).setup().get();
        assertEquals(app.getColor(R.color.colorPrimary), backgroundColor(splash, R.id.container));
        main = startMain().get();
        assertTrue(isLight(main));
        assertTrue(isLight(Robolectric.buildActivity(SettingsActivity.class).setup().get()));
        click(main.findViewById(R.id.removeAds));
        idle(100);
        sheet = (RewardsDialogFragment) main.getSupportFragmentManager().findFragmentByTag(RewardsDialogFragment.TAG);
        assertTrue(isLight(sheet.getDialog().getContext()));
    }

    @Test
    public void checkScreenReportsMusicAndSendsAStopKeyLater() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        activity.findViewById(R.id.tvLink).performClick();
        // The toast text follows AudioManager.isMusicActive, which the shadow controls.
        assertEquals("audioActive = false", ShadowToast.getTextOfLatestToast());
        shadowOf(audioManager).setIsMusicActive(true);
        activity.findViewById(R.id.tvLink).performClick();
        assertEquals("audioActive = true", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.tvOFF).performClick();
        // No media key has been sent at 9.9 s of looper time and one has by 10.1 s, which bounds
        // the stop key's delay.
        idle(9900);
        assertTrue(shadowOf(audioManager).getDispatchedMediaKeyEvents().isEmpty());
        idle(200);
        assertEquals(KeyEvent.KEYCODE_MEDIA_STOP, shadowOf(audioManager).getDispatchedMediaKeyEvents().get(0).getKeyCode());
    }
}

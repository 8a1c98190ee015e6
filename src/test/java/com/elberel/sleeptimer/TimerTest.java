package com.elberel.sleeptimer;

import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elberel.sleeptimer.services.SleepTimerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimerTest extends AppTestBase {

    private MainActivity startMain() {
        appData.putBoolen("show_guide", false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.timePickerContainer);
    }

    @Test
    public void startShowsCountdownAndNotification() throws Exception {
        setClock(22, 0);
        MainActivity activity = startMain();
        activity.findViewById(R.id.btStartStop).performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        Calendar end = (Calendar) intent.getSerializableExtra(SleepTimerService.CALENDAR_EXTRA);
        assertEquals(22 * 60 + 30, end.get(Calendar.HOUR_OF_DAY) * 60 + end.get(Calendar.MINUTE));
        SleepTimerService service = startTimerService(intent);
        idle(1000);
        assertTrue(shown(activity) instanceof CountdownTimerFragment);
        TextView tvTime = shown(activity).getView().findViewById(R.id.tvTime);
        assertEquals("22:30", tvTime.getText().toString());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("TITLE " + notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("-10", notification.actions[0].title.toString());
        assertEquals("+10", notification.actions[1].title.toString());
        assertEquals("Stop", notification.actions[2].title.toString());

        activity.findViewById(R.id.btExtend).performClick();
        idle(1000);
        assertEquals("+30 minutes", ShadowToast.getTextOfLatestToast());
        assertEquals(23, service.getCurrentCalendar().get(Calendar.HOUR_OF_DAY));
        assertEquals("23:00", tvTime.getText().toString());
    }
}

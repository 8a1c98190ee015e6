/*
 * Builds the notifications shown while a sleep timer counts down and when it finishes, creating
 * their Android O+ channels first. The countdown notification has action buttons that send
 * "stop_service" broadcasts and "extra_time" broadcasts carrying a signed "minute_extra" value.
 * Tapping it brings MainActivity forward. It goes on a minimum-importance channel when the default
 * shared preference "minimize_notification" is set. Sound is disabled on both the channels and the
 * builders.
 */
package com.elberel.sleeptimer.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.elberel.sleeptimer.MainActivity;
import com.elberel.sleeptimer.R;

public class NotificationUtils {
    /**
     * On O and later a channel keeps its importance and sound once created, so recreating it with
     * the same ID does not change those settings.
     */
    private static final String CHANNEL_ID = "sleep_timmer";
    private static final String CHANNEL_ID_MINIMIZE = "sleep_timmer_miniminze";
    private static final String CHANNEL_ID_DONE_TASK = "sleep_timmer_done_task";


    /**
     * Does nothing below O. Only CHANNEL_ID is checked, so the minimized channel is created only
     * in the same call that creates the main one.
     */
    private static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        String name = context.getString(R.string.channel_name);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name,
                NotificationManager.IMPORTANCE_DEFAULT);
        // A null sound mutes the channel, so countdown updates stay silent.
        channel.setSound(null, null);

        NotificationChannel channelMinimize = new NotificationChannel(CHANNEL_ID_MINIMIZE, context.getString(R.string.channel_name_minimized),
                NotificationManager.IMPORTANCE_MIN);

        manager.createNotificationChannel(channel);
        manager.createNotificationChannel(channelMinimize);
    }

    /**
     * Runs on every call without an existence check; re-creating an existing channel leaves its
     * importance and visibility as they were.
     */
    private static void createDoneTaskChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID_DONE_TASK, "Done",
                NotificationManager.IMPORTANCE_DEFAULT);

        // Secret lockscreen visibility keeps the finished notification off the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setSound(null, null);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        manager.createNotificationChannel(channel);
    }


    public static Notification createRemainningNotification(Context context, String title, String text) {
        createChannel(context);

        // Request codes 0–3 keep these broadcast PendingIntents apart. The "extra_time" intents
        // differ only in extras, which PendingIntent matching ignores, so with a shared request
        // code they would collapse into one.
        PendingIntent pendingStopIntent = PendingIntent.getBroadcast(context, 0, new Intent("stop_service"), 0);
        PendingIntent pendingExtraTime10Minus = PendingIntent.getBroadcast(context, 1, new Intent("extra_time").putExtra("minute_extra", -10), 0);
        PendingIntent pendingExtraTime10Plus = PendingIntent.getBroadcast(context, 2, new Intent("extra_time").putExtra("minute_extra", 10), 0);
        PendingIntent pendingExtraTime30Plus = PendingIntent.getBroadcast(context, 3, new Intent("extra_time").putExtra("minute_extra", 30), 0);

        Intent intent = new Intent(context, MainActivity.class);
        Bundle bundle = new Bundle();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT refreshes the stored intent, and CLEAR_TOP with SINGLE_TOP reuses a
        // MainActivity already on top instead of stacking a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT, bundle);

        // This is read from the default shared preferences, not from the APP_DATA file that
        // SharePreferencesUtil uses.
        boolean isMinimize = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("minimize_notification", false);

        // Priority takes effect only below O; on O and later the chosen channel's importance
        // decides how prominent the notification is.
        int priority = isMinimize ? Notification.PRIORITY_MIN : Notification.PRIORITY_HIGH;
        String channelId = isMinimize ? CHANNEL_ID_MINIMIZE : CHANNEL_ID;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setSound(null)
                .setShowWhen(false)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setPriority(priority)
                .addAction(R.drawable.ic_dots_vertical_white_24dp, "-10", pendingExtraTime10Minus)
                .addAction(R.drawable.ic_dots_vertical_white_24dp, "+10", pendingExtraTime10Plus)
                .addAction(R.drawable.ic_timer_off_white_24dp, context.getString(R.string.stop), pendingStopIntent)
                .setContentIntent(contentIntent);

        return builder.build();
    }


    public static Notification createDoneTaskNotification(Context context, String title) {
        createDoneTaskChannel(context);

        // Request code 1 is also used for an "extra_time" intent above, but the different action
        // keeps the two PendingIntents distinct.
        PendingIntent pendingStopIntent = PendingIntent.getBroadcast(context, 1, new Intent("done_task_stop_service"), 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_DONE_TASK)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.tap_to_close_notification))
                .setShowWhen(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setSound(null)
                .setContentIntent(pendingStopIntent);

        // Per-notification visibility matches the channel's secret lockscreen setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_SECRET);
        }

        return builder.build();
    }

    /**
     * Creates the channels, then posts and cancels notification ID 123 on the main channel,
     * blocking the calling thread for 100 ms in between.
     */
    public static void testNotification(Context context) {
        createChannel(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("title")
                .setSound(null)
                .setShowWhen(false);

        NotificationManagerCompat.from(context).notify(123, builder.build());

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        NotificationManagerCompat.from(context).cancel(123);
    }
}

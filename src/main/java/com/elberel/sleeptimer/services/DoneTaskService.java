/*
 * Runs once a sleep timer has ended. It can show a foreground notice with a given message and,
 * when asked, stop music on a worker thread and then restore the volume. The message extra of a
 * start intent decides the notification. The audio-focus extra starts a thread that may fade
 * STREAM_MUSIC down one step per second, sends a media stop key, takes audio focus, waits two
 * seconds and puts the volume back. An ACTION_STOP_SERVICE broadcast, such as the one the quick
 * settings tile sends before it starts a new timer, stops the service through a receiver
 * registered in onCreate and unregistered in onDestroy.
 */
package com.elberel.sleeptimer.services;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.elberel.sleeptimer.utils.Helper;
import com.elberel.sleeptimer.utils.Logger;
import com.elberel.sleeptimer.utils.NotificationUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class DoneTaskService extends Service {
    /**
     * Notification id used with startForeground; it differs from the timer service's 123, so the
     * two notices do not replace each other.
     */
    private static final int NOTIFICATION_ID = 101;

    public static final String ACTION_STOP_SERVICE = "done_task_stop_service";

    /**
     * Thông báo đang tắt các background tasks
     */
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Boolean xác nhận nếu có nhạc đang play thì fade out (nếu bật), dừng nhạc rồi khôi phục âm lượng
     */
    public static final String EXTRA_REQ_AUDIO_FOCUS = "req_audio_focus";
    /**
     * Tính chất repeat mỗi day
     */
    public static final String EXTRA_EVERY_DAYS = "extra_every_days";

    private DoneTaskReceiver mDoneTaskReceiver;
    /**
     * Holds whether the fade is on. Each audio thread resets it to false and then reads
     * Helper.isFadeOut, so a read that does not complete leaves the fade off.
     */
    AtomicBoolean fadeout = new AtomicBoolean(false);
    /**
     * Passed with the focus request and again to abandonAudioFocus in onDestroy; it only logs
     * changes, so losing focus later triggers nothing here.
     */
    private final AudioManager.OnAudioFocusChangeListener mFocusListener = focusChange -> {
        Logger.log(this, "focusChange = " + focusChange);
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDoneTaskReceiver = new DoneTaskReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a runtime receiver must declare whether it is exported; not exported
            // keeps broadcasts from other apps out.
            registerReceiver(mDoneTaskReceiver, new IntentFilter(ACTION_STOP_SERVICE), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDoneTaskReceiver, new IntentFilter(ACTION_STOP_SERVICE));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped; under the inherited START_STICKY result the system can restart
        // the service with one.
        if (intent != null) {
            String message = intent.getStringExtra(EXTRA_MESSAGE);
            // The service goes foreground only with a non-empty message; without one it still runs
            // but shows no notice.
            if (!TextUtils.isEmpty(message)) {
                Notification notification = NotificationUtils.createDoneTaskNotification(this, message);
                startForeground(NOTIFICATION_ID, notification);
            }
            if (intent.getBooleanExtra(EXTRA_REQ_AUDIO_FOCUS, false)) {
                // The sleeps and volume calls run off the main thread, so the service callbacks
                // are not blocked for the many seconds the fade and wait take.
                new Thread(() -> {
                    int current = 0;
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    // The music volume at start, put back at the end. With volume 10 and fade on,
                    // the loop sets 9 down to 0, one step per second, for about 10 seconds.
                    final int startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    fadeout.set(false);
                    Helper.runWithoutThrowException(() -> {
                        fadeout.set(Helper.isFadeOut(getApplicationContext()));
                    });
                    current = startVolume;
                    // Skipped when the start volume is 0; with the fade off the loop never runs
                    // and the volume is untouched until the stop key.
                    while (fadeout.get() && startVolume > 0 && current > 0) {
                        current--;
                        try {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);
                            // The pause follows every step, so the last step down to 0 is also
                            // followed by a one-second wait.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // stop music
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Helper.runWithoutThrowException(() -> {
                            long eventTime = SystemClock.uptimeMillis();
                            KeyEvent downEvent = new KeyEvent(eventTime, eventTime,
                                    KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP, 0);
                            audioManager.dispatchMediaKeyEvent(downEvent);
                        });
                    }
                    Helper.runWithoutThrowException(() -> {
                        // Requesting AUDIOFOCUS_GAIN asks other players that hold focus to give it
                        // up, which covers apps that ignore the stop key.
                        audioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    });
                    try {
                        // Gives players time to stop before the volume goes back up.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Sau đó khôi phục lại âm lượng nhạc ban đầu
                    if (startVolume != -1) {
                        Helper.runWithoutThrowException(() -> {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, startVolume, 0);
                        });
                    }

                    // Only an every-day run stops the service here; otherwise it stays up until a
                    // stop broadcast or some other stop ends it.
                    if (intent.getBooleanExtra(EXTRA_EVERY_DAYS, false)) {
                        stopSelf();
                    }
                }).start();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The three clean-up steps go to Helper.runWithoutThrowException together in this order:
        // foreground removal, then the receiver, then the audio focus.
        Runnable[] runnables = new Runnable[]{
                () -> {
                    stopForeground(true);
                },
                () -> unregisterReceiver(mDoneTaskReceiver),
                () -> ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(mFocusListener)
        };
        Helper.runWithoutThrowException(runnables);
        super.onDestroy();
    }

    private class DoneTaskReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // Any other action is ignored, and a null intent returns early above.
            if (ACTION_STOP_SERVICE.equals(intent.getAction())) {
                stopSelf();
            }
        }
    }
}

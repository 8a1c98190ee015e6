/*
 * Backs a quick settings tile that starts or cancels the sleep timer and shows whether it is
 * running. A tap reads SleepTimerService.isRunning(). When true it broadcasts the timer's stop.
 * Otherwise it ends any DoneTaskService and starts SleepTimerService with an end time a default
 * number of minutes ahead. The tile state comes from the same flag when listening starts, when the
 * tile is added, and when an ACTION_UPDATE_TILE broadcast arrives through a receiver registered on
 * the first bind and unregistered on destroy.
 */
package com.elberel.sleeptimer.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;
import android.widget.Toast;

import com.elberel.sleeptimer.R;
import com.elberel.sleeptimer.utils.AdsUtils;
import com.elberel.sleeptimer.utils.Helper;

import java.util.Calendar;

public class QuickSettingService extends TileService {
    public static final String ACTION_UPDATE_TILE = "com.elberel.action.UPDATE_TILE";
    private static final String TAG = QuickSettingService.class.getSimpleName();

    /**
     * Makes repeated binds register the receiver only once, and lets onDestroy unregister only
     * what was registered.
     */
    private boolean isRegistered = false;

    /**
     * Asks the system to put this tile into its listening state, so onStartListening can refresh
     * it from outside the tile.
     */
    public static void requestListeningState(Context context) {
        requestListeningState(context, new ComponentName(context, QuickSettingService.class));
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_UPDATE_TILE.equals(intent.getAction())) {
                Log.d(TAG, "onReceive: ACTION_UPDATE_TILE");
                updateTile();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        if (!isRegistered) {
            isRegistered = true;
            Runnable runnable = () -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(receiver, new IntentFilter(ACTION_UPDATE_TILE), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(receiver, new IntentFilter(ACTION_UPDATE_TILE));
                }
            };
            Helper.runWithoutThrowException(runnable);
        }
        requestListeningState(this);
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        Log.d(TAG, "onStartListening");
        updateTile();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        Log.d(TAG, "onStopListening");
    }

    @Override
    public void onClick() {
        super.onClick();
        Log.d(TAG, "onClick");
        // The static flag is true between the timer service's onCreate and onDestroy in this
        // process.
        if (SleepTimerService.isRunning()) {
            SleepTimerService.stopSleepService(this);
            Toast.makeText(this, R.string.quicksettings_cancel_timer, Toast.LENGTH_SHORT).show();
        } else {
            // The stored default is raised to at least 10 minutes: 5 becomes 10, while 30 stays
            // 30.
            int minutesDefault = Math.max(Helper.getMinutesDefault(this), 10);
            Calendar calendar = Calendar.getInstance();
            // Integer division drops seconds and milliseconds, so 22:13:45.500 becomes
            // 22:13:00.000; with a 30-minute default the end is 22:43:00.
            calendar.setTimeInMillis(calendar.getTimeInMillis() / 60_000 * 60_000);
            calendar.add(Calendar.MINUTE, minutesDefault);

            Intent intent = new Intent(this, SleepTimerService.class);
            intent.putExtra(SleepTimerService.CALENDAR_EXTRA, calendar);
            intent.putExtra(SleepTimerService.EXTRA_START_FROM_QS, true);

            // stop any current done service
            Intent intentStop = new Intent(DoneTaskService.ACTION_STOP_SERVICE);
            // Sent before the timer starts, so a done notice left from the last run is taken down
            // first.
            sendBroadcast(intentStop);

            startService(intent);
            // The every-day wording needs ads off, premium available and the every-day option on;
            // if any is false, the plain message shows the same minutes.
            if (!AdsUtils.isAdsEnabled() && Helper.isPremiumAvailable(this) && Helper.isEveryDays(this)) {
                Toast.makeText(this, getString(R.string.quicksettings_set_timer_everyday, minutesDefault), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.quicksettings_set_timer, minutesDefault), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        Log.d(TAG, "onTileAdded");
        updateTile();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        Log.d(TAG, "onTileRemoved");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    private void updateTile() {
        // getQsTile can be null when the tile is not bound or listening; nothing changes then.
        Tile tile = getQsTile();
        if (tile != null) {
            int prevState = tile.getState();
            // Only active and inactive are set here; the tile is never marked unavailable.
            int newState = SleepTimerService.isRunning() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE;
            Log.d(TAG, "updateTile from " + prevState + " to " + newState);
            tile.setState(newState);
            tile.updateTile();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (isRegistered) {
            isRegistered = false;
            Helper.runWithoutThrowException(() -> {
                unregisterReceiver(receiver);
            });
        }
        super.onDestroy();
    }
}

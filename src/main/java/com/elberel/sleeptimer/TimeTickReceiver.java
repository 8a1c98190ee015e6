/*
 * Shares one minute-tick broadcast registration among many listeners. register lazily creates the
 * single instance, registers it for ACTION_TIME_TICK on the application context the first time,
 * and adds the callback. unregister removes the callback and unregisters the receiver once the
 * list is empty. Callbacks are held through weak references, so callers must keep their own strong
 * reference for as long as they want ticks. Each tick is debounced on a Handler and then passed to
 * every live callback, and cleared references are pruned along the way.
 */
package com.elberel.sleeptimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.elberel.sleeptimer.utils.Helper;
import com.elberel.sleeptimer.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class TimeTickReceiver extends BroadcastReceiver {
    /**
     * Tracks the system registration, so the receiver is registered only when this is false and
     * unregistered only when it is true.
     */
    private boolean registered = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that first
     * calls getInstance.
     */
    private final Handler mHandler = new Handler();
    private static final long TIME_DELAY = 160;
    private static TimeTickReceiver mTimeTickReceiver;
    private List<WeakReference<Callback>> mCallbacks = new ArrayList<>();

    public interface Callback {
        void onTimeTickChange(Calendar calendar);
    }

    public static TimeTickReceiver getInstance() {
        if (mTimeTickReceiver == null) {
            mTimeTickReceiver = new TimeTickReceiver();
        }
        return mTimeTickReceiver;
    }

    public static void register(Context context, Callback callback) {
        TimeTickReceiver timeTickReceiver = getInstance();
        if (!timeTickReceiver.registered) {
            timeTickReceiver.registered = true;
            context.getApplicationContext().registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
        timeTickReceiver.addCallback(callback);
    }

    public static void unregister(Context context, Callback callback) {
        TimeTickReceiver timeTickReceiver = getInstance();
        Helper.runWithoutThrowException(new Runnable[]{
                () -> timeTickReceiver.removeCallback(callback),
                () -> {
                    // Runs after the removal in the same batch, so removing the last callback
                    // leads straight to unregistering.
                    if (timeTickReceiver.registered && timeTickReceiver.mCallbacks.isEmpty()) {
                        timeTickReceiver.registered = false;
                        context.getApplicationContext().unregisterReceiver(timeTickReceiver);
                    }
                }
        });
    }

    /**
     * Prunes cleared references while it scans. A callback already present, compared by identity,
     * is not added again, so each listener is notified at most once per tick.
     */
    private void addCallback(Callback callback) {
        Iterator<WeakReference<Callback>> iterator = mCallbacks.iterator();
        while (iterator.hasNext()) {
            WeakReference<Callback> callbackWeakReference = iterator.next();
            if (callbackWeakReference == null || callbackWeakReference.get() == null) {
                iterator.remove();
                continue;
            }

            if (callbackWeakReference.get() == callback) {
                Logger.log("already contain callback");
                return;
            }
        }

        mCallbacks.add(new WeakReference<>(callback));
    }

    /**
     * Stops at the first identity match. Cleared references before the match are pruned, and those
     * after it stay.
     */
    private void removeCallback(Callback callback) {
        Iterator<WeakReference<Callback>> iterator = mCallbacks.iterator();
        while (iterator.hasNext()) {
            WeakReference<Callback> callbackWeakReference = iterator.next();
            if (callbackWeakReference == null || callbackWeakReference.get() == null) {
                iterator.remove();
                continue;
            }

            if (callbackWeakReference.get() == callback) {
                iterator.remove();
                break;
            }
        }
    }

    private Runnable mNotifyAll = () -> {
        Logger.log(TimeTickReceiver.this, "notifyAll()");
        // One Calendar is taken before the loop, so every callback sees the same time.
        Calendar calendar = Calendar.getInstance();
        Iterator<WeakReference<Callback>> iterator = mCallbacks.iterator();
        while (iterator.hasNext()) {
            WeakReference<Callback> callbackWeakReference = iterator.next();
            if (callbackWeakReference == null || callbackWeakReference.get() == null) {
                iterator.remove();
                continue;
            }

            callbackWeakReference.get().onTimeTickChange(calendar);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
           // Removing any pending run before posting collapses ticks less than 160 ms apart into
           // one notification, sent 160 ms after the last tick.
           mHandler.removeCallbacks(mNotifyAll);
           mHandler.postDelayed(mNotifyAll, TIME_DELAY);
        }
    }
}

/*
 * Debug logging helpers that write to Logcat under one shared tag, optionally prefixed with the
 * caller's simple class name. They can also print the current call site's stack trace without
 * throwing.
 */
package com.elberel.sleeptimer.utils;

import android.util.Log;

public class Logger {
    public static final String TAG = "SleepTimerLog";

    public static void printErrorStacktrace(String s) {
        new Throwable(s).printStackTrace();
    }

    public static void log(String s) {
        Log.d(Logger.TAG, s);
    }

    public static void log(Object obj, String s) {
        if (obj == null) {
            log(s);
        } else {
            Log.d(Logger.TAG, obj.getClass().getSimpleName() + " " + s);
        }
    }
}

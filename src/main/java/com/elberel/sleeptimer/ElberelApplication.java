/*
 * Keeps the Application in a static field for code with no Context at hand, and starts ad setup
 * once per process. app() returns null until onCreate has run.
 */
package com.elberel.sleeptimer;

import android.app.Application;
import android.content.Context;

import com.elberel.sleeptimer.utils.AdsUtils;
import com.elberel.sleeptimer.utils.Helper;

public class ElberelApplication extends Application {
    public static Context mApp;
    @Override
    public void onCreate() {
        super.onCreate();
        mApp = this;
        Helper.runWithoutThrowException(() -> AdsUtils.getInstance(this).initAds());
    }

    public static Context app() {
        return mApp;
    }
}

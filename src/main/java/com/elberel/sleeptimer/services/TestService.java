package com.elberel.sleeptimer.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service started by MainActivity instead of the timer while its test flag is on.
 */
public class TestService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

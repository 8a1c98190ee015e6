package com.elberel.sleeptimer;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver holding the force-lock policy (res/xml/device_admin.xml), so the timer can
 * lock the screen when it ends.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}

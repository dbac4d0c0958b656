/*
 * Eagerly created singleton that reads ANDROID_ID on every call through PuseApp.sContext, which
 * PuseApp.onCreate must already have set.
 */
package com.cx.comm.utils;

import android.provider.Settings;

import com.cx.puse.PuseApp;

public class DeviceInfo {
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(PuseApp.sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

/*
 * Application entry point: it stores itself in sContext for static helpers, boots the plugin
 * engine and starts loading splash ad data. launchPlugin lets any code open a plugin through the
 * ad screen.
 */
package com.cx.puse;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cx.ad.PluginHZAdActivity;
import com.cx.ad.SplashAdManager;
import com.cx.zylib.client.core.PluginCore;

public class PuseApp extends Application {
    public static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, since DeviceInfo and PuseManager reach the context through
        // this field.
        sContext = this;
        PluginCore.get().startup(this);
        SplashAdManager.getInstance().preloadSplashData();
    }

    /**
     * Opens pkg through the splash ad screen; a live screen gets the intent in onNewIntent.
     */
    public static void launchPlugin(String pkg, int type, boolean isSuccess, Bundle extras) {
        Intent intent = new Intent(sContext, PluginHZAdActivity.class);
        // Needed because the intent is started from the application context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("pkg", pkg);
        intent.putExtra("type", type);
        intent.putExtra("isSuccess", isSuccess);
        sContext.startActivity(intent);
    }
}

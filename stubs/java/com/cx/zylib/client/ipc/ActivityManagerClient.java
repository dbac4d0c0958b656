/*
 * Stand-in for the plugin engine's activity manager: starts a plugin's intent in a new task
 * through the engine's context.
 */
package com.cx.zylib.client.ipc;

import android.content.Intent;

import com.cx.zylib.client.core.PluginCore;

public class ActivityManagerClient {
    private static final ActivityManagerClient INSTANCE = new ActivityManagerClient();

    public static ActivityManagerClient get() {
        return INSTANCE;
    }

    public void startActivity(Intent intent, int userId) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PluginCore.get().getContext().startActivity(intent);
    }
}

/*
 * Answers whether an ad's plugin is installed, downloading, installing or absent. It asks the
 * plugin engine first, then an in-memory map that the download and install services write. Only
 * the transient states 1 and 3 are stored, and since the map lives in this process alone, a
 * restart forgets them.
 */
package com.cx.comm.provider;

import android.content.Context;

import com.cx.zylib.client.core.PluginCore;
import com.cx.zylib.helper.proto.AppSetting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Install state of the plugins that ads offer for download.
 */
public class PluginStateProvider {
    public static final int STATE_INSTALLED = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_NONE = 2;
    public static final int STATE_INSTALLING = 3;

    /**
     * ConcurrentHashMap throws on a null pkg, in both get and put.
     */
    private static final Map<String, Integer> states = new ConcurrentHashMap<>();

    /**
     * 0 when the engine has pkg at version or newer; else the recorded state, 2 when none is.
     */
    public static int getInstallState(Context context, String pkg, int version) {
        AppSetting setting = PluginCore.get().getAppSetting(pkg);
        // Engine version 3 asked for 2 gives 0; asked for 4, it falls through to the map.
        if (setting != null && setting.versionCode >= version) {
            return STATE_INSTALLED;
        }
        Integer state = states.get(pkg);
        return state == null ? STATE_NONE : state;
    }

    /**
     * Records the state of pkg; 0 and 2 clear it, the engine answers for those.
     */
    public static void setInstallState(String pkg, int state) {
        if (state == STATE_DOWNLOADING || state == STATE_INSTALLING) {
            states.put(pkg, state);
        } else {
            states.remove(pkg);
        }
    }
}

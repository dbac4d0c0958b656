/*
 * Reports one event per call as a POST to ApiUrls.STAT_URL carrying pkg, version, channel, type
 * and the device's ANDROID_ID; nothing is retried or returned.
 */
package com.cx.comm.utils.stat;

import com.cx.comm.utils.ApiUrls;
import com.cx.comm.utils.DeviceInfo;
import com.cx.comm.utils.RequestHelper;

import java.util.HashMap;

public class StatReporter {

    public static void reportEvent(String pkg, String version, int type) {
        reportAdEvent(pkg, version, null, type);
    }

    public static void reportAdEvent(String pkg, String version, String channel, int type) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pkg", pkg);
        params.put("version", version);
        // reportEvent passes null here, which is sent as an empty channel.
        params.put("channel", channel);
        params.put("type", String.valueOf(type));
        params.put("device_id", DeviceInfo.getInstance().getDeviceId());
        RequestHelper.post(ApiUrls.STAT_URL, params, null);
    }
}

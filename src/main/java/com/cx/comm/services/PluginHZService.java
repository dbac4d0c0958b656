/*
 * Handles one install request per start. It rebuilds the download path from the intent's pkg and
 * version. If an APK is there, it installs it through PluginCore while marking the package
 * installing; if not, it marks the package downloading. Every request ends with stopSelf(startId).
 */
package com.cx.comm.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cx.comm.download.DownloadBean;
import com.cx.comm.provider.PluginStateProvider;
import com.cx.comm.utils.CommonUtils;
import com.cx.zylib.client.core.PluginCore;
import com.cx.zylib.helper.utils.LogHelper;

import java.io.File;

/**
 * Installs a downloaded plugin APK into the engine, or records that its download runs.
 */
public class PluginHZService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requests without a pkg do nothing but stop.
        if (intent != null && intent.getStringExtra("pkg") != null) {
            String pkg = intent.getStringExtra("pkg");
            int version = intent.getIntExtra("version", 0);
            DownloadBean bean = new DownloadBean();
            bean.setKey(pkg);
            bean.setVersion(String.valueOf(version));
            bean.setPostfix(".apk");
            // Matches the name PluginHZAdService writes only when that download used postfix .apk,
            // e.g. com.cx.game_2.apk.
            File apk = new File(CommonUtils.getDownloadFilePath(CommonUtils.getDownloadDir(this).getPath(), bean));
            if (apk.exists()) {
                PluginStateProvider.setInstallState(pkg, PluginStateProvider.STATE_INSTALLING);
                boolean installed = PluginCore.get().installPackage(apk.getPath());
                LogHelper.info("PluginHZService", "install " + pkg + " -> " + installed);
                // Success clears the entry so the engine answers 0; a failed install also clears
                // it, which leaves state 2.
                PluginStateProvider.setInstallState(pkg, installed
                        ? PluginStateProvider.STATE_INSTALLED : PluginStateProvider.STATE_NONE);
            } else {
                PluginStateProvider.setInstallState(pkg, PluginStateProvider.STATE_DOWNLOADING);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

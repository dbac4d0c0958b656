/*
 * Runs one download per start request. It reads a DownloadBean from the intent and fetches its URL
 * to a file on a worker thread. Then, on the main looper, it either starts PluginHZService with
 * the bean's key, version and org to install the file, or clears the plugin's recorded state.
 * stopSelf(startId) stops the service only when no newer start request has arrived.
 */
package com.cx.comm.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.cx.comm.download.DownloadBean;
import com.cx.comm.provider.PluginStateProvider;
import com.cx.comm.utils.CommonUtils;
import com.cx.zylib.helper.utils.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK of an ad's plugin, then hands it to PluginHZService for install.
 */
public class PluginHZAdService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A missing intent or bean ends this request at once, with nothing recorded.
        final DownloadBean bean = intent == null ? null : (DownloadBean) intent.getSerializableExtra("downloadBean");
        if (bean == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // PluginHZService rebuilds this path with postfix .apk, so only a bean with postfix .apk
        // leaves the file where the install step looks, e.g. com.cx.game_2.apk.
        final File file = new File(CommonUtils.getDownloadFilePath(CommonUtils.getDownloadDir(this).getPath(), bean));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A file already at the target counts as downloaded and skips the network;
                // download only puts a fully written file there.
                final boolean ok = file.exists() || download(bean.getUrl(), file);
                // The result goes back to the main looper, so startService, the state change and
                // stopSelf run on the main thread like onStartCommand.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            Intent install = new Intent(PluginHZAdService.this, PluginHZService.class);
                            install.putExtra("pkg", bean.getKey());
                            install.putExtra("version", Integer.parseInt(bean.getVersion()));
                            install.putExtra("channel", bean.getOrg());
                            startService(install);
                        } else {
                            // STATE_NONE removes the recorded state, so getInstallState falls back
                            // to the engine's answer.
                            PluginStateProvider.setInstallState(bean.getKey(), PluginStateProvider.STATE_NONE);
                        }
                        stopSelf(startId);
                    }
                });
            }
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * Writes to a temporary file first, so a failed download leaves nothing at the target.
     */
    private static boolean download(String url, File target) {
        File tmp = new File(target.getPath() + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            // Any status but 200 returns false before a temporary file is made.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
            // The rename publishes the file only once it is fully written; if the rename fails,
            // false comes back.
            return tmp.renameTo(target);
        } catch (Exception e) {
            LogHelper.error("PluginHZAdService", "download " + url + " failed: " + e);
            return false;
        } finally {
            // Runs on every path: after a successful rename tmp no longer exists, otherwise this
            // removes the partial copy.
            tmp.delete();
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Shared helpers: an empty-string check, int storage in the private preferences file plugin_ad,
 * the download directory and file naming used by both plugin services, and the active network's
 * state and type.
 */
package com.cx.comm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cx.comm.download.DownloadBean;

import java.io.File;

public class CommonUtils {
    private static final String PREFS = "plugin_ad";

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static void putInt(Context context, String key, int value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static File getDownloadDir(Context context) {
        File dir = new File(context.getFilesDir(), "download");
        // The result of mkdirs is not checked; the File is returned whether the directory was made
        // now or already existed.
        dir.mkdirs();
        return dir;
    }

    /**
     * One file per key and version, e.g. dir/com.a.b_3.apk.
     */
    public static String getDownloadFilePath(String dirPath, DownloadBean bean) {
        // Plain concatenation with no dot added before the postfix, so the postfix must carry its
        // own; a null field appears as the text null in the name.
        return dirPath + File.separator + bean.getKey() + "_" + bean.getVersion() + bean.getPostfix();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A known network that is not connected, such as one still connecting, counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    /**
     * ConnectivityManager's type of the active network, -1 without one.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info == null ? -1 : info.getType();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}

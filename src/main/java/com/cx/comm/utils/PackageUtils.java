/*
 * Reads facts about the host app through PackageManager: manifest meta-data strings, its package
 * name, its versionCode and the device's installed packages.
 */
package com.cx.comm.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PackageUtils {

    public static String getGroupCode(Context context) {
        return getMetaData(context, "GROUP_CODE");
    }

    /**
     * A string value from the application's manifest meta-data, or null.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data block gives null; Bundle.getString also gives null when the key
            // holds a non-string value, such as a number.
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getOwnPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppPackage(Context context) {
        return context.getPackageName();
    }

    public static List<PackageInfo> getInstalledPackages(Context context) {
        // Flags 0 asks for basic PackageInfo only, without activities or meta-data.
        return context.getPackageManager().getInstalledPackages(0);
    }

    public static int getAppVersion(Context context) {
        try {
            // versionCode of the running app; 0 if the lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}

/*
 * Stand-in for the plugin-virtualisation engine: it keeps the plugins installed from APK files
 * and answers for them, but runs nothing in a virtual environment.
 */
package com.cx.zylib.client.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cx.zylib.helper.proto.AppSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginCore {
    private static final PluginCore INSTANCE = new PluginCore();

    private Context context;
    private final Map<String, PackageInfo> packages = new ConcurrentHashMap<>();
    private final Map<String, AppSetting> settings = new ConcurrentHashMap<>();

    public static PluginCore get() {
        return INSTANCE;
    }

    public void startup(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /**
     * The host's process is never the engine's server process here.
     */
    public boolean isServerProcess() {
        return false;
    }

    /**
     * Reads the APK's package, version, activities, label and icon; false when it is no APK.
     */
    public boolean installPackage(String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (info == null || info.applicationInfo == null) return false;
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        AppSetting setting = new AppSetting();
        setting.packageName = info.packageName;
        setting.versionCode = info.versionCode;
        setting.appName = String.valueOf(info.applicationInfo.loadLabel(pm));
        setting.icon = info.applicationInfo.loadIcon(pm);
        packages.put(info.packageName, info);
        settings.put(info.packageName, setting);
        return true;
    }

    public List<String> getInstalledPackages() {
        return new ArrayList<>(packages.keySet());
    }

    public AppSetting getAppSetting(String pkg) {
        return pkg == null ? null : settings.get(pkg);
    }

    /**
     * Starts the plugin's first activity, which is its launcher activity in the APKs it is given.
     */
    public Intent getLaunchIntent(String pkg, int userId) {
        PackageInfo info = pkg == null ? null : packages.get(pkg);
        if (info == null || info.activities == null || info.activities.length == 0) return null;
        ActivityInfo activity = info.activities[0];
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(pkg, activity.name);
        return intent;
    }

    /**
     * Nothing to prepare: the stand-in loads no plugin code.
     */
    public void preparePackage(String pkg) {
    }

    /**
     * Nothing to optimise: the stand-in loads no plugin code.
     */
    public void preOpt(String pkg) {
    }
}

/*
 * Orders the engine's installed plugins by most recent start, using a static list that
 * onAppStarted updates; both methods hold the same class lock.
 */
package com.cx.puse;

import com.cx.comm.utils.PackageUtils;
import com.cx.zylib.client.core.PluginCore;

import java.util.ArrayList;
import java.util.List;

public class PuseManager {
    /**
     * Packages in the order they were last started, most recent first.
     */
    private static final List<String> startOrder = new ArrayList<>();

    /**
     * The engine's installed plugins, the most recently started first.
     */
    public static synchronized List<AppModel> getAppModels() {
        List<String> pkgs = new ArrayList<>();
        List<String> installed = PluginCore.get().getInstalledPackages();
        for (String pkg : startOrder) {
            // Recently started packages that are no longer installed are skipped here but stay in
            // startOrder.
            if (installed.contains(pkg)) pkgs.add(pkg);
        }
        for (String pkg : installed) {
            // Never-started plugins follow in the engine's order, e.g. startOrder [b, x] with
            // installed [a, b, c] gives b, a, c.
            if (!pkgs.contains(pkg)) pkgs.add(pkg);
        }
        List<AppModel> models = new ArrayList<>();
        for (String pkg : pkgs) {
            models.add(new AppModel(pkg));
        }
        return models;
    }

    public static synchronized void onAppStarted(String pkg) {
        startOrder.remove(pkg);
        startOrder.add(0, pkg);
    }

    public static String getCoopChannel() {
        return PackageUtils.getMetaData(PuseApp.sContext, "IBIMUYUCHANNEL");
    }
}

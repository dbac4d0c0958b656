package com.cx.puse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cx.TestHost;
import com.cx.ad.PluginHZAdActivity;
import com.cx.ad.SplashAdManager;
import com.cx.zylib.R;
import com.cx.zylib.client.core.PluginCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the host's part around the module. Robolectric creates PuseApp from the manifest,
 * which loads the ad list from the ad server; this installs the plugin APK named by plugin.apk
 * into the engine, opens it through the splash screen and prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        String apk = System.getProperty("plugin.apk", "stubs/server/demo.apk");
        if (!PluginCore.get().installPackage(apk)) throw new IllegalStateException("not an APK: " + apk);
        String pkg = PluginCore.get().getInstalledPackages().get(0);
        TestHost.waitFor(() -> !SplashAdManager.getInstance().getAdModels().isEmpty(), 3000);
        System.out.println("ads loaded: " + SplashAdManager.getInstance().getAdModels().size());

        ActivityController<PluginHZAdActivity> screen = TestHost.launch(pkg, 0, true);
        TestHost.waitFor(() -> false, 1500);
        System.out.println("ad screen title: " + ((TextView) screen.get().findViewById(R.id.tv_ad_title)).getText());
        boolean adShown = screen.get().findViewById(R.id.rl_ad_dynamic).getVisibility() == View.VISIBLE;
        System.out.println("visible layout: " + (adShown ? "rl_ad_dynamic (the ad)" : "rl_def_ad (default)"));

        Intent[] plugin = new Intent[1];
        TestHost.waitFor(() -> (plugin[0] = TestHost.started(pkg)) != null, 6000);
        System.out.println("plugin started with: " + plugin[0] + " extras " + (plugin[0] == null ? null : plugin[0].getExtras()));
        Intent close = TestHost.started("com.cx.zylib");
        if (close != null) screen.newIntent(close);
        screen.destroy();
        TestHost.waitFor(() -> false, 500);
    }
}

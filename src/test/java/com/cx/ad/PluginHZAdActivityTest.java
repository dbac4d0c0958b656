/*
 * Robolectric tests of the splash ad screen and the download and install path, run against
 * TestHost's local server. Each test starts with ApiUrls pointed at that server and its logs
 * cleared. The demo plugin is installed from stubs/server/demo.apk, the ad list is empty and Wi-Fi
 * is connected. Tests open the screen through launch and let real and looper time pass with
 * waitFor. They then check views, toasts, started intents and services, stat events by type and
 * plugin install states.
 */
package com.cx.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.cx.TestHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cx.comm.download.DownloadBean;
import com.cx.comm.provider.PluginStateProvider;
import com.cx.comm.services.PluginHZAdService;
import com.cx.comm.services.PluginHZService;
import com.cx.comm.utils.CommonUtils;
import com.cx.puse.PuseApp;
import com.cx.puse.PuseManager;
import com.cx.zylib.R;
import com.cx.zylib.client.core.PluginCore;
import com.main.ads.ad.SplashAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginHZAdActivityTest {
    private static final String DEMO = "com.cx.demo";
    private final Application app = RuntimeEnvironment.getApplication();
    private String host;

    @Before
    public void setUp() throws Exception {
        host = start();
        PluginCore.get().installPackage("stubs/server/demo.apk");
        ads();
        network(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * A negative type removes the active network; any other value sets a connected network of that
     * ConnectivityManager type.
     */
    private void network(int type) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Builds an image ad: with no adType key it parses as 0, and it has version 2, channel 1001,
     * and image and download URLs on the local server.
     */
    private String imageAd(String pkg, int index, String image) {
        return "{\"pkg\":\"" + pkg + "\",\"name\":\"游戏插件\",\"version\":2,\"channel\":\"1001\",\"index\":" + index
                + ",\"imageUrl\":\"" + host + image + "\",\"downloadUrl\":\"" + host + "/game.apk\"}";
    }

    private static boolean shown(ActivityController<PluginHZAdActivity> screen, int id) {
        return screen.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Drains every service start recorded so far, so each call sees only newer ones.
     */
    private List<Intent> startedServices() {
        List<Intent> all = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) all.add(i);
        return all;
    }

    @Test
    public void opensPluginAfterSplash() throws Exception {
        ActivityController<PluginHZAdActivity> screen = launch(DEMO, 0, true);
        long asked = System.currentTimeMillis();
        assertEquals("演示插件", ((TextView) screen.get().findViewById(R.id.tv_ad_title)).getText().toString());
        assertTrue(shown(screen, R.id.rl_def_ad));
        Intent[] plugin = new Intent[1];
        assertTrue(waitFor(() -> (plugin[0] = started(DEMO)) != null, 6000));
        // The plugin may only start after roughly 2.9 s of real time from launch, while waitFor
        // allows up to 6 s.
        assertTrue(System.currentTimeMillis() - asked >= 2900);
        assertEquals(".MainActivity", plugin[0].getComponent().getShortClassName());
        assertTrue(plugin[0].getBooleanExtra("plugin_main", false) && plugin[0].getBooleanExtra("first_start", false));
        // The start moved the demo to the front of PuseManager's order.
        assertEquals(DEMO, PuseManager.getAppModels().get(0).pkg);
        assertTrue(waitFor(() -> hasStat(DEMO, 4), 3000));
        // Delivering the next ad-screen intent must leave the screen finishing.
        screen.newIntent(started("com.cx.zylib"));
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }

    @Test
    public void missingOrUnknownPluginAndFailedLaunchClose() {
        // A null package and one the engine lacks both close the screen with the same failure
        // toast.
        for (String pkg : new String[]{null, "com.cx.none"}) {
            ActivityController<PluginHZAdActivity> screen = launch(pkg, 0, true);
            assertTrue(screen.get().isFinishing());
            assertEquals("应用打开失败", ShadowToast.getTextOfLatestToast());
            screen.destroy();
        }
        // isSuccess false closes the screen too.
        ActivityController<PluginHZAdActivity> screen = launch(DEMO, 0, false);
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }

    @Test
    public void backPressCancelsStartAndQueuedPluginFollows() throws Exception {
        ActivityController<PluginHZAdActivity> screen = launch(DEMO, 0, true);
        // Lets 300 ms pass so the screen is mid-splash before the second launch.
        waitFor(() -> false, 300);
        PuseApp.launchPlugin("com.cx.next", 0, true, null);
        // The second launch reaches the live screen through onNewIntent.
        screen.newIntent(started("com.cx.zylib"));
        screen.get().onBackPressed();
        // After back, the demo must stay unstarted well past the point where it would have opened.
        assertFalse(waitFor(() -> started(DEMO) != null, 3500));
        screen.destroy();
        // Once the screen is gone, a new ad-screen intent for the queued package has been started.
        Intent next = started("com.cx.zylib");
        assertEquals("com.cx.next", next.getStringExtra("pkg"));
        assertTrue(next.getBooleanExtra("isSuccess", false));
        Robolectric.buildActivity(PluginHZAdActivity.class, next).setup().destroy();
    }

    @Test
    public void imageAdIsShown() throws Exception {
        // Once the image loads, the dynamic ad view replaces the default one, and the ad's package
        // gets stat type 6.
        ads(imageAd("com.ad.one", 1, "/ad.png"));
        ActivityController<PluginHZAdActivity> screen = launch(DEMO, 1, true);
        assertTrue(waitFor(() -> shown(screen, R.id.rl_ad_dynamic), 3000));
        assertFalse(shown(screen, R.id.rl_def_ad));
        assertTrue(waitFor(() -> hasStat("com.ad.one", 6), 3000));
        screen.destroy();
    }

    @Test
    public void rotationSkipsInstalledAndWraps() throws Exception {
        // Three ads with indexes 1, 2 and 3, the middle one being the installed demo. Successive
        // launches store adIndex 1, then 3 (2 is skipped as installed), then 1 again after
        // wrapping past the last.
        ads(imageAd("com.ad.a", 1, "/none.png"), imageAd(DEMO, 2, "/ad.png"), imageAd("com.ad.b", 3, "/none.png"));
        int[] expected = {1, 3, 1};
        for (int index : expected) {
            ActivityController<PluginHZAdActivity> screen = launch(DEMO, 1, true);
            assertEquals(index, CommonUtils.getInt(app, "adIndex", 0));
            waitFor(() -> false, 300);
            // /none.png answers 404, so the default ad stays visible.
            assertTrue(shown(screen, R.id.rl_def_ad));
            screen.destroy();
        }
    }

    @Test
    public void tapOnImageAdDownloadsAndInstalls() throws Exception {
        ads(imageAd("com.cx.game", 1, "/ad.png"));
        ActivityController<PluginHZAdActivity> screen = launch(DEMO, 1, true);
        assertTrue(waitFor(() -> shown(screen, R.id.rl_ad_dynamic), 3000));
        screen.get().findViewById(R.id.rl_ad_dynamic).performClick();
        // The toast uses a custom view, so its text is read from toast_text; it contains the ad's
        // name field.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals("开始下载游戏插件", toast.getText().toString());
        assertTrue(waitFor(() -> hasStat("com.cx.game", 7), 3000));
        List<Intent> services = startedServices();
        // The tap started PluginHZAdService for the download and PluginHZService to record it.
        assertEquals(2, services.size());
        // Runs the two in reverse start order; PluginHZService finds no APK yet and records state
        // 1, downloading.
        for (int i = services.size() - 1; i >= 0; i--) {
            Intent service = services.get(i);
            if (service.getComponent().getClassName().equals(PluginHZService.class.getName())) {
                Robolectric.buildService(PluginHZService.class, service).create().startCommand(0, 1);
                assertEquals(1, PluginStateProvider.getInstallState(app, "com.cx.game", 2));
            } else {
                Robolectric.buildService(PluginHZAdService.class, service).create().startCommand(0, 1);
            }
        }
        List<Intent> install = new ArrayList<>();
        // Waits for the install request that the finished download starts from the main looper;
        // addAll is true once any service has arrived.
        assertTrue(waitFor(() -> install.addAll(startedServices()), 5000));
        Robolectric.buildService(PluginHZService.class, install.get(0)).create().startCommand(0, 2);
        // The install cleared the recorded state, and with version 2 in the engine,
        // getInstallState answers 0.
        assertEquals(0, PluginStateProvider.getInstallState(app, "com.cx.game", 2));
        assertEquals("游戏插件", PluginCore.get().getAppSetting("com.cx.game").appName);
        screen.destroy();
    }

    @Test
    public void failedDownloadLeavesNoFileAndNoInstall() throws Exception {
        DownloadBean bean = new DownloadBean();
        // /none.apk answers 404, so download returns false before any file is made.
        bean.setUrl(host + "/none.apk");
        bean.setKey("com.ad.none");
        bean.setVersion("1");
        bean.setPostfix(".apk");
        Intent intent = new Intent(app, PluginHZAdService.class).putExtra("downloadBean", bean);
        PluginHZAdService service = Robolectric.buildService(PluginHZAdService.class, intent).create().startCommand(0, 1).get();
        // The service stops itself from the main looper after the failed download.
        assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000));
        assertFalse(new File(CommonUtils.getDownloadFilePath(CommonUtils.getDownloadDir(app).getPath(), bean)).exists());
        // No PluginHZService install request follows a failure.
        assertTrue(startedServices().isEmpty());
    }

    @Test
    public void offWifiAsksFirstAndNoNetworkLetsTapAgain() throws Exception {
        ads(imageAd("com.ad.dl", 1, "/ad.png"));
        ActivityController<PluginHZAdActivity> screen = launch(DEMO, 1, true);
        View ad = screen.get().findViewById(R.id.rl_ad_dynamic);
        assertTrue(waitFor(() -> ad.getVisibility() == View.VISIBLE, 3000));
        network(-1);
        ad.performClick();
        assertEquals(app.getString(R.string.plugin_download_no_network), ShadowToast.getTextOfLatestToast());
        // On mobile data each tap asks first: the negative button closes the dialog and starts
        // nothing, while the positive one starts the download services.
        network(ConnectivityManager.TYPE_MOBILE);
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            ad.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(button).performClick();
            // A zero timeout just runs queued looper tasks, so the dismissal and any service start
            // take effect.
            waitFor(() -> false, 0);
            assertFalse(dialog.isShowing());
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, !startedServices().isEmpty());
        }
        screen.destroy();
    }

    @Test
    public void splashSdkAdTapDefersStartToResume() throws Exception {
        // adType 1 makes this a splash SDK ad, shown as a SplashAdView inside fl_img_src.
        ads("{\"pkg\":\"com.ad.sdk\",\"adType\":1,\"index\":1,\"channel\":\"1001\",\"zkAppId\":\"a\",\"zkAdId\":\"b\"}");
        ActivityController<PluginHZAdActivity> screen = launch(DEMO, 0, true);
        FrameLayout frame = screen.get().findViewById(R.id.fl_img_src);
        assertTrue(waitFor(() -> frame.getChildAt(0) instanceof SplashAdView, 3000));
        assertTrue(shown(screen, R.id.rl_ad_dynamic));
        frame.getChildAt(0).performClick();
        // The show and tap stats, types 6 and 7, are reported under com.cx.zylib, not under
        // com.ad.sdk.
        assertTrue(waitFor(() -> hasStat("com.cx.zylib", 6) && hasStat("com.cx.zylib", 7), 3000));
        // While the screen stays resumed after the tap, the plugin does not start.
        assertFalse(waitFor(() -> started(DEMO) != null, 3500));
        // A pause and resume restores the default ad and lets the plugin start.
        screen.pause().resume();
        assertTrue(shown(screen, R.id.rl_def_ad));
        assertTrue(waitFor(() -> started(DEMO) != null, 5000));
        screen.newIntent(started("com.cx.zylib"));
        screen.destroy();
    }
}

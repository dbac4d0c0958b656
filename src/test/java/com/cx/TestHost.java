/*
 * Shared test fixture. start brings up one local HTTP server per JVM on a free port and points
 * ApiUrls at it. The server answers /stat with {}, /ad/splash with splashAnswer, and other paths
 * with files under stubs/server, or 404 if none exists. Every request is logged so hasStat can
 * match whole fields. started pulls activity intents in start order, and waitFor advances the main
 * looper by the real time passing while background threads work.
 */
package com.cx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cx.ad.PluginHZAdActivity;
import com.cx.ad.SplashAdManager;
import com.cx.puse.PuseApp;

import com.cx.comm.utils.ApiUrls;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The tests' ad server (splash answer set by the test, stat events recorded, files of
 * stubs/server served) and a wait that lets real and looper time pass together.
 */
public class TestHost {
    /**
     * Copy-on-write because the server thread appends while the test thread reads.
     */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final List<Intent> seen = new ArrayList<>();
    /**
     * Volatile because the server's handler thread reads what the test thread sets.
     */
    public static volatile String splashAnswer = "";
    private static HttpServer server;

    public static String start() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; the server is made once and reused by later
            // start calls.
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                // The whole body is URL-decoded so logged params read as plain text, e.g.
                // pkg=com.cx.demo.
                String body = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8), StandardCharsets.UTF_8);
                byte[] data;
                Path file = Path.of("stubs/server", path);
                // The trailing & closes the last field too: a stat of type 4 logs ...type=4& so
                // hasStat finds it, while a logged type=40& does not match type 4.
                requests.add(path + " " + body + "&");
                if (path.equals("/stat")) {
                    data = "{}".getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/ad/splash")) {
                    data = splashAnswer.getBytes(StandardCharsets.UTF_8);
                } else if (Files.isRegularFile(file)) {
                    data = Files.readAllBytes(file);
                } else {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                ex.sendResponseHeaders(200, data.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
            });
            server.start();
        }
        // The derived URLs are rebuilt as well, since ApiUrls joined them to HOST once at load.
        ApiUrls.HOST = "http://localhost:" + server.getAddress().getPort();
        ApiUrls.SPLASH_AD_URL = ApiUrls.HOST + "/ad/splash";
        ApiUrls.STAT_URL = ApiUrls.HOST + "/stat";
        // Clearing on each start keeps one test's requests and intents out of the next.
        requests.clear();
        seen.clear();
        return ApiUrls.HOST;
    }

    /**
     * True when a stat event of this type for pkg arrived.
     */
    public static boolean hasStat(String pkg, int type) {
        // Both fields are matched with their closing &, so pkg com.cx.demo does not match a logged
        // com.cx.demo2.
        return requests.stream().anyMatch(r -> r.startsWith("/stat ") && r.contains("pkg=" + pkg + "&")
                && r.contains("type=" + type + "&"));
    }

    /**
     * Replaces the ad list as an accepted server answer would.
     */
    public static void ads(String... json) {
        // With no arguments the list is empty; each argument must be one complete JSON object.
        SplashAdManager.getInstance().onResult("{\"success\":true,\"err_code\":0,\"list\":["
                + String.join(",", json) + "]}");
    }

    /**
     * Opens pkg through the ad screen as the host does and creates the screen.
     */
    public static ActivityController<PluginHZAdActivity> launch(String pkg, int type, boolean isSuccess) {
        PuseApp.launchPlugin(pkg, type, isSuccess, null);
        // The ad screen's intent is the one started under package com.cx.zylib; setup runs the
        // screen through create, start and resume.
        return Robolectric.buildActivity(PluginHZAdActivity.class, started("com.cx.zylib")).setup();
    }

    /**
     * Takes the first activity started in package pkg that no call took yet; null when none.
     */
    public static Intent started(String pkg) {
        List<Intent> recent = new ArrayList<>();
        // getNextStartedActivity hands back the latest intent first, so adding each at index 0
        // restores start order.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            recent.add(0, i);
        }
        seen.addAll(recent);
        for (Intent i : seen) {
            if (pkg.equals(i.getComponent().getPackageName())) {
                seen.remove(i);
                return i;
            }
        }
        return null;
    }

    /**
     * Runs the main looper while real time passes, until cond holds or timeoutMs is spent.
     */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // the looper's clock moves by the real time passed, as the code under test reads both
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // The condition is checked right after due tasks ran, then the thread sleeps 50 ms so
            // server and worker threads can progress.
            if (cond.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        // A final idle runs tasks already due, so a timeout of 0 just drains the looper once.
        shadowOf(Looper.getMainLooper()).idle();
        return cond.getAsBoolean();
    }
}

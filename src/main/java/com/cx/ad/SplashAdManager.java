/*
 * Process-wide singleton that holds the splash ad list fetched from the server and orders plugin
 * launches behind the splash screen. preloadSplashData posts a request whose onResult filters,
 * sorts and renumbers the ads from 1 to n, and PluginHZAdActivity reads them through getAdModels.
 * openAdPlugin records when the ad was shown and calls startPendingApp, which defers the start on
 * delayHandler until AD_SHOW_TIME has passed and skips it once markAdClosed has been called.
 * pendingPkgs queues the packages requested while ad screens run, and onAdDestroy drops the
 * finished one and launches the next.
 */
package com.cx.ad;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cx.ad.bean.SplashAdModel;
import com.cx.comm.utils.ApiUrls;
import com.cx.comm.utils.CommonUtils;
import com.cx.comm.utils.DeviceInfo;
import com.cx.comm.utils.PackageUtils;
import com.cx.comm.utils.RequestHelper;
import com.cx.comm.utils.stat.StatReporter;
import com.cx.puse.PuseApp;
import com.cx.puse.PuseManager;
import com.cx.zylib.client.core.PluginCore;
import com.cx.zylib.client.ipc.ActivityManagerClient;
import com.cx.zylib.helper.utils.PluginLog;
import com.cx.zylib.helper.proto.AppSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告管理类
 */
public class SplashAdManager implements RequestHelper.ResultCallback {
    /**
     * Minimum time in milliseconds between openAdPlugin and the actual app start.
     */
    private static final long AD_SHOW_TIME = 3000L;

    /**
     * Rebuilt in place by onResult; getAdModels hands out this same list, so callers copy it
     * before changing it.
     */
    private ArrayList<SplashAdModel> adModels = new ArrayList<SplashAdModel>();

    private SplashAdManager() {
    }

    private static class InstanceHolder {
        private static SplashAdManager INSTANCE = new SplashAdManager();
    }

    public static SplashAdManager getInstance() {
        PluginLog.info("test-lg", "PluginSplashAdManager getInstance --"
                + InstanceHolder.INSTANCE + "-isServerProcess-" + PluginCore.get().isServerProcess());
        return InstanceHolder.INSTANCE;
    }

    private AtomicBoolean adClosed = new AtomicBoolean(false);
    /**
     * Synchronized list; insertion order decides which package onAdDestroy launches next.
     */
    private List<String> pendingPkgs = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set by openAdPlugin; the start of the AD_SHOW_TIME window.
     */
    private long lastShowTime;

    private class StartRequest {
        Intent intent;
        String pkg;

        StartRequest(String pkg, Intent intent) {
            this.pkg = pkg;
            this.intent = intent;
        }
    }

    /**
     * versionCode of the last started plugin, reported with event 4.
     */
    public int version;

    /**
     * Returns true when the app was started, deferred, or skipped because the ad was closed; false
     * only when the package has no AppSetting or no launch intent can be found. Example:
     * openAdPlugin at t and this call at t+1000 sends a message delayed by 2000 ms; handleMessage
     * then calls this again with elapsed at least 3000 and starts the app, ignoring the result.
     */
    private boolean startPendingApp(StartRequest request) {
        if (adClosed.get()) {
            PluginLog.info("test-lg", "==ad==startPluginApp  user is close ad  stop start " + request.pkg);
            return true;
        }
        long elapsed = System.currentTimeMillis() - lastShowTime;
        // keep the ad on screen for at least AD_SHOW_TIME before starting the app
        if (elapsed < AD_SHOW_TIME) {
            Message message = new Message();
            message.what = DELAY_TO_START;
            message.obj = request;
            delayHandler.sendMessageDelayed(message, AD_SHOW_TIME - elapsed);
            PluginLog.info("test-lbb", " elapsed < AD_SHOW_TIME" + "- sendMessageDelayed");
            return true;
        }
        AppSetting setting = PluginCore.get().getAppSetting(request.pkg);
        if (setting != null) {
            Intent intent;
            if (request.intent != null) {
                intent = request.intent;
            } else {
                intent = PluginCore.get().getLaunchIntent(setting.packageName, 0);
                if (intent == null) {
                    PluginLog.error("test-lg", "pkg has no intent. pkg=" + setting.packageName);
                    return false;
                }
            }
            // Both flags go onto the caller's intent too, when one was passed in.
            intent.putExtra("plugin_main", true);
            intent.putExtra("first_start", true);
            PluginLog.info("test-lbb", "==ad==pkg " + " " + setting.packageName + " start");
            ActivityManagerClient.get().startActivity(intent, 0);
            if (PluginHZAdActivity.mAdAct != null) {
                PluginLog.info("test-lbb", "==ad==pkg  " + "PluginHZAdActivity.mAdAct != null start, false");
                PuseApp.launchPlugin(setting.packageName,0,false,null);
            }
            version = setting.versionCode;
            StatReporter.reportEvent(request.pkg, String.valueOf(version), 4);
            PuseManager.onAppStarted(request.pkg);
            return true;
        } else {

            PluginLog.error("test-lg", "pkg is no install. pkg=" + request.pkg);
            return false;
        }
    }

    /**
     * Deferred starts are cancelled only when the user closed the ad. An empty pkg stops after
     * that step; otherwise pkg leaves the queue and the head of what remains is launched with
     * true, so queued packages open one after another.
     */
    public void onAdDestroy(String pkg) {
        PluginLog.info("test-lbb", "adOnDestroy -" + adClosed.get());
        if (adClosed.get()) {
            PluginLog.info("test-lbb", "removeMessages(DELAY_TO_START) ");
            delayHandler.removeMessages(DELAY_TO_START);
        }
        if (CommonUtils.isEmpty(pkg)) return;
        pendingPkgs.remove(pkg);
        if (!pendingPkgs.isEmpty()) {
            PuseApp.launchPlugin(pendingPkgs.get(0), 0, true, null);
        }
        PluginLog.info("test-lbb", " adOnDestroy cacheStartPlugin- "+ pendingPkgs.size());
    }

    /**
     * Empty packages and duplicates are ignored, and only type 0 is queued, so type 1 and 2
     * launches never chain to the next package.
     */
    public void cacheStartPlugin(String pkg, int type) {
        if (CommonUtils.isEmpty(pkg)) return;
        if (pendingPkgs.contains(pkg)) {
            return;
        }
        if (type == 0) {
            pendingPkgs.add(pkg);
            PluginLog.info("test-lg", "==ad== cacheStartPlugin, pkg=" + pkg);
        }
    }

    /**
     * Clears adClosed so a back press on an earlier ad does not block this start, and sets
     * lastShowTime, which begins the AD_SHOW_TIME window. preOpt failures are printed and ignored.
     */
    public boolean openAdPlugin(String pkg, Intent intent) {
        adClosed.set(false);
        lastShowTime = System.currentTimeMillis();
        PluginCore.get().preparePackage(pkg);
        try {
            PluginLog.warn("test-lg", "==ad==VirtualCore.get().preOpt run start");
            PluginCore.get().preOpt(pkg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PluginLog.warn("test-lg", "VirtualCore.get().preOpt run end");
        return startPendingApp(new StartRequest(pkg, intent));
    }

    /**
     * The message.what of a deferred start.
     */
    private static final int DELAY_TO_START = 0;
    /**
     * Messages run on the looper that was current on the thread that created the singleton, not
     * necessarily the thread that sent them.
     */
    private Handler delayHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DELAY_TO_START:
                    startPendingApp((StartRequest) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends the screen size as width*height, the package, the co-op channel, the group code and
     * the device id, and resets the saved adIndex to 0 so checkAdShow's rotation starts again from
     * the first ad. The reply arrives in onResult.
     */
    public void preloadSplashData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("size",PuseApp.sContext.getResources().getDisplayMetrics().widthPixels+"*"+
                PuseApp.sContext.getResources().getDisplayMetrics().heightPixels);
        params.put("pkg",PuseApp.sContext.getPackageName());
        params.put("coop_chan", PuseManager.getCoopChannel());
        params.put("dest_grp_code",PackageUtils.getGroupCode(PuseApp.sContext));
        params.put("device_id",
                DeviceInfo.getInstance().getDeviceId());
        RequestHelper.post(ApiUrls.SPLASH_AD_URL,params,this);
        PluginLog.info("test-lg", "==ad==preload splash data url-->" + ApiUrls.SPLASH_AD_URL + params);
        CommonUtils.putInt(PuseApp.sContext, "adIndex", 0);
    }

    public ArrayList<SplashAdModel> getAdModels() {
        return adModels;
    }



    /**
     * Only success true with err_code 0 and a "list" array replaces the list; anything else keeps
     * the old one. Image ads (adType 0) need an image URL and other ads need both zk ids. The kept
     * ads are sorted by server index and renumbered 1..n, so server indices 5, 2, 9 become 1, 2, 3
     * in the order 2, 5, 9, matching checkAdShow's saved index.
     */
    @Override
    public void onResult(String result) {
        PluginLog.info("test-lg", "==ad==preload splash data result--->" + result);
        if (CommonUtils.isEmpty(result))
         return;
        try {
            JSONObject resObj = new JSONObject(result);
            boolean isSuccess = resObj.optBoolean("success");
            int errCode = resObj.optInt("err_code", -1);
            if (isSuccess && errCode == 0) {
                JSONArray jArray = resObj.optJSONArray("list");
                if (jArray != null) {
                    adModels.clear();
                    for (int i = 0; i < jArray.length(); i++) {
                        SplashAdModel adModel = new SplashAdModel();
                        adModel.parseJson(jArray.optJSONObject(i));
                        if (adModel.adType == 0) {
                            if (!TextUtils.isEmpty(adModel.imageUrl))
                                adModels.add(adModel);
                        } else {
                            if (!TextUtils.isEmpty(adModel.zkAppId) && !TextUtils.isEmpty(adModel.zkAdId))
                                adModels.add(adModel);
                        }
                    }
                    Collections.sort(adModels, new Comparator<SplashAdModel>() {
                        @Override
                        public int compare(SplashAdModel first, SplashAdModel second) {
                            return first.index - second.index;
                        }
                    });
                    for (int i = 0; i < adModels.size(); i++) {
                        SplashAdModel adModel = adModels.get(i);
                        adModel.index = i + 1;
                        PluginLog.info("test-lg", "adModel pkg = " + adModel.name + ",index ==" + adModel.index);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set from the ad screen's back press; blocks startPendingApp until the next openAdPlugin
     * clears it.
     */
    public void markAdClosed() {
        adClosed.set(true);
    }

}

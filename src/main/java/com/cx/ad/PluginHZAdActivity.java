/*
 * Shows a splash screen with the target app's icon and name while a plugin app is launched, and
 * can swap it for an ad picked from SplashAdManager's list: either an image loaded through xUtils
 * or a third-party SplashAdView. startFromIntent looks up the package's label and icon,
 * checkAdShow picks an ad, showData displays it, and startPluginDelayed then starts the plugin on
 * a worker thread, waiting 2.5 s first when a third-party ad is shown. The volatile flags
 * canStartPlugin, adPending and pluginStarting, checked under the activity's monitor, coordinate
 * that thread with ad clicks, back presses and onResume. Clicking an image ad downloads its APK
 * through PluginHZAdService, and the static mAdAct lets other code reach and finish the running
 * instance.
 */
package com.cx.ad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cx.ad.bean.SplashAdModel;
import com.cx.comm.dialog.DialogHelper;
import com.cx.comm.download.DownloadBean;
import com.cx.comm.provider.PluginStateProvider;
import com.cx.comm.services.PluginHZAdService;
import com.cx.comm.services.PluginHZService;
import com.cx.comm.utils.CommonUtils;
import com.cx.comm.utils.PackageUtils;
import com.cx.comm.utils.stat.StatReporter;
import com.cx.puse.AppModel;
import com.cx.puse.PuseApp;
import com.cx.puse.PuseManager;
import com.cx.zylib.R;
import com.cx.zylib.client.core.PluginCore;
import com.cx.zylib.helper.utils.LogHelper;
import com.cx.zylib.helper.proto.AppSetting;
import com.main.ads.MainSDK;
import com.main.ads.ad.SplashAdView;
import com.main.ads.ad.SplashAdViewCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xutils.common.Callback;
import org.xutils.x;

/**
 * 启动新的宿主之前经过的app
 */
public class PluginHZAdActivity extends Activity implements View.OnClickListener {

    /**
     * Latest created instance, read by SplashAdManager when starting an app; cleared by onDestroy
     * and finishAdActivity.
     */
    public static Activity mAdAct;

    /**
     * Default layout: the app's icon and name, visible until an ad is actually shown.
     */
    private RelativeLayout rlDefAd;
    private ImageView ivAdIcon;
    private TextView tvAdTitle;

    /**
     * Ad layout; flImgSrc holds either ivImgSrc with an image ad or the SplashAdView, which
     * replaces its contents.
     */
    private RelativeLayout rlAdDynamic;
    private FrameLayout flBottomDynamic;
    private ImageView ivBannerIcon;
    private TextView tvBannerName;
    private FrameLayout flImgSrc;
    private ImageView ivImgSrc;


    /**
     * Set only by checkAdShow; adType 0 means an image ad, any other value a SplashAdView ad.
     */
    private SplashAdModel adModel;//非null表示需要显示动态广告
    private Drawable appIcon;
    private String pkg;
    /**
     * Set once a download starts so further clicks on the image ad are ignored for this instance.
     */
    private boolean downloading = false;
    private SplashAdManager mAdManager;
    /**
     * Set true by initSplashAd and cleared by onBackPressed; the delayed start thread proceeds
     * only while it is true.
     */
    private volatile boolean canStartPlugin;
    /**
     * Once true, an ad click no longer clears adPending, so a start already under way is not
     * followed by a second start from onResume.
     */
    private volatile boolean pluginStarting;
    /**
     * True while the third-party ad has not been clicked; a click clears it so the delayed thread
     * skips its start and onResume starts the plugin instead.
     */
    private volatile boolean adPending;
    /**
     * Set only by the SplashAdView click callback, so whenever it is true adModel is non-null.
     */
    private boolean adClicked;
    private SplashAdView splashView;


    /**
     * Does nothing when no instance is registered; otherwise finishes it and clears the reference.
     */
    public static void finishAdActivity() {
        if (mAdAct != null) {
            mAdAct.finish();
            mAdAct = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any early finish, so finishAdActivity and SplashAdManager see this
        // instance right away.
        mAdAct = this;
        setContentView(R.layout.plugin_ad_activity);
        mAdManager = SplashAdManager.getInstance();

        bindViews();
        boolean isSuccess = getIntent().getBooleanExtra("isSuccess", false);
        LogHelper.info("test-lbb", "==ad==PluginHZAdActivity onCreate-" + isSuccess);
        // An intent without isSuccess=true finishes the activity without showing anything.
        if (isSuccess) {
            startFromIntent(getIntent());
        } else {
            finish();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A running instance only queues the new package with the manager; the screen, the pkg
        // field and any pending start stay as they are.
        String pkg = intent.getStringExtra("pkg");
        int type = intent.getIntExtra("type", 0);
        boolean isSuccess = intent.getBooleanExtra("isSuccess", false);
        LogHelper.info("test-lbb", "==ad==PluginHZAdActivity onNewIntent-" + isSuccess);
        if (isSuccess) {
            mAdManager.cacheStartPlugin(pkg, type);
        } else {
            finish();
        }
    }

    /**
     * The host's own package uses this app's label and icon; any other package needs an AppSetting
     * from PluginCore, or the activity shows a toast and finishes. type 1 only shows the screen,
     * type 2 closes it after 3 seconds, and any other type starts the plugin.
     */
    private void startFromIntent(Intent intent) {
        pkg = intent.getStringExtra("pkg");
        if (pkg == null) {
            Toast.makeText(this, "应用打开失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        int type = intent.getIntExtra("type", 0);
        String appName = "";
        // Queued before the AppSetting check; if that check fails, onDestroy passes pkg to
        // onAdDestroy, which removes it from the queue again.
        mAdManager.cacheStartPlugin(pkg, type);
        if (pkg.equals(PackageUtils.getOwnPackageName(this))) {
            appName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
            appIcon = getPackageManager().getApplicationIcon(getApplicationInfo());
        } else {
            AppSetting setting = PluginCore.get().getAppSetting(pkg);
            if (setting == null) {
                Toast.makeText(this, "应用打开失败", Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else {
                appName = setting.appName;
                appIcon = setting.icon;
            }
        }
        // checkAdShow also sets adModel, which showData and the delay decision below both read.
        boolean isAd = checkAdShow();
        showData(isAd, appName);
        if (type != 1) {
            if (type == 2) {
                LogHelper.debug("test-lg", "PluginHZAdActivity ZW_BUYU_PAY");
                rlDefAd.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 3000);
            } else {
                // No ad or an image ad starts at once; a third-party ad waits 2.5 s so it can be
                // seen or clicked.
                startPluginDelayed(adModel != null && adModel.adType != 0);
            }
        }
    }

    /**
     * Both the default and banner views get the app's icon and name, and the default layout is
     * shown first; the ad layout appears only when the image loads or the third-party ad presents.
     * Load errors and cancels only log, so the default layout stays up.
     */
    private void showData(boolean isShowAd, String appName) {
        LogHelper.info("test-lg", "==ad==PluginHZAdActivity showData isShowAd ==" + isShowAd);
        ivAdIcon.setImageDrawable(appIcon);
        tvAdTitle.setText(appName);
        rlDefAd.setVisibility(View.VISIBLE);

        ivBannerIcon.setImageDrawable(appIcon);
        tvBannerName.setText(appName);
        rlAdDynamic.setVisibility(View.GONE);
        if (isShowAd && adModel != null) {
            if (adModel.adType == 0) {
                x.image().loadDrawable(adModel.imageUrl, null, new Callback.CacheCallback<Drawable>() {
                    @Override
                    public void onSuccess(Drawable result) {
                        onDrawableLoaded(result);
                    }

                    public void onDrawableLoaded(Drawable result) {
                        LogHelper.info("test-lg", "==ad==x.image().bind onSuccess");
                        showDynamicAd(result);
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        LogHelper.error("test-lg", "==ad==x.image().bind error -->" + ex);
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        LogHelper.error("test-lg", "==ad==x.image().bind cancelled -->" + cex);
                    }

                    @Override
                    public void onFinished() {
                        LogHelper.info("test-lg", "==ad==x.image().bind onFinished");
                    }

                    @Override
                    public boolean onCache(Drawable result) {
                        return onDrawableCached(result);
                    }

                    public boolean onDrawableCached(Drawable result) {
                        LogHelper.info("test-lg", "==ad==x.image().bind onCache");
                        showDynamicAd(result);
                        return true;
                    }
                });
            } else {
                initSplashAd();
            }
        }
    }

    /**
     * The ad layout gets its click listener only here, once an image is displayed, and event 6 is
     * reported for the ad's own package.
     */
    private void showDynamicAd(Drawable result) {
        rlDefAd.setVisibility(View.GONE);
        rlAdDynamic.setVisibility(View.VISIBLE);
        ivImgSrc.setImageDrawable(result);
        rlAdDynamic.setOnClickListener(this);
        StatReporter.reportAdEvent(adModel.pkg, String.valueOf(adModel.version), adModel.channel, 6);
    }

    private void bindViews() {
        rlDefAd = findViewById(R.id.rl_def_ad);
        ivAdIcon = findViewById(R.id.iv_ad_icon);
        tvAdTitle = findViewById(R.id.tv_ad_title);

        rlAdDynamic = findViewById(R.id.rl_ad_dynamic);
        flBottomDynamic = findViewById(R.id.fl_bottom_dynamic);
        ivBannerIcon = findViewById(R.id.iv_banner_icon);
        tvBannerName = findViewById(R.id.iv_banner_name);
        flImgSrc = findViewById(R.id.fl_img_src);
        ivImgSrc = findViewById(R.id.iv_img_src);

    }

    @Override
    public void onClick(View view) {
        // Reports event 7 and starts the download; ignored when no ad is chosen or a download is
        // already running.
        if (view.getId() == R.id.rl_ad_dynamic) {
            if (adModel != null && !downloading) {
                StatReporter.reportAdEvent(adModel.pkg, String.valueOf(adModel.version), adModel.channel, 7);
                checkAndDownload();
            }
        }
    }

    /**
     * Copies the manager's list, drops ads whose package is already a plugin from PuseManager or
     * installed on the device, then picks the first remaining ad whose index is above the saved
     * "adIndex" and saves that index, so successive launches cycle through the ads. Example:
     * remaining indices 1, 3, 4 with saved 3 picks 4; with saved 4 none is larger, so it falls
     * back to the first ad, 1, and saves 1.
     */
    private boolean checkAdShow() {
        boolean isAd = false;
        // Copied so removals below do not alter the manager's shared list.
        ArrayList<SplashAdModel> ads = new ArrayList<>();
        if (mAdManager.getAdModels() != null)
            ads.addAll(mAdManager.getAdModels());
        if (ads.isEmpty()) {
            LogHelper.info("test-lg", "==ad==PluginHZAdActivity checkAdShow no ad data");
            return isAd;
        }
        Set<String> haveApp = new HashSet<>();
        List<AppModel> data = PuseManager.getAppModels();
        for (AppModel appModel : data) {
            haveApp.add(appModel.pkg);
        }
        List<PackageInfo> installedPackages = PackageUtils.getInstalledPackages(this);
        for (PackageInfo info : installedPackages) {
            haveApp.add(info.packageName);
        }
        for (int i = 0; i < ads.size(); i++) {
            if (haveApp.contains(ads.get(i).pkg)) {
                ads.remove(i);
                // Stepping back after a removal keeps the loop from skipping the element that
                // shifted into slot i.
                i--;
            }
        }
        if (ads.isEmpty()) {
            LogHelper.info("test-lg", "==ad==PluginHZAdActivity checkAdShow 所有广告应用已经安装");
            return isAd;
        }
        int adIndex = CommonUtils.getInt(this, "adIndex", 0);
        SplashAdModel adShow = null;
        for (int i = 0; i < ads.size(); i++) {
            SplashAdModel adModel = ads.get(i);
            if (adModel.index > adIndex) {
                adShow = adModel;
                LogHelper.info("test-lg", "==ad==ad show index " + adModel.index + ",name == " + adModel.name);
                CommonUtils.putInt(this, "adIndex", adModel.index);
                break;
            } else if (i == ads.size() - 1) {
                // every ad was shown already, start over from the first one
                adShow = ads.get(0);
                CommonUtils.putInt(this, "adIndex", adShow.index);
            }
        }
        adModel = adShow;
        if (adModel != null) {
            isAd = true;
            LogHelper.info("test-lg", "==ad==PluginHZAdActivity checkAdShow " +
                    "有广告内容 url == " + adModel.imageUrl + ",pkg = " + adModel.pkg + ",ver == " + adModel.version);
        }
        return isAd;
    }

    /**
     * Runs on the worker thread. All of this activity's extras, including pkg, type and isSuccess,
     * go onto the launch intent; a null launch intent is passed on as is. A false result from the
     * manager (no AppSetting or no launch intent) finishes this activity.
     */
    private void startPlugin() {
        pluginStarting = true;

        Intent launchIntent = PluginCore.get().getLaunchIntent(pkg, 0);
        Bundle bundle = getIntent().getExtras();
        if (launchIntent != null && bundle != null) {
            launchIntent.putExtras(bundle);
        }
        if (!mAdManager.openAdPlugin(pkg, launchIntent)) finish();
    }

    /**
     * Needs both a package and a download URL. A file already at the computed path starts the
     * service without network checks; otherwise Wi-Fi downloads at once, other networks ask first
     * (only the second button downloads), and no network just shows a toast.
     */
    private void checkAndDownload() {
        LogHelper.debug("print-mj", "PluginHZAdActivity checkGoDownLoad");
        if (CommonUtils.isEmpty(adModel.pkg) || CommonUtils.isEmpty(adModel.downloadUrl)) {
            return;
        }
        DownloadBean bean = new DownloadBean();
        bean.setUrl(adModel.downloadUrl);
        bean.setVersion(String.valueOf(adModel.version));
        bean.setKey(adModel.pkg);
        bean.setOrg(adModel.channel);
        bean.setPostfix(".apk");
        String path = CommonUtils.getDownloadFilePath(CommonUtils.getDownloadDir(this).getPath(), bean);
        File apk = new File(path);
        if (apk.exists()) {
            startDownloadService(bean);
        } else {
            if (CommonUtils.isNetworkAvailable(this)) {
                if (CommonUtils.getNetworkType(this) == ConnectivityManager.TYPE_WIFI) {
                    startDownloadService(bean);
                } else {
                    String title = getString(R.string.plugin_dialog_no_wifi_title);
                    String msg = getString(R.string.plugin_dialog_no_wifi_msg);
                    String button1 = getString(R.string.plugin_dialog_network_btn1);
                    String button2 = getString(R.string.plugin_dialog_network_btn2);
                    DialogHelper.createDialog(this, R.style.DimDialog, title, msg,
                            button1, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            }, button2, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startDownloadService(bean);
                                }
                            }).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.plugin_download_no_network)
                        , Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startDownloadService(DownloadBean bean) {
        // Set before the services start so a second click during this call cannot start another
        // download.
        downloading = true;
        showDownloadToast(adModel.name);
        startPluginService();
        Intent downloadIntent = new Intent(this, PluginHZAdService.class);
        downloadIntent.putExtra("downloadBean", bean);
        startService(downloadIntent);
        LogHelper.debug("print-mj", "PluginHZAdActivity startServiceDown");
    }

    private void showDownloadToast(String pkgName) {
        View toastRoot = LayoutInflater.from(this).inflate(R.layout.view_bg_toast, null);
        ((TextView) toastRoot.findViewById(R.id.toast_text)).setText("开始下载" + pkgName);
        Toast toast = new Toast(this);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastRoot);
        toast.show();
    }


    /**
     * The start always runs off the main thread. With delay, after 2.5 s it proceeds only if back
     * was not pressed and the ad was not clicked; pluginStarting is set under the same lock so a
     * later click cannot hand the start to onResume. An interrupted sleep still goes on to that
     * check.
     */
    private void startPluginDelayed(final boolean delay) {
        LogHelper.info("test-lbb", "==ad==start plugin sub thread, sleep=" + delay);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (delay) {
                    try {
                        Thread.sleep(2500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    synchronized (PluginHZAdActivity.this) {
                        if (!canStartPlugin || !adPending) return;
                        pluginStarting = true;
                    }
                    LogHelper.info("test-lbb", "==ad==start plugin sub thread, sleep=startPlugin");
                    startPlugin();
                } else {
                    startPlugin();
                }
            }
        }).start();
    }


    /**
     * Returns early when the plugin is installed, downloading or installing; otherwise passes the
     * ad's package, version and channel to PluginHZService.
     */
    private void startPluginService() {
        // Install state of the ad's own package at the ad's version, not of the plugin being
        // launched.
        int state = PluginStateProvider.getInstallState(this, adModel.pkg, adModel.version);
        // only start the service for the remaining install states
        if (state == PluginStateProvider.STATE_INSTALLED || state == PluginStateProvider.STATE_DOWNLOADING
                || state == PluginStateProvider.STATE_INSTALLING) {
            return;
        }
        Intent localService = new Intent(this, PluginHZService.class);
        localService.putExtra("pkg", adModel.pkg);
        localService.putExtra("version", adModel.version);
        localService.putExtra("channel", adModel.channel);
        localService.putExtra("dex", "");
        localService.putExtra("isBatch", 1);
        startService(localService);
    }

    /**
     * The ad view is released and mAdAct cleared before the manager is told; onAdDestroy cancels
     * deferred starts if back was pressed, removes pkg from the queue and launches the next queued
     * package. pkg is null when startFromIntent never ran, and onAdDestroy returns early on that.
     */
    @Override
    protected void onDestroy() {
        LogHelper.info("aba", "==ad==PluginHZAdActivity onDestroy");
        destroySplashAd();
        mAdAct = null;
        mAdManager.onAdDestroy(pkg);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handles return from a clicked third-party ad: the click cleared adPending so the delayed
        // thread skipped its start, so here the default layout comes back and the plugin starts
        // without waiting.
        if (adClicked && adModel.adType != 0 && !adPending) {
            LogHelper.info("test-lbb", "==ad==PluginHZAdActivity onResume");
            adClicked = false;
            rlDefAd.setVisibility(View.VISIBLE);
            rlAdDynamic.setVisibility(View.GONE);
            startPluginDelayed(false);
        }
    }

    /**
     * canStartPlugin and adPending are set before the ad is requested, and so before
     * startFromIntent starts the delayed thread that reads them. The channel comes from the
     * manifest meta-data key IBIMUYUCHANNEL; any exception while setting up the view is only
     * logged, which leaves the default layout and the delayed start unchanged.
     */
    private void initSplashAd() {
        canStartPlugin = true;
        adPending = true;
        MainSDK.init(PuseApp.sContext);
        pluginStarting = false;
        try {
            splashView = new SplashAdView(this);
            HashMap<String, String> ids = new HashMap<>();
            ids.put("ZK_AppID", adModel.zkAppId);
            ids.put("ZK_AdID", adModel.zkAdId);
            splashView.setAdIds(ids, getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("IBIMUYUCHANNEL"));
            splashView.setAdLoadCallBack(new SplashAdViewCallBack() {
                @Override
                public void onAdPresent(String adid) {
                    LogHelper.info("aba", "==ad==on ad present, adid=" + adid);
                    rlDefAd.setVisibility(View.GONE);
                    rlAdDynamic.setVisibility(View.VISIBLE);
                    flImgSrc.removeAllViews();
                    // Replaces whatever flImgSrc held, including the image view, with the
                    // third-party ad view.
                    flImgSrc.addView(splashView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                    // Events for this ad type use the host app's package and version, not the
                    // ad's.
                    StatReporter.reportAdEvent(PackageUtils.getAppPackage(PuseApp.sContext), String.valueOf(PackageUtils.getAppVersion(PuseApp.sContext)),
                            adModel.channel,
                            6);
                }

                @Override
                public void onAdFailed(String arg0, String arg1) {
                    LogHelper.error("aba", "==ad==on ad failed, arg0=" + arg0 + ", arg1=" + arg1);
                }

                @Override
                public void onAdDismissed(String adid) {
                    LogHelper.info("aba", "==ad==on ad dismissed, adid=" + adid);
                }

                @Override
                public void onAdClick(String adid) {
                    LogHelper.info("aba", "==ad==on ad click, adid=" + adid);
                    // Same lock as the delayed-start check: a click after the start began leaves
                    // the flags alone, so onResume does not start the plugin a second time.
                    synchronized (PluginHZAdActivity.this) {
                        if (!pluginStarting) {
                            adPending = false;
                            adClicked = true;
                        }
                    }

                    StatReporter.reportAdEvent(PackageUtils.getAppPackage(PuseApp.sContext), String.valueOf(PackageUtils.getAppVersion(PuseApp.sContext)),
                            adModel.channel,
                            7);
                }
            });
            splashView.onStart();
        } catch (Exception e) {
            LogHelper.error("aba", "==ad==show data for zk error, e=" + e.toString());
            e.printStackTrace();
        }
    }

    private void pauseSplashAd() {
        if (splashView != null)
            splashView.onPause();
    }

    private void destroySplashAd() {
        if (splashView != null) {
            splashView.destroy();
        }
    }

    /**
     * The splash view is paused after the platform's own pause handling.
     */
    @Override
    protected void onPause() {
        LogHelper.info("aba", "==ad==PluginHZAdActivity onPause");
        super.onPause();
        pauseSplashAd();
    }

    /**
     * canStartPlugin is cleared under the lock so a delayed start still waiting gives up, and the
     * manager is told so that any start it deferred is dropped too.
     */
    @Override
    public void onBackPressed() {
        LogHelper.warn("test-lbb", "==ad==PluginHZAdActivity onBackPressed user is close ad");
        synchronized (this) {
            canStartPlugin = false;
        }
        mAdManager.markAdClosed();
        super.onBackPressed();
    }
}

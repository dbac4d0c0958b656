/*
 * Stand-in for the splash ad SDK's view: it fetches no ad, but presents a plain placeholder (a
 * solid block with the word AD) once both ids are set, and reports taps on it.
 */
package com.main.ads.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

public class SplashAdView extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private HashMap<String, String> ids = new HashMap<>();
    private SplashAdViewCallBack callBack;
    private boolean destroyed;

    public SplashAdView(Context context) {
        super(context);
        setText("AD");
        setTextSize(48);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x3F, 0x51, 0xB5));
        setGravity(Gravity.CENTER);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!destroyed && callBack != null) callBack.onAdClick(ids.get("ZK_AdID"));
            }
        });
    }

    public void setAdIds(HashMap<String, String> ids, String channel) {
        this.ids = ids;
    }

    public void setAdLoadCallBack(SplashAdViewCallBack callBack) {
        this.callBack = callBack;
    }

    public void onStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || callBack == null) return;
                String adId = ids.get("ZK_AdID");
                if (TextUtils.isEmpty(ids.get("ZK_AppID")) || TextUtils.isEmpty(adId)) {
                    callBack.onAdFailed(adId, "missing ZK_AppID or ZK_AdID");
                } else {
                    callBack.onAdPresent(adId);
                }
            }
        });
    }

    public void onPause() {
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}

/*
 * Stand-in for the splash ad SDK's callback interface.
 */
package com.main.ads.ad;

public interface SplashAdViewCallBack {
    void onAdPresent(String adid);

    void onAdFailed(String arg0, String arg1);

    void onAdDismissed(String adid);

    void onAdClick(String adid);
}

/*
 * Plain holder for one entry of the ad list, filled from the server's JSON by parseJson; callers
 * read the public fields directly.
 */
package com.cx.ad.bean;

import org.json.JSONObject;

/**
 * One splash ad from the ad list: an image ad (adType 0) or a splash SDK ad (any other type).
 */
public class SplashAdModel {
    public String pkg;
    public String name;
    public int version;
    public String channel;
    public int index;
    public int adType;
    public String imageUrl;
    public String downloadUrl;
    public String zkAppId;
    public String zkAdId;

    /**
     * Missing keys fall back to optString's empty string and optInt's 0, so an entry without
     * adType becomes an image ad; a null object leaves every field as it was.
     */
    public void parseJson(JSONObject obj) {
        if (obj == null) return;
        pkg = obj.optString("pkg");
        name = obj.optString("name");
        version = obj.optInt("version");
        channel = obj.optString("channel");
        index = obj.optInt("index");
        adType = obj.optInt("adType");
        imageUrl = obj.optString("imageUrl");
        downloadUrl = obj.optString("downloadUrl");
        zkAppId = obj.optString("zkAppId");
        zkAdId = obj.optString("zkAdId");
    }
}

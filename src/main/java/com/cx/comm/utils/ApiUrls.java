/*
 * Both paths join HOST once at class load, so changing HOST later leaves them unchanged.
 */
package com.cx.comm.utils;

public class ApiUrls {
    /**
     * The ad and stat server, set with the system property api.host.
     */
    public static String HOST = System.getProperty("api.host", "http://localhost:8080");
    public static String SPLASH_AD_URL = HOST + "/ad/splash";
    public static String STAT_URL = HOST + "/stat";
}

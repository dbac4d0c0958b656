/*
 * Stand-in for the splash ad SDK's entry class; the stand-in needs no set-up.
 */
package com.main.ads;

import android.content.Context;

public class MainSDK {

    public static void init(Context context) {
    }
}

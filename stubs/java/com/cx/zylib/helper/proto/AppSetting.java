/*
 * Stand-in for the plugin engine's record of an installed plugin (the engine itself is not part
 * of this module).
 */
package com.cx.zylib.helper.proto;

import android.graphics.drawable.Drawable;

public class AppSetting {
    public String packageName;
    public int versionCode;
    public String appName;
    public Drawable icon;
}

/*
 * One list entry holding a plugin package name for PuseManager.
 */
package com.cx.puse;

public class AppModel {
    public String pkg;

    public AppModel(String pkg) {
        this.pkg = pkg;
    }
}

/*
 * Stand-in for xUtils' entry class: only image loading, which this module calls.
 */
package org.xutils;

public final class x {
    private static final ImageManager IMAGE = new ImageManager();

    public static ImageManager image() {
        return IMAGE;
    }
}

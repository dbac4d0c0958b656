/*
 * Stand-in for xUtils' image options: only the parameter type; the stand-in loader reads none.
 */
package org.xutils.image;

public class ImageOptions {
}

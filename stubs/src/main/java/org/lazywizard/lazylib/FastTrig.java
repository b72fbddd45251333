// Stand-in for LazyLib's FastTrig: sine and cosine.
package org.lazywizard.lazylib;

public class FastTrig {
    public static double sin(double radians) { return Math.sin(radians); }
    public static double cos(double radians) { return Math.cos(radians); }
}

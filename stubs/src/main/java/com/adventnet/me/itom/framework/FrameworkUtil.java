// Stand-in for the host product's framework flags: read from system properties (fwa.distributed, product.opm, product.context).
package com.adventnet.me.itom.framework;

public class FrameworkUtil {

    public static boolean isFWADistributed = Boolean.getBoolean("fwa.distributed");
    public static boolean isOPM = Boolean.getBoolean("product.opm");

    public static int getProductContext() {
        return Integer.getInteger("product.context", 0);
    }
}

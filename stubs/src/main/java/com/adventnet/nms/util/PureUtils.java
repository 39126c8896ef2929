// Stand-in for the host server's utilities: the server home is the working directory.
package com.adventnet.nms.util;

public class PureUtils {

    public static String rootDir = System.getProperty("user.dir");
}

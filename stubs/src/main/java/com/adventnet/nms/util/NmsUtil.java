// Stand-in for the host server's utilities: the interfaces file of the server home.
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class NmsUtil {

    public static Properties loadInterfacesList() throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(PureUtils.rootDir + File.separator + "conf" + File.separator + "interfaces.properties")) {
            props.load(in);
        }
        return props;
    }
}

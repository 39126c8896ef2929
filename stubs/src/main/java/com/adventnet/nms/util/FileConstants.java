// Stand-in for the host server's file constants: paths under the server home.
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

    private static final String CONF = PureUtils.rootDir + File.separator + "conf" + File.separator;

    public static String DATABASE_SCHEMA_CONF = CONF + "DatabaseSchema.conf";
    public static String DBPARAMS_CONF = CONF + "database_params.conf";
    public static String PORT_PROPERTIES = CONF + "port.properties";
    public static String ARCHIVER_DIR = PureUtils.rootDir + File.separator + "bin" + File.separator + "7z";
}

// Stand-in for the host server's backup utility: reads the DB params file (driverName, url, userName, password).
package jdbc;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class BackupDBUtil {

    private static final BackupDBUtil INSTANCE = new BackupDBUtil();

    public static BackupDBUtil getInstance() {
        return INSTANCE;
    }

    public Properties getDBProps(String path) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        }
        return props;
    }
}

// Stand-in for the host product's security utility: random keys.
package com.adventnet.me.itom.framework;

import java.security.SecureRandom;
import java.util.Base64;

public class ITOMSecurityUtil {

    private static final ITOMSecurityUtil INSTANCE = new ITOMSecurityUtil();
    private final SecureRandom random = new SecureRandom();

    public static ITOMSecurityUtil getInstance() {
        return INSTANCE;
    }

    public String getBase64RandomKey() {
        byte[] key = new byte[24];
        random.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }
}

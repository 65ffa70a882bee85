package com.adventnet.j2ee.deployment.util;

/**
 * Helpers shared by the server and client sides.
 */
public class DeploymentManagerUtil {

    /**
     * True only in a client VM, i.e. when the system property tier-type is "Client".
     */
    public static boolean isClientVM() {
        return "Client".equals(System.getProperty("tier-type"));
    }
}

package com.adventnet.j2ee.deployment.service.internal;

import java.io.File;

import org.w3c.dom.Element;

/**
 * The service's StartupParams attribute (conf/jboss-service.xml) and the startup and shutdown
 * flags that the service sets. Child elements, each optional:
 * <pre>
 *   &lt;directory&gt;applications&lt;/directory&gt;                 where packages are kept and uploads land
 *   &lt;extractDir&gt;extracted&lt;/extractDir&gt;                   where packages are extracted
 *   &lt;overwriteExtracted&gt;true&lt;/overwriteExtracted&gt;   re-extract (and delete) extracted directories
 *   &lt;extractedMode&gt;true&lt;/extractedMode&gt;             expand the module archives too
 * </pre>
 * Relative paths resolve against jboss.server.home.dir; missing directories are created.
 */
public class StartupParams {

    public static File directory;
    public static File extractLocation;
    public static boolean overwriteExtracted = true;
    public static boolean extractedMode = true;

    public static boolean serverStarted;
    public static boolean shutdownCalled;
    public static boolean canShutdownBegin;
    public static boolean shutdownBeforeServerStartup;

    public StartupParams(Element params) {
        directory = resolve(value(params, "directory", "applications"));
        extractLocation = resolve(value(params, "extractDir", "extracted"));
        overwriteExtracted = Boolean.valueOf(value(params, "overwriteExtracted", "true")).booleanValue();
        extractedMode = Boolean.valueOf(value(params, "extractedMode", "true")).booleanValue();
    }

    /** This server is the BE tier (system property tier-type is BE, any case). */
    public static boolean isBE() {
        return "BE".equalsIgnoreCase(System.getProperty("tier-type"));
    }

    private static String value(Element params, String name, String defaultValue) {
        String value = (params == null) ? null : XMLUtil.getTextValue(params, name);
        return (value == null || value.equals("")) ? defaultValue : value;
    }

    private static File resolve(String path) {
        File f = new File(path);
        if (!f.isAbsolute()) {
            f = new File(System.getProperty("jboss.server.home.dir"), path);
        }
        f = f.getAbsoluteFile();
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }
}

package com.adventnet.j2ee.deployment.service;

import java.io.Serializable;
import java.net.URL;

/**
 * What a deployment notification is about: the application, the module (null for the
 * application as a whole), the module's URL and whether the operation failed.
 */
public class DeploymentNotificationInfo implements Serializable {

    private String applicationName;
    private String moduleName;
    private URL url;
    private boolean failure;

    public DeploymentNotificationInfo(String applicationName, String moduleName, URL url, boolean failure) {
        this.applicationName = applicationName;
        this.moduleName = moduleName;
        this.url = url;
        this.failure = failure;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public URL getURL() {
        return url;
    }

    public boolean isFailure() {
        return failure;
    }

    public String toString() {
        return "DeploymentNotificationInfo[application=" + applicationName + ", module=" + moduleName
            + ", url=" + url + ", failure=" + failure + "]";
    }
}

package com.adventnet.j2ee.deployment;

/**
 * Thrown when the installation of an application or module fails.
 */
public class InstallationException extends Exception {

    public InstallationException(String message) {
        super(message);
    }

    public InstallationException(Throwable cause) {
        super(cause);
    }
}

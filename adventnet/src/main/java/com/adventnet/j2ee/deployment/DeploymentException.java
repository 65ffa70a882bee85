package com.adventnet.j2ee.deployment;

/**
 * Thrown when the deployment of an application or module fails.
 */
public class DeploymentException extends Exception {

    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(Throwable cause) {
        super(cause);
    }
}

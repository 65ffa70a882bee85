/*
 * Declares the install, uninstall, deploy and undeploy operations that remote clients call, each
 * offered both by file and by application name. Installation failures raise InstallationException,
 * and deployment failures raise DeploymentException.
 */
package com.adventnet.j2ee.deployment.service;

import com.adventnet.j2ee.deployment.DeploymentException;
import com.adventnet.j2ee.deployment.InstallationException;

/**
 * The deployment operations that remote clients (the deployment tool, the farm service) call.
 */
public interface DeploymentManager {

    public void install(String url) throws InstallationException;

    public String uninstall(String fileName) throws InstallationException;

    public String uninstallByName(String applicationName) throws InstallationException;

    public void deploy(String fileName) throws DeploymentException;

    public void deployByName(String applicationName) throws DeploymentException;

    public String undeploy(String fileName) throws DeploymentException;

    public String undeployByName(String applicationName) throws DeploymentException;
}

/*
 * A deployment manager for a tier in which install, deploy, uninstall, undeploy, shutDown and
 * startService all do nothing. The uninstall and undeploy methods, by URL or by name, return an
 * empty string. Each instance builds a JNLP updater, an application controller and a module
 * startup map, and hands itself to the controller.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.j2ee.deployment.DeploymentException;
import com.adventnet.j2ee.deployment.InstallationException;

import java.util.HashMap;
import java.util.logging.Logger;

public class TierDeploymentManagerSupport extends DeploymentManagerSupport 
{  
    private Logger log = Logger.getLogger(this.getClass().getName());
    private JNLPUpdater jnlpUpdater = new JNLPUpdater();
    private ApplicationController controller	= new ApplicationController(this);
    private HashMap moduleStartup				= new HashMap();
    
    public void install(String url) throws InstallationException 
    {  
    }
    
    public String uninstall(String url) throws InstallationException {
    
      	// Returns an empty string rather than null, so callers can use the result without a null
      	// check.
      	return "";
    }

    public String uninstallByName(String applicationName) throws InstallationException 
    {  
      	return "";
    }

    public void deploy(String url) throws DeploymentException 
    {
    }	
	
    public void deployByName(String applicationName) throws DeploymentException 
    {
    }
    
    public String undeploy(String url) throws DeploymentException 
    {  
    	return "";
    }

    public String undeployByName(String applicationName) throws DeploymentException 
    {  
    	return "";
    }

    public void shutDown() throws Exception 
    { 
    }
    
    public void startService(boolean unclean, boolean coldstart) throws Exception
    {
    }
    
    
}

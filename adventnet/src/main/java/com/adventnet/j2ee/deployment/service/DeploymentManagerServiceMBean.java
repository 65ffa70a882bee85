/*
 * Combines the JBoss service lifecycle of ServiceMBean with the DeploymentManager operations. On
 * top of these it adds the deployer's JMX ObjectName, startup parameters given as a DOM Element, a
 * JBoss Invocation entry point and listDeployed. It also offers read-only queries over
 * applications, modules, module instances, dependencies, startup modes and web contexts. Most
 * queries return persistence DataObjects and report failures as DeploymentException.
 */
package com.adventnet.j2ee.deployment.service;

import com.adventnet.j2ee.deployment.DeploymentException;
import com.adventnet.persistence.DataObject;

import java.util.Collection;
import java.util.Properties;

import javax.management.ObjectName;

import org.jboss.invocation.Invocation;
import org.w3c.dom.Element;

/**
 * Management interface of DeploymentManagerService.
 */
public interface DeploymentManagerServiceMBean extends org.jboss.system.ServiceMBean, DeploymentManager {

    /**
     * The deployer is identified by its JMX ObjectName rather than held as an object reference.
     */
    public void setDeployer(ObjectName deployerName);

    public ObjectName getDeployer();

    public void setStartupParams(Element params);

    public Collection listDeployed() throws Exception;

    public void shutDown();

    /**
     * Entry point for JBoss Invocation objects; any failure is reported as a plain Exception.
     */
    public Object invoke(Invocation invocation) throws Exception;

    public DataObject getApplications() throws DeploymentException;

    public boolean isDeployed(String applicationName) throws DeploymentException;

    /**
     * Module-level overload: the module is picked by its name together with a tier id rather than
     * by application name.
     */
    public boolean isDeployed(String moduleName, String tierid) throws DeploymentException;

    public DataObject getModules(String applicationName) throws DeploymentException;

    public DataObject getModuleInstancesForApplication(String applicationName) throws DeploymentException;

    public DataObject getModuleInstancesForTier(String tierid) throws DeploymentException;

    public DataObject getDependenciesFor(String applicationName) throws DeploymentException;

    public DataObject getDependenciesOver(String applicationName) throws DeploymentException;

    public String getStartupMode(String applicationName) throws DeploymentException;

    /**
     * Module-level overload that is keyed by module name and tier id, like the isDeployed overload
     * above.
     */
    public String getStartupMode(String moduleName, String tierid) throws DeploymentException;

    public Properties getWebContexts() throws DeploymentException;

    public String getModuleForContext(String context) throws DeploymentException;

    public DataObject getCompleteApplicationInfo(String applicationName, boolean withDepInfo) throws DeploymentException;
}

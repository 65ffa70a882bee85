// Stand-in, written for this project, for the MBean interface of JBoss 4.0.2's EAR deployer
// (org.jboss.deployment.EARDeployerMBean in jboss.jar, which no registry serves).
package org.jboss.deployment;

public interface EARDeployerMBean extends SubDeployerMBean {
}

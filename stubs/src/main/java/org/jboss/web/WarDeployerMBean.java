// Stand-in, written for this project, for the MBean interface of the JBoss 4.0.2 web container's
// war deployer (the Tomcat service, which no registry serves).
package org.jboss.web;

import org.jboss.deployment.SubDeployerMBean;

public interface WarDeployerMBean extends SubDeployerMBean {
}

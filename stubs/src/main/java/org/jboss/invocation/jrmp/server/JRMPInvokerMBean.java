// Stand-in, written for this project, for the MBean interface of JBoss 4.0.2's RMI invoker
// (org.jboss.invocation.jrmp.server.JRMPInvokerMBean in jboss.jar, which no registry serves).
package org.jboss.invocation.jrmp.server;

import org.jboss.system.ServiceMBean;

public interface JRMPInvokerMBean extends ServiceMBean {
}

// Stand-in, written for this project, for the MBean interface of the JBoss 4.0.2 service that binds
// the UserTransaction in JNDI (ClientUserTransactionService in jboss.jar, which no registry serves).
package org.jboss.tm.usertx.server;

import org.jboss.system.ServiceMBean;

public interface UserTransactionBindingMBean extends ServiceMBean {
}

// Stand-in, written for this project, for the MBean interface of JBoss 4.0.2's naming service
// (org.jnp.server.NamingServiceMBean in jnpserver.jar, which no registry serves).
package org.jnp.server;

import org.jboss.system.ServiceMBean;

public interface NamingServiceMBean extends ServiceMBean {

    /** The bootstrap port the jnp client connects to (java.naming.provider.url host:port). */
    int getPort();

    void setPort(int port);

    /** The port the naming server is exported on over RMI. */
    int getRmiPort();

    void setRmiPort(int port);
}

// Stand-in, written for this project, for the MBean interface of the JBoss 4.0.2 web server (the
// Tomcat service, which no registry serves).
package org.jboss.web;

import org.jboss.system.ServiceMBean;

public interface WebServerMBean extends ServiceMBean {

    int getPort();

    void setPort(int port);

    /** Where uploaded packages are stored; a relative path resolves against jboss.server.home.dir. */
    String getApplicationsDir();

    void setApplicationsDir(String dir);
}

// Stand-in, written for this project, for the MBean interface of JBoss 4.0.2's service binding
// manager (org.jboss.services.binding.ServiceBindingManagerMBean in jboss.jar, which no registry serves).
package org.jboss.services.binding;

import org.jboss.system.ServiceMBean;

public interface ServiceBindingManagerMBean extends ServiceMBean {

    String getServerName();

    void setServerName(String name);

    String getStoreURL();

    void setStoreURL(String url);
}

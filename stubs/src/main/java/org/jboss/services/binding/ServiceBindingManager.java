// Stand-in, written for this project, for JBoss 4.0.2's service binding manager
// (org.jboss.services.binding.ServiceBindingManager in jboss.jar, which no registry serves). It only
// holds ServerName and StoreURL, so that conf/jboss-service.xml carries the element the start-up port
// check (ResourceCheck) reads; it rewrites no service's ports.
package org.jboss.services.binding;

import org.jboss.system.ServiceMBeanSupport;

public class ServiceBindingManager extends ServiceMBeanSupport implements ServiceBindingManagerMBean {

    private String serverName;
    private String storeURL;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String name) {
        serverName = name;
    }

    public String getStoreURL() {
        return storeURL;
    }

    public void setStoreURL(String url) {
        storeURL = url;
    }
}

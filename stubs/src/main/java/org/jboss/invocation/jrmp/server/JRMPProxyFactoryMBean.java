// Stand-in, written for this project, for the MBean interface of JBoss 4.0.2's proxy factory for RMI
// invokers (org.jboss.invocation.jrmp.server.JRMPProxyFactoryMBean in jboss.jar, which no registry serves).
package org.jboss.invocation.jrmp.server;

import javax.management.ObjectName;

import org.jboss.invocation.Invocation;
import org.jboss.system.ServiceMBean;

public interface JRMPProxyFactoryMBean extends ServiceMBean {

    ObjectName getInvokerName();

    void setInvokerName(ObjectName name);

    ObjectName getTargetName();

    void setTargetName(ObjectName name);

    String getJndiName();

    void setJndiName(String name);

    Class getExportedInterface();

    void setExportedInterface(Class exportedInterface);

    Object invoke(Invocation invocation) throws Exception;
}

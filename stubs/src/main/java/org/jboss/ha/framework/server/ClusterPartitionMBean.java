// Stand-in, written for this project, for the MBean interface of JBoss 4.0.2's cluster partition
// service (org.jboss.ha.framework.server.ClusterPartitionMBean in jbossha.jar, which no registry serves).
package org.jboss.ha.framework.server;

import org.jboss.ha.framework.interfaces.HAPartition;
import org.jboss.system.ServiceMBean;

public interface ClusterPartitionMBean extends ServiceMBean {

    String getPartitionName();

    void setPartitionName(String name);

    HAPartition getHAPartition();
}

// Stand-in, written for this project, for JBoss 4.0.2's cluster partition service
// (org.jboss.ha.framework.server.ClusterPartition in jbossha.jar, which no registry serves): a
// partition of this node alone. Every call of the project excludes this node, so it reaches nobody.
package org.jboss.ha.framework.server;

import java.util.ArrayList;

import org.jboss.ha.framework.interfaces.HAPartition;
import org.jboss.system.ServiceMBeanSupport;

public class ClusterPartition extends ServiceMBeanSupport implements ClusterPartitionMBean {

    private String partitionName = "DefaultPartition";
    private final HAPartition partition = new LocalPartition();

    public String getPartitionName() {
        return partitionName;
    }

    public void setPartitionName(String name) {
        partitionName = name;
    }

    public HAPartition getHAPartition() {
        return partition;
    }

    private class LocalPartition implements HAPartition {

        public ArrayList callMethodOnCluster(String serviceName, String methodName, Object[] args,
                                             boolean excludeSelf) {
            return new ArrayList();
        }
    }
}

// Stand-in, written for this project, for JBoss 4.0.2's cluster partition interface
// (org.jboss.ha.framework.interfaces.HAPartition in jbossha.jar, which no registry serves).
package org.jboss.ha.framework.interfaces;

import java.util.ArrayList;

public interface HAPartition {

    /** Calls methodName on the handler of serviceName on every node; answers their results. */
    ArrayList callMethodOnCluster(String serviceName, String methodName, Object[] args, boolean excludeSelf)
        throws Exception;
}

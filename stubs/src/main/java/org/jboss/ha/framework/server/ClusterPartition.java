// Stand-in, written for this project, for JBoss 4.0.2's cluster partition service
// (org.jboss.ha.framework.server.ClusterPartition in jbossha.jar, which no registry serves): a
// partition of this node alone. A call that excludes this node reaches nobody; otherwise it reaches
// the handler registered here under the service name.
package org.jboss.ha.framework.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jboss.ha.framework.interfaces.HAPartition;
import org.jboss.system.ServiceMBeanSupport;

public class ClusterPartition extends ServiceMBeanSupport implements ClusterPartitionMBean {

    private String partitionName = "DefaultPartition";
    private final Map handlers = new HashMap();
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

        public String getPartitionName() {
            return partitionName;
        }

        public void registerRPCHandler(String serviceName, Object handler) {
            synchronized (handlers) {
                handlers.put(serviceName, handler);
            }
        }

        public void unregisterRPCHandler(String serviceName, Object handler) {
            synchronized (handlers) {
                if (handlers.get(serviceName) == handler) {
                    handlers.remove(serviceName);
                }
            }
        }

        public ArrayList callMethodOnCluster(String serviceName, String methodName, Object[] args,
                                             boolean excludeSelf) throws Exception {
            ArrayList results = new ArrayList();
            Object target;
            synchronized (handlers) {
                target = handlers.get(serviceName);
            }
            if (excludeSelf || target == null) {
                return results;
            }
            Method[] methods = target.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(methodName)
                    && methods[i].getParameterTypes().length == args.length) {
                    try {
                        results.add(methods[i].invoke(target, args));
                    } catch (InvocationTargetException e) {
                        if (e.getCause() instanceof Exception) {
                            throw (Exception) e.getCause();
                        }
                        throw e;
                    }
                    return results;
                }
            }
            throw new NoSuchMethodException(serviceName + "." + methodName);
        }
    }
}

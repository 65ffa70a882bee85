// Stand-in, written for this project, for JBoss 4.0.2's RMI invoker
// (org.jboss.invocation.jrmp.server.JRMPInvoker in jboss.jar, which no registry serves): exports an
// org.jboss.invocation.Invoker over RMI and puts a JRMPInvokerProxy for it in the Registry under this
// service's name, where the served GenericProxyFactory finds it. Each call names its target by the
// Registry key the proxy carries; the invoker calls invoke(Invocation) on that MBean and answers a
// MarshalledObject of the result (the served JRMPInvokerProxy unwraps it). Exceptions travel back
// as thrown.
package org.jboss.invocation.jrmp.server;

import java.net.InetAddress;
import java.rmi.MarshalledObject;
import java.rmi.server.UnicastRemoteObject;

import javax.management.ObjectName;

import org.jboss.invocation.Invocation;
import org.jboss.invocation.Invoker;
import org.jboss.invocation.jrmp.interfaces.JRMPInvokerProxy;
import org.jboss.mx.util.JMXExceptionDecoder;
import org.jboss.system.Registry;
import org.jboss.system.ServiceMBeanSupport;

public class JRMPInvoker extends ServiceMBeanSupport implements JRMPInvokerMBean {

    static final String[] INVOKE_SIGNATURE = {Invocation.class.getName()};

    private RemoteInvoker remote;

    protected void startService() throws Exception {
        remote = new RemoteInvoker();
        Invoker stub = (Invoker) UnicastRemoteObject.exportObject(remote, 0);
        Registry.bind(getServiceName(), new JRMPInvokerProxy(stub));
    }

    protected void stopService() throws Exception {
        Registry.unbind(getServiceName());
        UnicastRemoteObject.unexportObject(remote, true);
    }

    /** Calls invoke(Invocation) on target, rethrowing what the MBean threw. */
    static Object invokeTarget(javax.management.MBeanServer server, ObjectName target, Invocation invocation)
        throws Exception {
        try {
            return server.invoke(target, "invoke", new Object[] {invocation}, INVOKE_SIGNATURE);
        } catch (Exception e) {
            Throwable t = JMXExceptionDecoder.decode(e);
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw e;
        }
    }

    /**
     * The exported object. It is not named JRMPInvoker, so RMI makes a dynamic stub for it instead
     * of the served pre-generated JRMPInvoker_Stub.
     */
    private class RemoteInvoker implements Invoker {

        public String getServerHostName() throws Exception {
            return InetAddress.getLocalHost().getHostName();
        }

        public Object invoke(Invocation invocation) throws Exception {
            ObjectName target = (ObjectName) Registry.lookup(invocation.getObjectName());
            return new MarshalledObject(invokeTarget(getServer(), target, invocation));
        }
    }
}

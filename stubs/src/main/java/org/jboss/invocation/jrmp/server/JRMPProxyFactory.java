// Stand-in, written for this project, for JBoss 4.0.2's proxy factory for RMI invokers
// (org.jboss.invocation.jrmp.server.JRMPProxyFactory in jboss.jar, which no registry serves): builds
// a proxy of ExportedInterface with the served GenericProxyFactory on the invoker InvokerName and
// binds it in JNDI at JndiName. Calls on the proxy come to this service (its name is the Registry
// entry the proxy carries), which pins each call's method to the exported interface's method of the
// same hash and hands the call to TargetName's invoke(Invocation).
package org.jboss.invocation.jrmp.server;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;
import javax.naming.InitialContext;

import org.jboss.invocation.Invocation;
import org.jboss.invocation.InvokerInterceptor;
import org.jboss.invocation.MarshalledInvocation;
import org.jboss.proxy.ClientMethodInterceptor;
import org.jboss.proxy.GenericProxyFactory;
import org.jboss.system.Registry;
import org.jboss.system.ServiceMBeanSupport;

public class JRMPProxyFactory extends ServiceMBeanSupport implements JRMPProxyFactoryMBean {

    private ObjectName invokerName;
    private ObjectName targetName;
    private String jndiName;
    private Class exportedInterface;
    private Map methodMap;

    public ObjectName getInvokerName() {
        return invokerName;
    }

    public void setInvokerName(ObjectName name) {
        invokerName = name;
    }

    public ObjectName getTargetName() {
        return targetName;
    }

    public void setTargetName(ObjectName name) {
        targetName = name;
    }

    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName(String name) {
        jndiName = name;
    }

    public Class getExportedInterface() {
        return exportedInterface;
    }

    public void setExportedInterface(Class exportedInterface) {
        this.exportedInterface = exportedInterface;
    }

    protected void startService() throws Exception {
        Map map = new HashMap();
        Method[] methods = exportedInterface.getMethods();
        for (int i = 0; i < methods.length; i++) {
            map.put(new Long(MarshalledInvocation.calculateHash(methods[i])), methods[i]);
        }
        methodMap = map;
        // GenericProxyFactory names the target by the hash of the name it is given.
        Registry.bind(new Integer(getServiceName().hashCode()), getServiceName());
        ArrayList interceptors = new ArrayList();
        interceptors.add(ClientMethodInterceptor.class);
        interceptors.add(InvokerInterceptor.class);
        Object proxy = new GenericProxyFactory().createProxy(null, getServiceName(), invokerName, jndiName,
            null, interceptors, exportedInterface.getClassLoader(), new Class[] {exportedInterface});
        new InitialContext().rebind(jndiName, proxy);
    }

    protected void stopService() throws Exception {
        new InitialContext().unbind(jndiName);
        Registry.unbind(new Integer(getServiceName().hashCode()));
    }

    public Object invoke(Invocation invocation) throws Exception {
        if (invocation instanceof MarshalledInvocation) {
            // The client hashed the interface's method; resolve it before the target sets its own map.
            ((MarshalledInvocation) invocation).setMethodMap(methodMap);
            invocation.getMethod();
        }
        return JRMPInvoker.invokeTarget(getServer(), targetName, invocation);
    }
}

// Stand-in, written for this project, for JBoss 4.0.2's base EJB interceptor
// (org.jboss.ejb.plugins.AbstractInterceptor in jboss.jar, which no registry serves): passes every
// call on to the next interceptor; the lifecycle does nothing.
package org.jboss.ejb.plugins;

import org.jboss.ejb.Container;
import org.jboss.ejb.Interceptor;
import org.jboss.invocation.Invocation;

public abstract class AbstractInterceptor implements Interceptor {

    protected Interceptor nextInterceptor;
    protected Container container;

    public void setNext(Interceptor interceptor) {
        nextInterceptor = interceptor;
    }

    public Interceptor getNext() {
        return nextInterceptor;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    public Container getContainer() {
        return container;
    }

    public void create() throws Exception {
    }

    public void start() throws Exception {
    }

    public void stop() {
    }

    public void destroy() {
    }

    public Object invoke(Invocation mi) throws Exception {
        return getNext().invoke(mi);
    }

    public Object invokeHome(Invocation mi) throws Exception {
        return getNext().invokeHome(mi);
    }
}

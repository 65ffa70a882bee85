// Stand-in, written for this project, for JBoss 4.0.2's EJB container interceptor interface
// (org.jboss.ejb.Interceptor in jboss.jar, which no registry serves).
package org.jboss.ejb;

import org.jboss.invocation.Invocation;

public interface Interceptor {

    void setNext(Interceptor interceptor);

    Interceptor getNext();

    void setContainer(Container container);

    Container getContainer();

    void create() throws Exception;

    void start() throws Exception;

    void stop();

    void destroy();

    Object invoke(Invocation mi) throws Exception;

    Object invokeHome(Invocation mi) throws Exception;
}

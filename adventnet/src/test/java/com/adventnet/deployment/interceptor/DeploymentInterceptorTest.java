/*
 * Checks that create turns DeploymentInterceptor's static registry of class names into
 * interceptors, linked directly after it and ahead of its former next. A real Container with a
 * recording class loader shows which names get loaded, and Bean ends the chain. The shared calls
 * list shows the order in which invoke passes through. Because both the registry and calls are
 * static, each test clears them afterwards.
 */
package com.adventnet.deployment.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.ejb.Container;
import org.jboss.ejb.Interceptor;
import org.jboss.ejb.plugins.AbstractInterceptor;
import org.jboss.invocation.Invocation;
import org.junit.After;
import org.junit.Test;

/** The test plays the EJB container: it builds the chain and calls through it. */
public class DeploymentInterceptorTest {

    /**
     * Shared by every interceptor instance and cleared after each test.
     */
    static final List<String> calls = new ArrayList<String>();

    public static class First extends AbstractInterceptor {
        public Object invoke(Invocation mi) throws Exception {
            calls.add("First");
            return getNext().invoke(mi);
        }
    }

    /**
     * Overrides invoke without calling super, so only "Second" is recorded for it.
     */
    public static class Second extends First {
        public Object invoke(Invocation mi) throws Exception {
            calls.add("Second");
            return getNext().invoke(mi);
        }
    }

    /**
     * Ends the chain: it returns "done" without calling a next interceptor.
     */
    static class Bean extends AbstractInterceptor {
        public Object invoke(Invocation mi) {
            calls.add("Bean");
            return "done";
        }
    }

    /**
     * The class names requested from the container's class loader, in the order requested.
     */
    private final List<String> loaded = new ArrayList<String>();
    private final Bean bean = new Bean();

    private DeploymentInterceptor chain() {
        Container container = new Container();
        // Delegates to the test's own loader, recording each name first.
        container.setClassLoader(new ClassLoader(getClass().getClassLoader()) {
            public Class loadClass(String name) throws ClassNotFoundException {
                loaded.add(name);
                return super.loadClass(name);
            }
        });
        DeploymentInterceptor interceptor = new DeploymentInterceptor();
        interceptor.setContainer(container);
        interceptor.setNext(bean);
        return interceptor;
    }

    /**
     * The registry is static, so every name a test may have added, including the unloadable one,
     * is removed and the next test starts from an empty registry.
     */
    @After
    public void unregister() {
        DeploymentInterceptor.removeInterceptor(First.class.getName());
        DeploymentInterceptor.removeInterceptor(Second.class.getName());
        DeploymentInterceptor.removeInterceptor("no.such.Interceptor");
        calls.clear();
    }

    @Test
    public void registeredInterceptorsAreLinkedOnceInOrderBeforeTheFormerNext() throws Exception {
        DeploymentInterceptor.addInterceptor(First.class.getName());
        DeploymentInterceptor.addInterceptor(Second.class.getName());
        // First is registered twice; the assertions below show it is loaded and linked only once,
        // ahead of Second.
        DeploymentInterceptor.addInterceptor(First.class.getName());
        DeploymentInterceptor interceptor = chain();
        interceptor.create();
        assertEquals(Arrays.asList(First.class.getName(), Second.class.getName()), loaded);
        assertEquals("done", interceptor.invoke(null));
        assertEquals(Arrays.asList("First", "Second", "Bean"), calls);
        // getNext() is First and its next is Second, whose next must be the former next, bean.
        Interceptor second = interceptor.getNext().getNext();
        assertSame(bean, second.getNext());
        // The inserted interceptors share the outer interceptor's container.
        assertSame(interceptor.getContainer(), second.getContainer());
    }

    @Test
    public void aClassThatCannotBeLoadedStopsCreate() throws Exception {
        DeploymentInterceptor.addInterceptor(First.class.getName());
        DeploymentInterceptor.addInterceptor("no.such.Interceptor");
        DeploymentInterceptor interceptor = chain();
        try {
            interceptor.create();
            fail("create went on without no.such.Interceptor");
        } catch (ClassNotFoundException expected) {
        }
        // Nothing is linked when any class fails to load, not even First, which loaded fine.
        assertSame(bean, interceptor.getNext());
    }
}

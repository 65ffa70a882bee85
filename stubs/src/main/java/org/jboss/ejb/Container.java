// Stand-in, written for this project, for JBoss 4.0.2's EJB container (org.jboss.ejb.Container in
// jboss.jar, which no registry serves): only the class loader its interceptors read.
package org.jboss.ejb;

public class Container {

    private ClassLoader classLoader;

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}

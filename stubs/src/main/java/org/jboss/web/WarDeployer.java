// Stand-in, written for this project, for the JBoss 4.0.2 web container's war deployer (the Tomcat
// service, which no registry serves): takes .war deployments so that the MainDeployer does not leave
// them waiting for a deployer; it runs no web application.
package org.jboss.web;

import org.jboss.deployment.DeploymentInfo;
import org.jboss.deployment.SubDeployerSupport;

public class WarDeployer extends SubDeployerSupport implements WarDeployerMBean {

    public WarDeployer() {
        setSuffixes(new String[] {".war"});
        setRelativeOrder(RELATIVE_ORDER_600);
    }

    public boolean accepts(DeploymentInfo di) {
        String url = di.url.toString().toLowerCase();
        return url.endsWith(".war") || url.endsWith(".war/");
    }

    /** The jars inside a war belong to the web application, not to the MainDeployer. */
    protected void processNestedDeployments(DeploymentInfo di) {
    }
}

#!/bin/sh
# The deployment tool: deploymenttool.sh -o <operation> <package or application> [-s host:jndiport],
# -u host[:webport] <package>, -x <package> <dir>, -c <dir> <package>.
# The kernel's classes log through java.util.logging, as in run.sh (no log4j set-up here).
LIB=$(cd "$(dirname "$0")/../lib" && pwd)
exec java -cp "$LIB/*" -Djava.naming.factory.initial=org.jnp.interfaces.NamingContextFactory \
    -Dorg.jboss.logging.Logger.pluginClass=org.jboss.logging.JDK14LoggerPlugin \
    com.adventnet.j2ee.deployment.util.DeploymentTool "$@"

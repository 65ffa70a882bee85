#!/bin/sh
# The deployment tool: deploymenttool.sh -o <operation> <package or application> [-s host:jndiport],
# -u host[:webport] <package>, -x <package> <dir>, -c <dir> <package>.
LIB=$(cd "$(dirname "$0")/../lib" && pwd)
exec java -cp "$LIB/*" -Djava.naming.factory.initial=org.jnp.interfaces.NamingContextFactory \
    com.adventnet.j2ee.deployment.util.DeploymentTool "$@"

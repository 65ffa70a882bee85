#!/bin/sh
# Starts the server (org.jboss.Main with this server type). It works in the server home, the
# directory above bin/, whatever directory it is called from: the StoreURL in
# server/default/conf/jboss-service.xml and the log path in conf/logging.properties are relative
# to it. The kernel's shutdown hook would halt the VM when done (jboss.shutdown.forceHalt), before
# the server's own hook that runs it can report the end of the shutdown.
cd "$(dirname "$0")/.." || exit 1
JBOSS_HOME=$(pwd)
mkdir -p server/default/log
exec java $JAVA_OPTS -cp "$JBOSS_HOME/lib/*" \
    -Djboss.home.dir="$JBOSS_HOME" \
    -Djboss.server.type=com.adventnet.j2ee.deployment.system.AdventNetServerImpl \
    -Dtier-type=BE -Dtier-id=BE1 \
    -Djava.util.logging.config.file="$JBOSS_HOME/server/default/conf/logging.properties" \
    -Dorg.jboss.logging.Logger.pluginClass=org.jboss.logging.JDK14LoggerPlugin \
    -Djboss.shutdown.forceHalt=false \
    org.jboss.Main "$@"

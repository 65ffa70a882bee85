// Stand-in, written for this project, for JBoss 4.0.2's naming service (org.jnp.server.Main /
// NamingService in jnpserver.jar, which no registry serves): makes the in-memory NamingServer the
// local JNDI server of this VM, exports it over RMI on RmiPort, and answers each connection to Port
// with a java.rmi.MarshalledObject of its stub, which is what the served jnp client
// (org.jnp.interfaces.NamingContext) reads from the bootstrap port.
package org.jnp.server;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.MarshalledObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.system.ServiceMBeanSupport;
import org.jnp.interfaces.NamingContext;

public class NamingService extends ServiceMBeanSupport implements NamingServiceMBean {

    private static Logger logger = Logger.getLogger(NamingService.class.getName());

    private int port = 1099;
    private int rmiPort = 1098;
    private NamingServer naming;
    private ServerSocket bootstrap;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getRmiPort() {
        return rmiPort;
    }

    public void setRmiPort(int port) {
        rmiPort = port;
    }

    protected void startService() throws Exception {
        naming = new NamingServer();
        NamingContext.setLocal(naming);
        final MarshalledObject stub = new MarshalledObject(UnicastRemoteObject.exportObject(naming, rmiPort));
        bootstrap = new ServerSocket(port);
        Thread t = new Thread("JNDI bootstrap " + port) {
            public void run() {
                while (true) {
                    Socket s;
                    try {
                        s = bootstrap.accept();
                    } catch (IOException e) {
                        return; // closed by stopService
                    }
                    try {
                        ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
                        out.writeObject(stub);
                        out.close();
                    } catch (IOException e) {
                        logger.log(Level.FINE, "Bootstrap reply failed", e);
                    } finally {
                        try {
                            s.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        logger.info("Naming listening on port " + port + ", RMI port " + rmiPort);
    }

    protected void stopService() throws Exception {
        bootstrap.close();
        UnicastRemoteObject.unexportObject(naming, true);
        NamingContext.setLocal(null);
    }
}

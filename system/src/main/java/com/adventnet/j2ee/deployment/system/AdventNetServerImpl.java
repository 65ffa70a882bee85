/*
 * Starts the application server after a license check and a port check, and swaps the inherited
 * JVM shutdown hook for its own so that a deployment-manager shutdown runs before the inherited
 * shutdown logic. start() runs the license steps, then ResourceCheck.checkPorts(), then
 * super.start(); an exception on that path leads to shutdown(). setupShutdownHook() captures the
 * inherited hook by reflection into superShutdownHook, and both shutdown paths run it after
 * localShutdown(). shutdown() and the inner hook class share the locked and alreadyShutDown flags
 * under the instance monitor, so only one of them runs the sequence.
 */
package com.adventnet.j2ee.deployment.system;

import com.adventnet.logging.LogManager;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.jboss.system.server.ServerImpl;

public class AdventNetServerImpl extends ServerImpl {
    
    /**
     * JMX name of the MBean whose shutDown operation localShutdown() invokes before the inherited
     * hook runs.
     */
    private String deploymentManager = "adventnet.deployment:service=DeploymentManager";
    /**
     * Built in the field initializer with this, so each instance owns one hook object;
     * setupShutdownHook() registers it with the runtime.
     */
    private AdventNetShutdownHook hook = new AdventNetShutdownHook(this);
    /**
     * The inherited hook as captured by setupShutdownHook(); while it is null the shutdown paths
     * look it up again and skip localShutdown().
     */
    Thread superShutdownHook;
    /**
     * Set only by shutdown() after its sequence finishes, so the hook started by its System.exit
     * returns at once.
     */
    boolean alreadyShutDown;
    
    /**
     * Set by whichever of shutdown() or the hook claims the sequence first; the other then returns
     * without running it.
     */
    boolean locked;
    
    private static Logger log = Logger.getLogger(AdventNetServerImpl.class.getName());

    // Static --------------------------------------------------------

    static {
        log.info("AdventNet Server Implementation.");
    }

    static private AdventNetServerImpl serverImpl;
    /**
     * Each construction overwrites the static, so getServerImpl() returns the most recently built
     * instance, or null before any is built.
     */
    public AdventNetServerImpl() {
        serverImpl = this;
    }
    
    static public AdventNetServerImpl getServerImpl() {
        return serverImpl;
    }
    
    public void start() throws Exception{
        try{
            // Output redirection is off while the license messages print and is switched back on
            // before the port check.
            LogManager.reDirectSystemOut(false);
            
            Wield w = Wield.getInstance();
            
            String jbossHome = System.getProperty("jboss.home.dir");
            String evalXmlFile = jbossHome + File.separatorChar + "lib" + File.separatorChar +"Free.xml";
            
            System.setProperty("IsWeb","true");
            w.validateInvoke("License Agreement",jbossHome,false,"lib",true) ;
            
            // When isBare() is false, the run goes on only if lib/Free.xml exists under the home
            // directory; without it the JVM exits with status 0 before any service starts.
            if(!w.isBare()){
                
                File f = new File(evalXmlFile);
                if(f.exists()){
                    Validation valid = Validation.getInstance();
                    boolean success = valid.doValidation(jbossHome, "Evaluation User", evalXmlFile, false);
                    
                    if(success) {
                        ConsoleOut.println("Your license has expired. Moving to free edition");
                        valid.copyLicenseFile(jbossHome,evalXmlFile);
                    }
                } else {
                    System.exit(0);
                }
            } else {
                // A null user type becomes an empty string so the equals checks cannot throw;
                // types other than R and F print nothing.
                String type = w.getUserType();
                type = (type==null)?"":type;
                if(type.equals("R")){
                    ConsoleOut.println("This copy is licensed to " + w.getCompanyName() + "\n");
                }else if(type.equals("F")){
                    ConsoleOut.println("Free edition...\n");
                }
            }
            LogManager.reDirectSystemOut(true);
            // The port check runs before super.start(), so a busy or invalid port ends the JVM
            // through ResourceCheck's System.exit(-1) before any service starts; that exit does
            // not reach the catch below.
            ResourceCheck.checkPorts();
            super.start();
        } catch(Exception ex){
            log.log(Level.SEVERE, ex.getMessage(), ex);
            ConsoleOut.println("Failed to start the server. Please refer logs for more details");
            // A failure above hands off to shutdown(), which stops services on its own thread and
            // then exits the JVM.
            shutdown();
        }
    }
    
    // reads the private shutdown hook field of ServerImpl via reflection
    final Thread getSuperShutdownHook() {
        try {
            // getClass() is used, so for a subclass of this class the lookup lands on this class,
            // finds no such field and returns null.
            Class serverImpl = getClass().getSuperclass();
            Field shutdownHook = serverImpl.getDeclaredField("shutdownHook");
            shutdownHook.setAccessible(true);
            return (Thread) shutdownHook.get(this);
        }
        catch (Exception ex) {
            // Any reflection failure yields null, which callers treat as having no inherited hook.
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Removing the inherited hook before adding this one means the inherited logic runs only when
     * called from this class; with a null lookup only the add step runs. Calling this twice, or
     * during JVM shutdown, makes the runtime throw, which the catch only logs.
     */
    public void setupShutdownHook() {
        log.info("setupShutdownHook called");
        try {
            Runtime rt = Runtime.getRuntime();
            superShutdownHook = getSuperShutdownHook();
            if (superShutdownHook != null) {
                rt.removeShutdownHook(superShutdownHook);
            }
            rt.addShutdownHook(hook);
            log.info("Successfully setup the shutdown hook");
        }
        catch (Exception e){
            log.severe("Shutdown hook setup failed"); // No I18N
            log.log(Level.SEVERE, e.getMessage(), e);
        }
    }
    
    /**
     * shutdown() calls System.exit, which also starts this hook. The alreadyShutDown and locked
     * checks, made under the server's lock, keep the shutdown sequence from running twice, and a
     * hook started while shutdown() runs waits for it to end.
     */
    private static class AdventNetShutdownHook extends Thread {
        private final AdventNetServerImpl server;
        
        private AdventNetShutdownHook(AdventNetServerImpl server) {
            this.server = server;
        }
        
        public void run()
        {
            try {
                // Unlike shutdown(), this path never sets alreadyShutDown and never calls
                // System.exit, since the JVM is already exiting when a hook runs.
                synchronized (server) {
                    if (server.alreadyShutDown) {
                        return;
                    }
                    if (server.locked) {
                        System.out.println("Already locked.++");
                        return;
                    }
                
                    server.locked = true; // lock it
                
                    System.out.println("Shutdown Hook called.");
                    // localShutdown() runs only when the inherited hook was captured earlier;
                    // otherwise the hook is fetched again and run without the deployment-manager
                    // step.
                    if (server.superShutdownHook != null) {
                        server.localShutdown();
                        server.superShutdownHook.run();
                    }
                    else {
                        Thread t = server.getSuperShutdownHook();
                        if (t != null) {
                            t.run();
                        }
                    }
                    ConsoleOut.println("\nServer shutdown complete");
                }
            }
            catch (Exception e) {
                System.err.println("Error while shutting down");
                e.printStackTrace();
            }
        }
    }
    
    final void localShutdown() throws java.lang.IllegalStateException {
        ObjectName deploymentManagerName = null;
        try {
            deploymentManagerName = new ObjectName(deploymentManager);
        }
        catch (Exception e) {
            System.err.println("ObjectName creation failed");
            e.printStackTrace();
        }
        
        // Scans every registered MBean server for one whose default domain is jboss; server is
        // reset to null after each miss, so an unmatched search leaves it null.
        ArrayList serverList = MBeanServerFactory.findMBeanServer(null);
        MBeanServer server  = null;
        Iterator it = serverList.iterator();
        while (it.hasNext()) {
            server = (MBeanServer)it.next();
            String domain = server.getDefaultDomain();
            if (domain!= null && domain.equals("jboss")) {
                System.out.println("Found server");
                break;
            }
            server = null;
        }
        
        try {
            // Any exception from this call is printed and swallowed, so the caller still goes on
            // to run the inherited hook.
            server.invoke(deploymentManagerName, "shutDown", null, null);
        }
        catch(Exception ex) {
            System.err.println("localShutdown failed");
            ex.printStackTrace();
        }
        
    }
    public void shutdown() throws java.lang.IllegalStateException {
        // The sequence runs on a new thread, so shutdown() returns at once and its caller does not
        // wait for services to stop.
        Thread t = new Thread() {
            public void run() {
                // The lock is let go before System.exit, whose hook takes it.
                synchronized (AdventNetServerImpl.this) {
                    if (locked) {
                        System.out.println("Already locked.");
                        return;
                    }
                    locked = true;
                    System.out.println("Normal Shutdown.");
                    if (superShutdownHook != null) {
                        localShutdown();
                        superShutdownHook.run();
                    }
                    else {
                        Thread t = getSuperShutdownHook();
                        if (t != null) {
                            t.run();
                        }
                    }
                
                    // Set inside the monitor so the hook started by the exit below sees it and
                    // skips a second run.
                    alreadyShutDown = true;
                }
                ConsoleOut.println("\nServer shutdown complete");
                // The exit status is 0 even when shutdown() was reached from start()'s failure
                // path.
                System.exit(0);
            }
        };
        t.start();
    }
}

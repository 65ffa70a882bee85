/*
 * Exercises the deployment manager's operations end to end through the MBean server. These include
 * install, deploy, undeploy and uninstall by path and by name, the query operations, rollback of
 * failures, and refusals during startup and after shutdown. Test packages are generated into a
 * temporary folder. Each test checks the visible effects: Application rows, registered Tracked
 * MBeans, the kernel's deployment list, extracted directories and the Client.jnlp file. Lifecycle
 * order is collected in the tracked.events system property, and deployment notifications are kept
 * in notes for per-application phase checks.
 */
package com.adventnet.j2ee.deployment.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.j2ee.deployment.service.internal.DeploymentNotifier;
import com.adventnet.j2ee.deployment.service.internal.StartupParams;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.Notification;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The application jobs through DeploymentManagerService on one server started in this VM. Each
 * test uses its own application names; the shutDown test sorts last, as nothing runs after it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApplicationJobsTest {

    /**
     * One temporary folder for the whole class, holding the server home and the generated
     * packages.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static TestServer ts;
    static MBeanServer server;
    static File pkgs;
    static final List<Object[]> notes = new ArrayList<Object[]>();

    @BeforeClass
    public static void start() throws Exception {
        ts = new TestServer(tmp.newFolder("home"));
        server = ts.startInProcess();
        pkgs = tmp.newFolder("pkgs");
        // Each DEPLOYMENT notification carries an Object[] whose element 0 is the
        // DeploymentNotificationInfo and element 1 the phase number. Phase 14 appends
        // "appCreated," to tracked.events, which places it in order among the other lifecycle
        // entries in that property.
        DeploymentNotifier.getNotifier().addNotificationListener((Notification n, Object hb) -> {
            if (DeploymentNotifier.DEPLOYMENT.equals(n.getType())) {
                Object[] note = (Object[]) n.getUserData();
                notes.add(note);
                if (note[1].equals(14)) {
                    System.setProperty("tracked.events", System.getProperty("tracked.events", "") + "appCreated,");
                }
            }
        }, null, null);
    }

    /**
     * The signature is built from the argument types, with Boolean as "boolean" and everything
     * else as String. For example, call("isDeployed", "shopSvc", "BE1") invokes the two-String
     * overload. MBeanException is unwrapped so tests see the operation's own exception and
     * message.
     */
    static Object call(String op, Object... args) throws Exception {
        String[] sig = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            sig[i] = args[i] instanceof Boolean ? "boolean" : String.class.getName();
        }
        try {
            return server.invoke(TestServer.MANAGER, op, args, sig);
        } catch (MBeanException ex) {
            throw ex.getTargetException();
        }
    }

    /**
     * Returns the refusal message. fail throws, so the final return only satisfies the compiler.
     */
    static String refused(String op, Object... args) throws Exception {
        try {
            call(op, args);
        } catch (Exception ex) {
            return ex.getMessage();
        }
        fail(op + " was not refused");
        return null;
    }

    /**
     * Passes when the message contains the text anywhere, not only on exact equality.
     */
    static void assertRefused(String message, String op, Object... args) throws Exception {
        String got = refused(op, args);
        assertTrue(op + ": " + got, got != null && got.contains(message));
    }

    /**
     * The false flag builds a package whose service starts normally; the rollback test passes true
     * to get one whose startService fails with "startService failed as asked".
     */
    static String eear(String name, String... depends) throws Exception {
        return Packages.eear(pkgs, name, false, depends).getPath();
    }

    /**
     * Returns null when no Application row exists, as the rollback and startup tests rely on.
     */
    static Row app(String name) throws Exception {
        return ((DataObject) call("getCompleteApplicationInfo", name, false)).getFirstRow("Application");
    }

    static String status(String name) throws Exception {
        return (String) app(name).get("STATUS");
    }

    /**
     * An application counts as tracked while its Tracked MBean is registered.
     */
    static boolean tracked(String name) {
        return server.isRegistered(TestServer.name("test:service=Tracked,app=" + name));
    }

    /**
     * Looks for the "/name.eear/" path segment in the MainDeployer's listing.
     */
    static boolean inKernel(String name) throws Exception {
        return server.invoke(TestServer.name("jboss.system:service=MainDeployer"), "listDeployedAsString", null, null)
                .toString().contains("/" + name + ".eear/");
    }

    static String jnlp() throws Exception {
        return new String(Files.readAllBytes(new File(ts.serverHome, "deploy/jnlp.war/Client.jnlp").toPath()), StandardCharsets.UTF_8);
    }

    static File extracted(String name) {
        return new File(ts.serverHome, "extracted/" + name + ".eear");
    }

    /**
     * The phases for one application in the order they arrived; notes without an info object are
     * skipped.
     */
    static List<Integer> phases(String appName) {
        List<Integer> phases = new ArrayList<Integer>();
        for (Object[] n : notes) {
            if (n[0] != null && appName.equals(((DeploymentNotificationInfo) n[0]).getApplicationName())) {
                phases.add((Integer) n[1]);
            }
        }
        return phases;
    }

    /** The column's values in the table's rows, sorted. */
    static List<String> names(Object dataObject, String table, String column) {
        List<String> names = new ArrayList<String>();
        for (Iterator it = ((DataObject) dataObject).getRows(table); it.hasNext();) {
            names.add((String) ((Row) it.next()).get(column));
        }
        Collections.sort(names);
        return names;
    }

    interface Job {
        void run() throws Exception;
    }

    /**
     * Resets the property first, so the result holds only the entries the job produced.
     */
    static String events(Job job) throws Exception {
        System.setProperty("tracked.events", "");
        job.run();
        return System.getProperty("tracked.events");
    }

    @Test
    public void installFromAFileExtractsRecordsStartsAndNotifies() throws Exception {
        String path = eear("shop");
        assertEquals("create,appCreated,start,", events(() -> call("install", path)));
        assertTrue(new File(extracted("shop"), "svc.ear/svc.sar/META-INF/jboss-service.xml").exists());
        assertEquals("DEPLOYED", status("shop"));
        assertTrue((Boolean) call("isDeployed", "shopSvc", "BE1"));
        assertTrue(tracked("shop") && inKernel("shop"));
        assertEquals("shopWeb", call("getModuleForContext", "shop"));
        assertTrue(jnlp(), jnlp().contains("href=\"/shop/client/shop-client.jar\""));
        // The notifications for shop must arrive in exactly this sequence.
        assertEquals(Arrays.asList(1, 2, 1, 2, 14, 3, 3, 15), phases("shop"));
        // A second install of the same package is refused.
        assertRefused("already installed", "install", path);
    }

    @Test
    public void installFromAnHttpUrlCopiesThePackageIntoTheApplicationsDirectory() throws Exception {
        File pkg = Packages.eear(pkgs, "remote", false);
        // Port 0 lets the system pick a free port; the handler serves the package for any path.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            ex.sendResponseHeaders(200, pkg.length());
            Files.copy(pkg.toPath(), ex.getResponseBody());
            ex.close();
        });
        http.start();
        try {
            call("install", "http://127.0.0.1:" + http.getAddress().getPort() + "/pkg/remote.eear");
        } finally {
            http.stop(0);
        }
        // The copy is named after the URL's last segment, remote.eear.
        assertTrue(new File(StartupParams.directory, "remote.eear").isFile());
        assertTrue((Boolean) call("isDeployed", "remote"));
        assertTrue(tracked("remote"));
    }

    @Test
    public void aPlainModuleGoesStraightIntoTheKernelAndOutAgain() throws Exception {
        String sar = Packages.plainSar(pkgs, "plain").getPath();
        call("install", sar);
        assertTrue(tracked("plain"));
        // A plain module's uninstall and undeploy return an empty string.
        assertEquals("", call("uninstall", sar));
        assertFalse(tracked("plain"));
        call("deploy", sar);
        assertTrue(tracked("plain"));
        assertEquals("", call("undeploy", sar));
        assertFalse(tracked("plain"));
        // After undeploy no Application row remains for the plain module.
        assertNull(app("plain"));
    }

    @Test
    public void deployAndUndeployFollowTheDependencies() throws Exception {
        String base = eear("base");
        String user = eear("user", "base");
        call("install", base);
        call("install", user);
        // user depends on base, so base cannot be undeployed by path or by name while user is
        // deployed.
        assertRefused("dependent over base", "undeploy", base);
        assertRefused("dependent over base", "undeployByName", "base");
        // Refused calls add no events: the string holds user's stop and destroy, then base's.
        assertEquals("stop,destroy,stop,destroy,", events(() -> {
            call("undeployByName", "user");
            assertRefused("already undeployed", "undeployByName", "user");
            assertRefused("already undeployed", "undeploy", user);
            call("undeploy", base);
        }));
        assertEquals("UNDEPLOYED", status("base"));
        assertFalse(inKernel("base"));
        assertFalse(jnlp().contains("/base/client/"));
        // Redeploying user needs base deployed first.
        assertRefused("base is not deployed", "deploy", user);
        assertRefused("base is not deployed", "deployByName", "user");
        call("deployByName", "base");
        call("deploy", user);
        assertEquals("DEPLOYED", status("user"));
        // A redeployed application reports WARM, whereas a first install reports COLD.
        assertEquals("WARM", call("getStartupMode", "user"));
        assertTrue(tracked("user"));
        assertTrue(jnlp().contains("/user/client/user-client.jar"));
        assertRefused("already deployed", "deploy", user);
        assertRefused("already deployed", "deployByName", "base");
    }

    @Test
    public void uninstallRemovesRowsFilesAndJnlpEntries() throws Exception {
        String lib = eear("lib");
        call("install", lib);
        call("install", eear("app", "lib"));
        assertRefused("dependent over lib", "uninstallByName", "lib");
        call("undeployByName", "app");
        call("undeployByName", "lib");
        // The dependency check also applies to uninstall when both applications are undeployed.
        assertRefused("dependent over lib", "uninstall", lib);
        assertEquals("", call("uninstallByName", "app"));
        assertEquals("", call("uninstall", lib));
        call("install", eear("deployed"));
        // Uninstalling a deployed application stops and destroys it first.
        assertEquals("stop,destroy,", events(() -> call("uninstallByName", "deployed")));
        String again = eear("again");
        call("install", again);
        call("uninstall", again);
        // After uninstall the same package installs afresh, with the full create sequence.
        assertEquals("create,appCreated,start,", events(() -> call("install", again)));
        assertTrue(jnlp().contains("/again/client/again-client.jar"));
        for (String name : new String[] {"lib", "app", "deployed"}) {
            assertTrue(((DataObject) call("getCompleteApplicationInfo", name, true)).isEmpty());
            assertFalse(extracted(name).exists());
            assertFalse(jnlp().contains("/" + name + "/client/"));
            assertFalse(inKernel(name));
        }
        assertFalse(((Properties) call("getWebContexts")).containsKey("deployed"));
    }

    @Test
    public void theQueriesAnswerFromTheRecordedRows() throws Exception {
        call("install", eear("core"));
        call("install", eear("crm", "core"));
        Collection deployed = (Collection) call("listDeployed");
        assertTrue(deployed.toString(), deployed.toString().contains("APPLICATIONNAME=crm"));
        assertTrue(names(call("getApplications"), "Application", "APPLICATIONNAME").containsAll(Arrays.asList("core", "crm")));
        assertTrue((Boolean) call("isDeployed", "crm"));
        assertTrue((Boolean) call("isDeployed", "crmWeb", "BE1"));
        assertEquals(Arrays.asList("crmSvc", "crmWeb"), names(call("getModules", "crm"), "Module", "MODULENAME"));
        assertEquals(Arrays.asList("crmSvc", "crmWeb"), names(call("getModuleInstancesForApplication", "crm"), "ModuleInstance", "MODULENAME"));
        assertTrue(names(call("getModuleInstancesForTier", "BE1"), "ModuleInstance", "MODULENAME").contains("coreSvc"));
        assertEquals(Arrays.asList("core"), names(call("getDependenciesFor", "crm"), "Application", "APPLICATIONNAME"));
        assertEquals(Arrays.asList("crm"), names(call("getDependenciesOver", "core"), "Application", "APPLICATIONNAME"));
        assertEquals("COLD", call("getStartupMode", "crm"));
        assertEquals("COLD", call("getStartupMode", "crmSvc", "BE1"));
        assertEquals("crmWeb", ((Properties) call("getWebContexts")).getProperty("crm"));
        assertEquals("coreWeb", call("getModuleForContext", "core"));
        DataObject info = (DataObject) call("getCompleteApplicationInfo", "crm", true);
        assertEquals(3, names(info, "ModuleTier", "MODULENAME").size());
        assertEquals(Arrays.asList("crm"), names(info, "ModuleContext", "CONTEXT"));
        assertEquals(Arrays.asList("core"), names(info, "AppDependency", "DEPAPPLICATIONNAME"));
        // With false, getCompleteApplicationInfo leaves out the AppDependency rows that true
        // includes.
        assertTrue(names(call("getCompleteApplicationInfo", "crm", false), "AppDependency", "DEPAPPLICATIONNAME").isEmpty());
    }

    @Test
    public void aFailedInstallOrDeployIsRolledBack() throws Exception {
        String bad = Packages.eear(pkgs, "bad", true).getPath();
        // The failing start is followed by stop and destroy from the rollback, which also removes
        // every trace checked below.
        assertEquals("create,appCreated,start,stop,destroy,", events(() -> assertRefused("startService failed as asked", "install", bad)));
        assertNull(app("bad"));
        assertTrue(((DataObject) call("getModules", "bad")).isEmpty());
        assertFalse(inKernel("bad"));
        assertFalse(extracted("bad").exists());
        assertFalse(jnlp().contains("/bad/client/"));
        // A dependency on an application that is not installed is refused, and no row or extracted
        // directory is left.
        assertRefused("Dependent Application nobody is not installed", "install", eear("orphan", "nobody"));
        assertNull(app("orphan"));
        assertFalse(extracted("orphan").exists());

        String flaky = eear("flaky");
        call("install", flaky);
        call("undeployByName", "flaky");
        // Replaces the extracted service descriptor of the undeployed flaky with a failing one, so
        // the next deploy fails on the already-extracted copy.
        Files.copy(new File(Packages.tree(tmp.newFolder(), "flaky", true), "svc.ear/svc.sar/META-INF/jboss-service.xml").toPath(),
                new File(extracted("flaky"), "svc.ear/svc.sar/META-INF/jboss-service.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Deploy by name and by path each start, fail and roll back, leaving flaky UNDEPLOYED.
        assertEquals("create,start,stop,destroy,create,start,stop,destroy,", events(() -> {
            assertRefused("startService failed as asked", "deployByName", "flaky");
            assertRefused("startService failed as asked", "deploy", flaky);
        }));
        assertEquals("UNDEPLOYED", status("flaky"));
        assertFalse((Boolean) call("isDeployed", "flakyWeb", "BE1"));
        assertFalse(inKernel("flaky"));
        assertFalse(jnlp().contains("/flaky/client/"));
    }

    @Test
    public void operationsAreRefusedDuringStartup() throws Exception {
        String path = eear("early");
        // Simulates a server still starting; the finally block restores the flag for the later
        // tests.
        StartupParams.serverStarted = false;
        try {
            String msg = "Server startup in Progress. Please perform the operation after startup";
            assertEquals(msg, refused("install", path));
            assertEquals(msg, refused("deployByName", "early"));
            assertEquals(msg, refused("undeploy", path));
            assertEquals(msg, refused("uninstallByName", "early"));
        } finally {
            StartupParams.serverStarted = true;
        }
        // The refused install left no row behind.
        assertNull(app("early"));
    }

    /**
     * The z prefix makes this test sort last under NAME_ASCENDING.
     */
    @Test
    public void zShutDownStopsTheApplicationsAndRefusesLaterOperations() throws Exception {
        String path = eear("last");
        call("install", path);
        int deployed = ((Collection) call("listDeployed")).size();
        // One stop and destroy pair is expected for each deployed application.
        assertEquals("stop,destroy,".repeat(deployed), events(() -> call("shutDown")));
        assertFalse(tracked("last"));
        // The stored status stays DEPLOYED after shutdown.
        assertEquals("DEPLOYED", status("last"));
        assertEquals("Server shutdown in Progress", refused("install", eear("later")));
        assertEquals("Server shutdown in Progress", refused("undeployByName", "last"));
        assertEquals("Server shutdown in Progress", refused("deploy", path));
        assertEquals("Server shutdown in Progress", refused("uninstall", path));
    }
}

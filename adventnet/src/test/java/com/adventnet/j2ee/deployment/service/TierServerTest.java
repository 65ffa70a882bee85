/*
 * Starts a real server in a child JVM as tier FE1 of type FE, then checks that deployment calls
 * made on it over JNDI leave no trace. TestServer builds the server home, and a packaged "shop"
 * application is placed in its applications folder before start. The test waits for "Server
 * Started." in the console file. It looks up DeploymentManager at the child's naming port,
 * installs a second package "tier" and undeploys shop, expecting an empty answer. After the child
 * has exited, no extracted folder may remain, and the server's file database must hold no
 * Application row for either name.
 */
package com.adventnet.j2ee.deployment.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.jboss.Main;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A server of another tier than BE, started as TestServer starts one but with tier-type FE. */
public class TierServerTest {

    /**
     * JUnit gives each test a fresh temporary directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anFEServerStartsAndItsOperationsDoNothing() throws Exception {
        TestServer server = new TestServer(tmp.newFolder());
        Packages.eear(new File(server.serverHome, "applications"), "shop", false);
        File console = tmp.newFile();
        // The child uses this VM's java binary and classpath; stderr is merged into stdout and
        // written to one file, so the wait loop below sees all output in one place.
        Process process = new ProcessBuilder(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "-Djboss.home.dir=" + server.home,
                "-Djboss.server.type=com.adventnet.j2ee.deployment.system.AdventNetServerImpl", "-Dtier-type=FE", "-Dtier-id=FE1",
                "-Djboss.shutdown.forceHalt=false", "-Dorg.jboss.logging.Logger.pluginClass=org.jboss.logging.JDK14LoggerPlugin", Main.class.getName())).directory(server.home).redirectErrorStream(true).redirectOutput(console).start();
        try {
            // The condition re-reads the whole file before each pass and the loop sleeps 200 ms
            // between passes; the assertion fails, with the console text as its message, once the
            // child has died or 60 seconds have passed, so a failed start ends the test instead of
            // hanging it.
            for (long end = System.currentTimeMillis() + 60000; !new String(Files.readAllBytes(console.toPath()), StandardCharsets.UTF_8)
                    .contains("Server Started."); Thread.sleep(200)) {
                assertTrue(new String(Files.readAllBytes(console.toPath()), StandardCharsets.UTF_8),
                        process.isAlive() && System.currentTimeMillis() < end);
            }
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
            env.put(Context.PROVIDER_URL, "localhost:" + server.namingPort);
            DeploymentManager manager = (DeploymentManager) new InitialContext(env).lookup("DeploymentManager");
            manager.install(Packages.eear(tmp.newFolder(), "tier", false).getPath());
            assertEquals("", manager.undeployByName("shop"));
        } finally {
            // The finally block stops the child even when an assertion fails, and waitFor makes
            // the checks below run only after the process has ended.
            process.destroy();
            process.waitFor();
        }
        assertEquals(0, new File(server.serverHome, "extracted").list().length);
        // Set before this VM's first DataAccess call, so the rows are read from the file database
        // under the server's data folder.
        System.setProperty("deployment.db.url", "jdbc:h2:file:" + server.serverHome + "/data/deploymentdb");
        for (String name : new String[] {"shop", "tier"}) {
            Row app = new Row("Application");
            app.set("APPLICATIONNAME", name);
            assertTrue(name, DataAccess.get("Application", app).isEmpty());
        }
    }
}

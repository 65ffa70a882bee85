/*
 * Starts the server in a child process, as users start it, and checks what carries over between
 * starts. That covers packages in applications, applications installed from elsewhere, dependency
 * order and the unclean-shutdown notice. It also covers the lock file and the statuses stored in
 * the deployment database.
 */
package com.adventnet.j2ee.deployment.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.j2ee.deployment.util.DeploymentTool;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The server started as its users start it, in a child process. */
public class ServerStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPackageInApplicationsIsInstalledAtStartAndDeployedAgainAtTheNext() throws Exception {
        // The temporary root serves as the server home, so each test gets a fresh copy.
        TestServer server = new TestServer(tmp.getRoot());
        // Placed in applications before the first start, to be installed when the server starts.
        Packages.eear(new File(server.serverHome, "applications"), "shop", false);
        server.start();
        // Waits for the client connect line; the assertions below then require the started lines
        // on the same console.
        String out = server.waitFor("Please connect your client at http://localhost:" + server.webPort, 60);
        assertTrue(out, out.contains("Server Started."));
        assertTrue(out, out.contains("Application shop Started"));
        // The jnlp file must carry the free web and naming ports and the path of shop's client
        // jar.
        String jnlp = new String(Files.readAllBytes(new File(server.serverHome, "deploy/jnlp.war/Client.jnlp").toPath()), StandardCharsets.UTF_8);
        assertTrue(jnlp, jnlp.contains("<argument>" + server.webPort + "</argument>"));
        assertTrue(jnlp, jnlp.contains("value=\"" + server.namingPort + "\""));
        assertTrue(jnlp, jnlp.contains("/shop/client/shop-client.jar"));
        // installed from outside applications/, with a package there that depends on it
        System.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
        // stock is installed through the tool in this VM from a folder outside applications.
        // orders, which depends on stock, is then placed in applications for the next start.
        DeploymentTool.main(new String[] {"-o", "install", Packages.eear(tmp.newFolder("elsewhere"), "stock", false).getPath(),
            "-s", "localhost:" + server.namingPort});
        Packages.eear(new File(server.serverHome, "applications"), "orders", false, "stock");
        server.stop();

        server.start();
        out = server.waitFor("Server Started.", 60);
        assertTrue(out, out.contains("Application shop Started"));
        int stock = out.indexOf("Application stock Started");
        // stock must start before orders. If orders never starts, its index is -1 and the check
        // fails as well.
        assertTrue(out, stock >= 0 && stock < out.indexOf("Application orders Started"));
        assertFalse(out, out.contains("not clean"));
        // Killed forcibly, so the server gets no orderly shutdown before the next start.
        server.kill();

        server.start();
        out = server.waitFor("Server Started.", 60);
        // After the forced end, the next start reports not clean.
        assertTrue(out, out.contains("not clean"));
        server.stop();
    }

    @Test
    public void shutdownStopsTheApplicationsAndMarksTheTierStopped() throws Exception {
        TestServer server = new TestServer(tmp.getRoot());
        Packages.eear(new File(server.serverHome, "applications"), "shop", false);
        server.start();
        server.waitFor("Server Started.", 60);
        // lock.file in the home exists while the server runs and is gone after an orderly stop.
        assertTrue(new File(server.home, "lock.file").exists());
        server.stop();
        server.waitFor("Server shutdown complete", 30);
        assertFalse(new File(server.home, "lock.file").exists());

        // Points DataAccess at the server's H2 database file, which is read after the server has
        // exited.
        System.setProperty("deployment.db.url", "jdbc:h2:file:" + server.serverHome + "/data/deploymentdb");
        Row tier = new Row("TierComponent");
        tier.set("TCID", "BE1");
        // Tier BE1, the tier-id passed at start, must hold STATUS 3 after the stop, while the
        // application and its shopSvc module stay DEPLOYED.
        assertEquals(Integer.valueOf(3), DataAccess.get("TierComponent", tier).getFirstRow("TierComponent").get("STATUS"));
        Row app = new Row("Application");
        app.set("APPLICATIONNAME", "shop");
        assertEquals("DEPLOYED", DataAccess.get("Application", app).getFirstRow("Application").get("STATUS"));
        Row instance = new Row("ModuleInstance");
        instance.set("MODULENAME", "shopSvc");
        assertEquals("DEPLOYED", DataAccess.get("ModuleInstance", instance).getFirstRow("ModuleInstance").get("STATUS"));
    }
}

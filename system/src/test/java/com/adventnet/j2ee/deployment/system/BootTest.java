/*
 * Tests the server's boot: the start-up port check in ResourceCheck and the start in
 * AdventNetServerImpl, each run against a server home built in a temporary folder. The one passing
 * case runs in this VM after setting the home properties. Cases that may end the VM run main in a
 * child java process that gets the same folders as -D options, and they are judged by its exit
 * code and merged output.
 */
package com.adventnet.j2ee.deployment.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The boot part: the port check and the start behind the refusing licence. Cases that end the VM
 * run in a child process through main below.
 */
public class BootTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes home/server/default/conf/{jboss-service.xml, sample-bindings.xml}; returns the server home. */
    private File serverHome(int naming, int rmi, int web) throws Exception {
        File home = tmp.getRoot();
        File conf = new File(home, "server/default/conf");
        conf.mkdirs();
        File bindings = new File(conf, "sample-bindings.xml");
        // The naming port is the binding of jboss:service=Naming and the RMI port is its
        // delegate-config RmiPort, so takenPortEndsTheVmWithMinusOne, which takes only the RMI
        // port, expects that attribute to be checked too.
        write(bindings, "<service-bindings><server name=\"ports-default\">"
                + "<service-config name=\"jboss:service=Naming\"><binding port=\"" + naming + "\"/>"
                + "<delegate-config><attribute name=\"RmiPort\">" + rmi + "</attribute></delegate-config></service-config>"
                + "<service-config name=\"jboss.web:service=WebServer\"><binding port=\"" + web + "\"/></service-config>"
                + "</server></service-bindings>");
        // ServerName matches the server name in the bindings file and StoreURL is that file's
        // absolute path, so the configuration points at these bindings wherever the temporary
        // folder lies.
        write(new File(conf, "jboss-service.xml"), "<server><mbean code=\"org.jboss.services.binding.ServiceBindingManager\" name=\"jboss.system:service=ServiceBindingManager\">"
                + "<attribute name=\"ServerName\">ports-default</attribute>"
                + "<attribute name=\"StoreURL\">" + bindings.getAbsolutePath() + "</attribute></mbean></server>");
        return new File(home, "server/default");
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed on return so that the code
        // under test can bind the port again.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void freePortsPassAndNamingAndWebPortsAreRecorded() throws Exception {
        int naming = freePort(), web = freePort();
        File serverHome = serverHome(naming, freePort(), web);
        // These are set here because checkPorts runs in this VM rather than in a child, and they
        // stay set for later tests in the same VM.
        System.setProperty("jboss.home.dir", tmp.getRoot().getPath());
        System.setProperty("jboss.server.home.dir", serverHome.getPath());
        ResourceCheck.checkPorts();
        assertEquals(String.valueOf(naming), ResourceCheck.JNDI_PORT);
        assertEquals(String.valueOf(web), ResourceCheck.WEB_SERVER_PORT);
        assertEquals(String.valueOf(web), ResourceCheck.getPort(serverHome.getPath(), "jboss.web:service=WebServer"));
        // A service the bindings file does not list gives null rather than an exception.
        assertNull(ResourceCheck.getPort(serverHome.getPath(), "jboss:service=NoSuch"));
    }

    @Test
    public void takenPortEndsTheVmWithMinusOne() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            File serverHome = serverHome(freePort(), taken.getLocalPort(), freePort());
            Result r = child("checkPorts", serverHome);
            // An exit(-1) reads back as 255 because a process exit status keeps only its low 8
            // bits on Unix-like systems.
            assertEquals(255, r.exit);
            assertTrue(r.out, r.out.contains("Port already in use:" + taken.getLocalPort()));
        }
    }

    @Test
    public void withoutFreeXmlTheStartEndsWithZeroBeforeThePortCheck() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            // The naming port is taken, yet the child must exit 0 without the resource-check
            // failure message, so without lib/Free.xml the start has to end before any port is
            // checked.
            Result r = child("start", serverHome(taken.getLocalPort(), freePort(), freePort()));
            assertEquals(0, r.exit);
            assertFalse(r.out, r.out.contains("Resource check failed"));
        }
    }

    @Test
    public void withFreeXmlTheStartGoesOnToThePortCheck() throws Exception {
        new File(tmp.getRoot(), "lib").mkdirs();
        // With lib/Free.xml under jboss.home.dir, the same taken naming port must now end the
        // child with 255 and the port message.
        write(new File(tmp.getRoot(), "lib/Free.xml"), "<free/>");
        try (ServerSocket taken = new ServerSocket(0)) {
            Result r = child("start", serverHome(taken.getLocalPort(), freePort(), freePort()));
            assertEquals(255, r.exit);
            assertTrue(r.out, r.out.contains("Port already in use:" + taken.getLocalPort()));
        }
    }

    @Test
    public void aFailedStartLogsItsCause() throws Exception {
        new File(tmp.getRoot(), "lib").mkdirs();
        write(new File(tmp.getRoot(), "lib/Free.xml"), "<free/>");
        // All ports are free here, so the output must show the start failing with an
        // IllegalStateException; the exit code is not asserted.
        Result r = child("start", serverHome(freePort(), freePort(), freePort()));
        assertTrue(r.out, r.out.contains("Failed to start the server"));
        assertTrue(r.out, r.out.contains("IllegalStateException"));
    }

    static class Result {
        int exit;
        String out;
    }

    private Result child(String what, File serverHome) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Djboss.home.dir=" + tmp.getRoot().getPath(),
                "-Djboss.server.home.dir=" + serverHome.getPath(),
                BootTest.class.getName(), what));
        // Merging stderr into stdout lets one read collect messages from either stream, and
        // reading all of it before waitFor keeps a full pipe from stalling the child.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        Result r = new Result();
        try (InputStream in = p.getInputStream()) {
            r.out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        r.exit = p.waitFor();
        return r;
    }

    public static void main(String[] args) throws Exception {
        if (args[0].equals("checkPorts")) {
            ResourceCheck.checkPorts();
        } else {
            new AdventNetServerImpl().start();
        }
        // Reached only when the called code returns instead of ending the VM, so exit code 3 sets
        // such a return apart from the 255 and 0 the tests expect.
        System.exit(3);
    }
}

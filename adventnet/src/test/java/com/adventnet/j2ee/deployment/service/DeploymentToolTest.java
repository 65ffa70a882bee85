/*
 * Runs the deployment tool against one server started in a child process for the whole class,
 * covering operations, usage errors, extraction and compression of packages, and upload. Tool runs
 * that must return go through run, which calls the tool's main in this VM and captures its
 * standard output. Runs whose exit code matters go through spawn and result, which start a
 * separate java process on the same classpath. After each operation, state reads the server's new
 * condition back from its console log, so each state check must follow the tool call that changed
 * it.
 */
package com.adventnet.j2ee.deployment.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.j2ee.deployment.util.DeploymentTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The deployment tool, in this VM where it returns and in a child process where it exits, against a started server. */
public class DeploymentToolTest {

    /**
     * Shared by every test in the class; it holds the server home and each package the tests
     * build, and is removed only after stop has run.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static TestServer server;
    static String jndi;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer(tmp.newFolder("home"));
        server.start();
        // A tool that ends in System.exit here must not leave the server running.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // A failure to kill is swallowed so that the hook itself never throws while the VM is
            // ending.
            try {
                server.kill();
            } catch (Exception e) {
            }
        }));
        // Blocks until the console shows the started line, and fails after 60 seconds or as soon
        // as the process ends without it.
        server.waitFor("Server Started.", 60);
        // The address passed with -s, e.g. localhost:40123 for a naming port of 40123.
        jndi = "localhost:" + server.namingPort;
        // Lets tool runs in this VM use the same naming factory that spawn passes to the child
        // with -D.
        System.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** DeploymentTool.main in this VM; returns what it printed. */
    static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // An auto-flushing UTF-8 stream, so every line the tool prints reaches buf before it is
        // decoded below.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            DeploymentTool.main(args);
        } finally {
            // Restored in finally, so an exception from the tool does not leave later output
            // captured.
            System.setOut(out);
        }
        // Trimmed, so a single printed line equals the bare message and no output gives the empty
        // string.
        return buf.toString("UTF-8").trim();
    }

    /** The tool in a child process, as deploymenttool.sh runs it. */
    static Process spawn(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "-Djava.naming.factory.initial=org.jnp.interfaces.NamingContextFactory",
                DeploymentTool.class.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into the output, so usage text and stack traces printed on
        // either stream show up in result.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** The exit code and output of a child process. */
    static String result(Process p) throws Exception {
        // The output is read to its end before waiting, so the child cannot block on a full pipe.
        // The result has the form "1: ..." with the exit code first.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor() + ": " + out;
    }

    /** The last line the server printed on its console about the application. */
    static String state(String app) throws Exception {
        // The started line is already on the console, so waitFor returns the whole console at once
        // and serves here only to read it.
        List<String> lines = Arrays.asList(server.waitFor("Server Started.", 1).split("\n"));
        // Newest line first, so after shop's Started line and a later Destroyed line, the
        // Destroyed line wins.
        Collections.reverse(lines);
        for (String line : lines) {
            if (line.startsWith("Application " + app + " ")) {
                return line.trim();
            }
        }
        // Null when the console never mentions the application.
        return null;
    }

    @Test
    public void everyOperationRunsOnTheServerUnderItsLongOrShortName() throws Exception {
        String eear = Packages.eear(tmp.newFolder(), "shop", false).getPath();
        // Long operation names print a success line with the package path or the application name.
        // The short undeploy and uninstall names print nothing, hence the empty strings below.
        assertEquals("Successfully installed application: " + eear, run("-o", "install", eear, "-s", jndi));
        assertEquals("Application shop Started", state("shop"));
        assertEquals("", run("-o", "-udn", "shop", "-s", jndi));
        assertEquals("Application shop Destroyed", state("shop"));
        assertEquals("Successfully deployed application: shop", run("-o", "deployByName", "shop", "-s", jndi));
        assertEquals("Application shop Started", state("shop"));
        assertEquals("", run("-o", "-ud", eear, "-s", jndi));
        assertEquals("Application shop Destroyed", state("shop"));
        assertEquals("Successfully deployed application: " + eear, run("-o", "deploy", eear, "-s", jndi));
        assertEquals("Application shop Started", state("shop"));
        assertEquals("", run("-o", "-ui", eear, "-s", jndi));
        assertEquals("Application shop Destroyed", state("shop"));
        assertEquals("Successfully installed application: " + eear, run("-o", "-i", eear, "-s", jndi));
        assertEquals("", run("-o", "uninstallByName", "shop", "-s", jndi));
        assertEquals("Application shop Destroyed", state("shop"));
        // Run as a child process, because this failure ends the tool with exit code 1 instead of
        // returning. The message must name the missing application and carry no nested cause
        // chain.
        String refused = result(spawn("-o", "-udn", "shop", "-s", jndi));
        assertTrue(refused, refused.startsWith("1: ") && refused.contains("DeploymentException: Application with name shop is not installed"));
        assertFalse(refused, refused.contains("Caused by"));
    }

    @Test
    public void missingOrUnknownOptionsPrintTheMatchingUsage() throws Exception {
        // Each case holds the expected output prefix, starting with the exit code as result
        // formats it, followed by the arguments.
        String tool = "255: usage: deploymenttool [options]", op = "255: usage: deploymenttool -o", upload = "255: usage: deploymenttool -u";
        // An -s option without its value, -t in place of -s, and an unknown operation such as -zz
        // all get the operation usage.
        String[][] cases = {{tool}, {tool, "-q"}, {op, "-o"}, {op, "-o", "-zz", "shop", "-s", jndi}, {op, "-o", "-i", "shop", "-s"},
            {op, "-o", "-i", "shop", "-t", jndi}, {upload, "-u", "localhost"}, {"1: Usage:java JarExtractor", "-x", "a.eear"},
            {"1: Usage:java JarCompressor", "-c", "dir"}};
        // Every child is started before any is read, so the cases run at once; copyOfRange drops
        // the expected prefix from the arguments.
        List<Process> processes = new ArrayList<Process>();
        for (String[] c : cases) {
            processes.add(spawn(Arrays.copyOfRange(c, 1, c.length)));
        }
        for (int i = 0; i < cases.length; i++) {
            String out = result(processes.get(i));
            assertTrue(Arrays.toString(cases[i]) + " gave " + out, out.startsWith(cases[i][0]));
        }
    }

    @Test
    public void anExtractedAndCompressedPackageInstallsLikeTheOriginal() throws Exception {
        File dir = tmp.newFolder();
        File eear = Packages.eear(dir, "packed", false);
        // Extracting into dir/x gives the tree at x/packed.eear, named after the package file.
        assertEquals("", run("-x", eear.getPath(), dir + "/x"));
        File tree = new File(dir, "x/packed.eear");
        assertTrue(new File(tree, "web.ear/web.war/index.html").isFile());
        File again = new File(dir, "again.eear");
        assertEquals("", run("-c", tree.getPath(), again.getPath()));
        // The entry names must match in order, so compressing the extracted tree rebuilds the same
        // layout, including the web.ear and svc.ear directories.
        assertEquals(entries(eear), entries(again));
        assertTrue(entries(again).containsAll(Arrays.asList("web.ear", "svc.ear")));
        // The rebuilt package must install and start just like one built by Packages.
        assertEquals("Successfully installed application: " + again, run("-o", "-i", again.getPath(), "-s", jndi));
        assertEquals("Application packed Started", state("packed"));
    }

    /**
     * The entry names of a zip, in the order the file lists them.
     */
    static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<String>();
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> names.add(e.getName()));
        }
        return names;
    }

    @Test
    public void anUploadedPackageIsStoredInApplicationsAndInstallsFromThere() throws Exception {
        File eear = Packages.eear(tmp.newFolder(), "sent", false);
        // The upload goes to the web port, not the naming port; only the end of the tool's output
        // is checked.
        assertTrue(run("-u", "localhost:" + server.webPort, eear.getPath()).endsWith("Upload Completed"));
        File stored = new File(server.serverHome, "applications/sent.eear");
        // The stored file must equal the source byte for byte and sit under the package's own file
        // name in applications.
        assertArrayEquals(Files.readAllBytes(eear.toPath()), Files.readAllBytes(stored.toPath()));
        assertEquals("Successfully installed application: " + stored, run("-o", "install", stored.getPath(), "-s", jndi));
        assertEquals("Application sent Started", state("sent"));
    }
}

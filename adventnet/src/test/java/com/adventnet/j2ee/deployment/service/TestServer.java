package com.adventnet.j2ee.deployment.service;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jboss.Main;

/**
 * A copy of the shipped server home (server/) on free ports, started as bin/run.sh starts it: in a
 * child process working in the copy, or with the kernel in this VM (one per VM: the service's
 * state is static; surefire gives each test class a VM of its own).
 */
public class TestServer {

    public static final ObjectName MANAGER = name("adventnet.deployment:service=DeploymentManager");

    public final File home;
    public final File serverHome;
    public final int namingPort;
    public final int webPort;
    private Process process;
    private File console;

    public TestServer(File dir) throws Exception {
        home = dir;
        serverHome = new File(home, "server/default");
        Path shipped = new File(System.getProperty("server.layout")).getCanonicalFile().toPath();
        List<Path> files = new ArrayList<Path>();
        Files.walk(shipped).filter(p -> Files.isRegularFile(p) && !shipped.relativize(p).startsWith("lib/")
                || p.endsWith("lib/Free.xml")).forEach(files::add);
        namingPort = freePort();
        webPort = freePort();
        String rmiPort = String.valueOf(freePort());
        for (Path p : files) {
            Path target = home.toPath().resolve(shipped.relativize(p).toString());
            Files.createDirectories(target.getParent());
            String name = p.getFileName().toString();
            if (name.endsWith(".xml")) {
                String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8).replace("1099", String.valueOf(namingPort))
                        .replace("1098", rmiPort).replace("8080", String.valueOf(webPort))
                        .replace(">server/default/conf/sample-bindings.xml<", ">" + serverHome + "/conf/sample-bindings.xml<");
                Files.write(target, text.getBytes(StandardCharsets.UTF_8));
            } else {
                Files.copy(p, target);
            }
        }
    }

    static ObjectName name(String name) {
        try {
            return new ObjectName(name);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private List<String> properties() {
        return Arrays.asList("-Djboss.home.dir=" + home, "-Djboss.server.type=com.adventnet.j2ee.deployment.system.AdventNetServerImpl",
                "-Dtier-type=BE", "-Dtier-id=BE1", "-Djboss.shutdown.forceHalt=false",
                "-Dorg.jboss.logging.Logger.pluginClass=org.jboss.logging.JDK14LoggerPlugin");
    }

    /** Starts the server in a child process working in the server home, as bin/run.sh does. */
    public void start() throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.addAll(properties());
        command.add(Main.class.getName());
        console = new File(home, "console-" + System.nanoTime() + ".log");
        process = new ProcessBuilder(command).directory(home).redirectErrorStream(true).redirectOutput(console).start();
    }

    /** Waits for the console of the child process to show text; returns the console so far. */
    public String waitFor(String text, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            String out = new String(Files.readAllBytes(console.toPath()), StandardCharsets.UTF_8);
            if (out.contains(text)) {
                return out;
            }
            if (System.currentTimeMillis() > end || !process.isAlive() && !out.contains(text)) {
                throw new AssertionError("no \"" + text + "\" on the console:\n" + out);
            }
            Thread.sleep(200);
        }
    }

    /** SIGTERM, as Ctrl-C, and waits for the end; returns the exit code. */
    public int stop() throws Exception {
        process.destroy();
        return process.waitFor();
    }

    public void kill() throws Exception {
        process.destroyForcibly().waitFor();
    }

    /** Starts the kernel in this VM and waits until the service has started. */
    public MBeanServer startInProcess() throws Exception {
        for (String p : properties()) {
            String[] kv = p.substring(2).split("=", 2);
            System.setProperty(kv[0], kv[1]);
        }
        Main.main(new String[0]);
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            MBeanServer server = DeploymentUtil.getLocalServer();
            if (server != null && server.isRegistered(MANAGER) && Integer.valueOf(3).equals(server.getAttribute(MANAGER, "State"))) {
                return server;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("the server did not start");
    }
}

/*
 * Writes the directory trees and jar files that the tests install, drop into the farm or upload.
 * tree lays out an application directory whose applicationinfo.xml names two modules: a web module
 * whose war carries a client jar, and a service module whose sar deploys TrackedService. eear
 * packs that tree with JarCompressor. jar and plainSar produce single-entry jars, and write,
 * appInfo and moduleInfo supply the XML text.
 */
package com.adventnet.j2ee.deployment.service;

import com.adventnet.j2ee.deployment.service.internal.JarCompressor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Builds the test packages: NAME.eear with a web module (NAMEWeb: a war carrying a client jar,
 * context NAME) and a service module (NAMESvc: a .sar whose TrackedService extends the project's
 * ServiceMBeanSupport), depending on the given applications; or a package of one plain module.
 */
public class Packages {

    public static void write(File f, String text) throws Exception {
        // Missing parent directories are created first, so callers can write deep paths directly;
        // an existing file is overwritten.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each module string is file:tiers with comma-separated tiers; e.g. web.ear:BE,Client yields
     * one module with the tiers BE and Client. A module string without a colon throws when
     * parts[1] is read.
     */
    public static String appInfo(String name, String[] depends, String... modules) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?>\n<!DOCTYPE application-info SYSTEM \"applicationinfo.dtd\">\n"
                + "<application-info><name>" + name + "</name>");
        // With no dependencies, the dependency-info element is left out.
        if (depends.length > 0) {
            s.append("<dependency-info>");
            for (String d : depends) {
                s.append("<depends><application-name>").append(d).append("</application-name></depends>");
            }
            s.append("</dependency-info>");
        }
        for (String m : modules) {
            String[] parts = m.split(":");
            s.append("<module><file>").append(parts[0]).append("</file><tiers>");
            for (String t : parts[1].split(",")) {
                s.append("<tier>").append(t).append("</tier>");
            }
            s.append("</tiers></module>");
        }
        return s.append("</application-info>").toString();
    }

    /**
     * body is inserted as raw XML after the name, e.g. a library element.
     */
    public static String moduleInfo(String name, String body) {
        return "<?xml version=\"1.0\"?>\n<!DOCTYPE module-info SYSTEM \"module.dtd\">\n<module-info><name>" + name + "</name>" + body + "</module-info>";
    }

    /** The package's directory tree, not yet packed. */
    public static File tree(File dir, String name, boolean failingService, String... depends) throws Exception {
        // The tree root is NAME-src in dir, so the packed NAME.eear can sit beside it.
        File root = new File(dir, name + "-src");
        write(new File(root, "META-INF/applicationinfo.xml"), appInfo(name, depends, "web.ear:BE,Client", "svc.ear:BE"));

        File web = new File(root, "web.ear");
        write(new File(web, "META-INF/module.xml"), moduleInfo(name + "Web", ""));
        write(new File(web, "META-INF/application.xml"), "<application><module><web><web-uri>web.war</web-uri><context-root>"
                + name + "</context-root></web></module></application>");
        jar(new File(web, "web.war/client/" + name + "-client.jar"), "client.txt", "");
        write(new File(web, "web.war/index.html"), "<html/>");

        File svc = new File(root, "svc.ear");
        write(new File(svc, "META-INF/module.xml"), moduleInfo(name + "Svc", "<library>svc.sar</library>"));
        write(new File(svc, "META-INF/application.xml"), "<application/>");
        // failingService becomes the text of the Fail attribute of the tracked MBean, which is
        // named test:service=Tracked,app=NAME.
        write(new File(svc, "svc.sar/META-INF/jboss-service.xml"), "<server><mbean code=\"" + TrackedService.class.getName()
                + "\" name=\"test:service=Tracked,app=" + name + "\"><attribute name=\"Fail\">" + failingService + "</attribute></mbean></server>");
        // Copies both service class files into the sar, so the package carries its own copies.
        for (Class c : new Class[] {TrackedService.class, TrackedServiceMBean.class}) {
            String path = c.getName().replace('.', '/') + ".class";
            File target = new File(svc, "svc.sar/" + path);
            target.getParentFile().mkdirs();
            // Resolving the class file under the code source location works only when the classes
            // come from a directory, not a jar.
            Files.copy(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath().resolve(path), target.toPath());
        }
        return root;
    }

    /** NAME.eear in dir. */
    public static File eear(File dir, String name, boolean failingService, String... depends) throws Exception {
        File eear = new File(dir, name + ".eear");
        // Packs the tree built for the same name into dir/NAME.eear.
        JarCompressor.compress(tree(dir, name, failingService, depends), eear);
        return eear;
    }

    /** A jar at f holding one entry with the given text. */
    public static File jar(File f, String entry, String text) throws Exception {
        f.getParentFile().mkdirs();
        // Opening the stream truncates any existing file, and closing it finishes the jar.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f))) {
            out.putNextEntry(new JarEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** A plain module: NAME.sar holding a TrackedService. */
    public static File plainSar(File dir, String name) throws Exception {
        // Unlike the service in tree, this MBean sets no Fail attribute.
        return jar(new File(dir, name + ".sar"), "META-INF/jboss-service.xml", "<server><mbean code=\"" + TrackedService.class.getName()
                + "\" name=\"test:service=Tracked,app=" + name + "\"/></server>");
    }
}

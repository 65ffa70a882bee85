package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.persistence.PersistenceUserTransaction;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.jnp.interfaces.NamingContext;
import org.jnp.server.NamingServer;

/**
 * One in-VM naming server, UserTransaction and fresh database for the tests of this VM, and the
 * descriptors and packages the tests write.
 */
class TestEnv {

    static final String TIER = "BE1";

    private static boolean ready;

    static synchronized void start() throws Exception {
        if (ready) {
            return;
        }
        File home = Files.createTempDirectory("server-home").toFile();
        System.setProperty("jboss.server.home.dir", home.getPath());
        System.setProperty("deployment.db.url", "jdbc:h2:mem:deployment;DB_CLOSE_DELAY=-1");
        System.setProperty("tier-id", TIER);
        System.setProperty("tier-type", "BE");
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        NamingContext.setLocal(new NamingServer());
        new InitialContext().bind("UserTransaction", new PersistenceUserTransaction());
        new StartupParams(null);
        ready = true;
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** applicationinfo.xml text; each module is "file:tier[,tier]". */
    static String appInfo(String name, String[] depends, String... modules) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?>\n<!DOCTYPE application-info SYSTEM \"applicationinfo.dtd\">\n"
                + "<application-info><name>" + name + "</name>");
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

    static String moduleInfo(String name, boolean doctype) {
        return "<?xml version=\"1.0\"?>\n" + (doctype ? "<!DOCTYPE module-info SYSTEM \"module.dtd\">\n" : "")
                + "<module-info><name>" + name + "</name></module-info>";
    }
}

/*
 * Prepares, once per VM, what the internal tests share: a temporary server home, an in-memory H2
 * database, tier BE1 of type BE, an in-VM JNP naming server with a UserTransaction bound, and
 * StartupParams. start is synchronized and guarded by ready, so every test class may call it.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.persistence.PersistenceUserTransaction;

import java.io.File;
import java.nio.file.Files;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.jnp.interfaces.NamingContext;
import org.jnp.server.NamingServer;

/**
 * One in-VM naming server, UserTransaction and fresh database for the tests of this VM.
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
        // With DB_CLOSE_DELAY=-1, H2 keeps the in-memory database until the VM exits, even after
        // its connections close.
        System.setProperty("deployment.db.url", "jdbc:h2:mem:deployment;DB_CLOSE_DELAY=-1");
        System.setProperty("tier-id", TIER);
        System.setProperty("tier-type", "BE");
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        NamingContext.setLocal(new NamingServer());
        new InitialContext().bind("UserTransaction", new PersistenceUserTransaction());
        new StartupParams(null);
        ready = true;
    }
}

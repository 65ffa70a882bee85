/*
 * Tests JNLPUpdater on a Client.jnlp placed in deploy/jnlp.war under a temporary server home. The
 * first test describes one module on tier Client and puts its context and jar list into
 * DeploymentObjectsHolder, keyed "module+TCID". It expects each jar to appear once under /ctx/
 * after two add calls and to be gone after the remove call. The second test sets the ports in
 * ResourceCheck and checks that the host, the ports and the jar list built from the war folder are
 * written into the file.
 */
package com.adventnet.j2ee.deployment.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.j2ee.deployment.system.ResourceCheck;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JNLPUpdaterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File jnlp;

    @Before
    public void writeJnlp() throws Exception {
        // Set before each updater is built, so it works on this test's folder.
        System.setProperty("jboss.server.home.dir", tmp.getRoot().getPath());
        File war = tmp.newFolder("deploy", "jnlp.war");
        jnlp = new File(war, "Client.jnlp");
        Files.write(jnlp.toPath(), ("<jnlp codebase=\"http://old\"><resources><jar href=\"/jnlp/base.jar\"/></resources>"
                + "<application-desc main-class=\"Main\"><argument>old</argument></application-desc></jnlp>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private String jnlpText() throws Exception {
        return new String(Files.readAllBytes(jnlp.toPath()), StandardCharsets.UTF_8);
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so a match at the end still counts: "xax"
        // split on "x" gives "", "a", "" and thus 2; Pattern.quote makes the dots and slashes
        // match literally.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void clientJarsAreAddedOnceAndRemoved() throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row module = new Row("Module");
        module.set("MODULENAME", "web");
        dobj.addRow(module);
        Row tier = new Row("ModuleTier");
        tier.set("MODULENAME", "web");
        tier.set("TIERNAME", "Client");
        dobj.addRow(tier);
        Row instance = new Row("ModuleInstance");
        instance.set("MODULENAME", "web");
        instance.set("TCID", "BE1");
        dobj.addRow(instance);
        // The key "web+BE1" joins the instance row's MODULENAME and TCID.
        DeploymentObjectsHolder.contexts.put("web+BE1", "ctx");
        DeploymentObjectsHolder.clientJars.put("web+BE1", new ArrayList(Arrays.asList("lib/a.jar", "AdventNetJCC.jar")));

        JNLPUpdater updater = new JNLPUpdater();
        updater.updateJNLPFiles(dobj, true);
        // The second add call checks that jars already present are not added again.
        updater.updateJNLPFiles(dobj, true);
        String text = jnlpText();
        assertEquals(1, count(text, "\"/ctx/lib/a.jar\""));
        assertEquals(1, count(text, "\"/ctx/AdventNetJCC.jar\""));
        // AdventNetJCC.jar must come before the existing base.jar entry, while lib/a.jar comes
        // after it.
        assertTrue(text, text.indexOf("/ctx/AdventNetJCC.jar") < text.indexOf("/jnlp/base.jar"));
        assertTrue(text, text.indexOf("/jnlp/base.jar") < text.indexOf("/ctx/lib/a.jar"));

        updater.updateJNLPFiles(dobj, false);
        text = jnlpText();
        assertFalse(text, text.contains("/ctx/"));
        assertTrue(text, text.contains("/jnlp/base.jar"));
    }

    @Test
    public void hostAndPortsAreFilledIn() throws Exception {
        // After the update, client.jar in the war folder is the jar expected in the file, and the
        // old base.jar entry is gone.
        new File(jnlp.getParentFile(), "client.jar").createNewFile();
        // These are static fields, so the values stay in place for later tests in the same VM.
        ResourceCheck.WEB_SERVER_PORT = "8123";
        ResourceCheck.JNDI_PORT = "1234";
        JNLPUpdater updater = new JNLPUpdater();
        updater.populateHostDetails();
        updater.populateJndiPort();
        String text = jnlpText();
        String host = InetAddress.getLocalHost().getHostName();
        // The codebase is built from this machine's host name and the web port 8123.
        assertTrue(text, text.contains("codebase=\"http://" + host + ":8123\""));
        assertTrue(text, text.contains("<argument>-port</argument>"));
        assertTrue(text, text.contains("<argument>8123</argument>"));
        assertFalse(text, text.contains("<argument>old</argument>"));
        assertTrue(text, text.contains("href=\"/jnlp/client.jar\""));
        assertFalse(text, text.contains("/jnlp/base.jar"));
        assertTrue(text, text.contains("name=\"javaws.jndiport\" value=\"1234\""));
    }
}

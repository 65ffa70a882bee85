/*
 * Checks that DeploymentUtil.getResource finds an entry both in a packed module jar and in an
 * exploded module directory, given a ModuleInstance row whose URL column names the module. It also
 * checks that the lookup returns null for an absent entry or for a row with no URL.
 */
package com.adventnet.j2ee.deployment.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.persistence.Row;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeploymentUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Row instance(File module) throws Exception {
        Row row = new Row("ModuleInstance");
        // File.toURL gives a file: URL, with a trailing slash for the existing exploded directory.
        row.set("URL", module.toURL().toString());
        return row;
    }

    private static String read(URL url) throws Exception {
        // The stream is closed after reading, so the packed jar is not left open.
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void resourcesAreFoundInPackedAndExplodedModules() throws Exception {
        File packed = Packages.jar(new File(tmp.getRoot(), "m.ear"), "META-INF/conf.xml", "packed");
        File exploded = tmp.newFolder("x.ear");
        new File(exploded, "META-INF").mkdir();
        Files.write(new File(exploded, "META-INF/conf.xml").toPath(), "exploded".getBytes(StandardCharsets.UTF_8));

        assertEquals("packed", read(DeploymentUtil.getResource(instance(packed), "META-INF/conf.xml")));
        assertEquals("exploded", read(DeploymentUtil.getResource(instance(exploded), "META-INF/conf.xml")));
        assertNull(DeploymentUtil.getResource(instance(packed), "META-INF/none.xml"));
        assertNull(DeploymentUtil.getResource(instance(exploded), "META-INF/none.xml"));
        assertNull(DeploymentUtil.getResource(new Row("ModuleInstance"), "META-INF/conf.xml"));
    }
}

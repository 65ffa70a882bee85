/*
 * Tests ApplicationDescriptor and DataBaseHandler against packages that the Packages helpers write
 * to disk, using the database TestEnv prepares. descriptor lays out an already extracted app.eear
 * and parses its applicationinfo.xml. install then stores the application through
 * handleInstallation. After that it stores each module, with its ModuleTier rows and its
 * ModuleInstance, through handleModuleInstallation. The database is in memory and lives as long as
 * the VM, so rows stored by one test are still there in the next; each test therefore uses its own
 * application and module names. Static StartupParams flags that a test changes are restored in
 * finally blocks, because every test reads the same statics.
 */
package com.adventnet.j2ee.deployment.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.j2ee.deployment.InstallationException;
import com.adventnet.j2ee.deployment.service.Packages;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ApplicationDescriptor on descriptors the test writes, and DataBaseHandler on a fresh database.
 */
public class DescriptorAndDatabaseTest {

    /**
     * Set once in start, after TestEnv has prepared naming and the database.
     */
    private static DataBaseHandler db;

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start();
        db = DataBaseHandler.getHandler();
    }

    /** An extracted package app.eear in the extract location, its modules given as "file=moduleName". */
    private static ApplicationDescriptor descriptor(String app, String appInfo, String... modules) throws Exception {
        // The module files go under extractLocation, while the descriptor's first URL points at
        // the package file in StartupParams.directory; ApplicationDescriptor receives both
        // locations.
        File dir = new File(StartupParams.extractLocation, app + ".eear");
        for (String m : modules) {
            // "web.ear=shopWeb" writes web.ear/META-INF/module.xml declaring module shopWeb; a
            // listed module with no entry here gets no folder, which is what the gone.ear case
            // relies on.
            String[] parts = m.split("=");
            Packages.write(new File(dir, parts[0] + "/META-INF/module.xml"), moduleInfo(parts[1]));
        }
        Packages.write(new File(dir, "META-INF/applicationinfo.xml"), appInfo);
        // The applicationinfo.xml text written to disk is also validated from memory and handed to
        // the constructor.
        return new ApplicationDescriptor(new File(StartupParams.directory, app + ".eear").toURL(), dir.toURL(),
                XMLUtil.validateXML(new ByteArrayInputStream(appInfo.getBytes(StandardCharsets.UTF_8))));
    }

    /** module.xml text; the module named nodoctype has no DOCTYPE. */
    private static String moduleInfo(String name) {
        String text = Packages.moduleInfo(name, "");
        // Only the first DOCTYPE declaration is removed, giving the faulty module.xml of the d4
        // case.
        return name.equals("nodoctype") ? text.replaceFirst("<!DOCTYPE[^>]*>", "") : text;
    }

    private static void install(ApplicationDescriptor d) throws Exception {
        db.handleInstallation(d);
        DataObject mi = d.getModulesAndInstances();
        // Module and ModuleInstance rows are taken in step, so the nth module is stored with the
        // nth instance; this assumes one instance per module, in the same order.
        Iterator modules = mi.getRows("Module"), instances = mi.getRows("ModuleInstance");
        while (modules.hasNext()) {
            Row module = (Row) modules.next();
            DataObject moduleDO = DataAccess.constructDataObject();
            moduleDO.addRow(module);
            // Only this module's ModuleTier rows are copied, so each handleModuleInstallation call
            // gets one module with its own tiers.
            for (Iterator t = mi.getRows("ModuleTier", module); t.hasNext();) {
                moduleDO.addRow((Row) t.next());
            }
            DataObject instanceDO = DataAccess.constructDataObject();
            instanceDO.addRow((Row) instances.next());
            db.handleModuleInstallation(moduleDO, instanceDO);
        }
    }

    private static Row key(String table, String column, String value) {
        Row r = new Row(table);
        r.set(column, value);
        return r;
    }

    /**
     * Follows the cause chain to the first InstallationException, because the handler may wrap it;
     * the assertion fails when the chain holds none or when its message lacks the expected text.
     */
    private static void assertRefused(String message, Callable call) {
        try {
            call.call();
            fail("accepted: expected " + message);
        } catch (Exception ex) {
            Throwable t = ex;
            while (!(t instanceof InstallationException) && t.getCause() != null) {
                t = t.getCause();
            }
            assertTrue(ex.toString(), t instanceof InstallationException);
            assertTrue(t.getMessage(), t.getMessage().contains(message));
        }
    }

    /**
     * Lets the lambdas throw checked exceptions without returning a value.
     */
    interface Callable {
        void call() throws Exception;
    }

    /** Fails while this VM holds f open. */
    private static void assertClosed(File f) throws Exception {
        // Reads the open-descriptor links under /proc/self/fd, as on Linux; f is resolved with
        // toRealPath so that a symlinked temp path still matches, and an entry that cannot be
        // read, such as one already closed, is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertFalse(f + " left open", Files.readSymbolicLink(fd.toPath()).equals(f.toPath().toRealPath()));
            } catch (IOException gone) {
            }
        }
    }

    @Test
    public void descriptorGivesTheRowsAndTheDependencyWeight() throws Exception {
        // base is stored first, so that shop's dependency names an application that already
        // exists.
        install(descriptor("base", Packages.appInfo("base", new String[0], "b.ear:BE"), "b.ear=baseModule"));
        // web.ear is listed for tiers BE and Client and svc.ear for FE only, which is why shopWeb
        // is meant for the client below and shopSvc is not.
        ApplicationDescriptor d = descriptor("shop", Packages.appInfo("shop", new String[] {"base"}, "web.ear:BE,Client", "svc.ear:FE"),
                "web.ear=shopWeb", "svc.ear=shopSvc");

        Row app = d.getAppVo().getFirstRow("Application");
        assertEquals("UNDEPLOYED", app.get("STATUS"));
        assertEquals("shop.eear", app.get("FILENAME"));
        assertEquals(Integer.valueOf(1), app.get("DEPWEIGHT"));
        assertEquals("base", d.getAppVo().getFirstRow("AppDependency").get("DEPAPPLICATIONNAME"));
        DataObject mi = d.getModulesAndInstances();
        Iterator modules = mi.getRows("Module");
        assertEquals("shopWeb", ((Row) modules.next()).get("MODULENAME"));
        // The second module listed, shopSvc, carries index 1.
        assertEquals(Integer.valueOf(1), ((Row) modules.next()).get("MODULEINDEX"));
        assertTrue(DeploymentManagerSupport.isModuleIntendedFor(mi, key("Module", "MODULENAME", "shopWeb"), "client"));
        assertFalse(DeploymentManagerSupport.isModuleIntendedFor(mi, key("Module", "MODULENAME", "shopSvc"), "client"));
        // The instance belongs to this VM's tier, BE1, and its URL points into the extracted
        // shop.eear folder.
        Row instance = mi.getFirstRow("ModuleInstance");
        assertEquals(TestEnv.TIER, instance.get("TCID"));
        assertTrue(instance.get("URL").toString().contains("shop.eear/web.ear"));

        // DEPWEIGHT keeps the value 1 once the row has gone through the database.
        install(d);
        Row stored = db.getObject(key("Application", "APPLICATIONNAME", "shop")).getFirstRow("Application");
        assertEquals(Integer.valueOf(1), stored.get("DEPWEIGHT"));
    }

    @Test
    public void faultyDescriptorsAreRefused() {
        // No module is written, so gone.ear has no folder in the extracted package.
        assertRefused("The file gone.ear specified in META-INF/applicationinfo.xml does not exists",
                () -> descriptor("d1", Packages.appInfo("d1", new String[0], "gone.ear:BE")));
        assertRefused("Invalid tier specified",
                () -> descriptor("d2", Packages.appInfo("d2", new String[0], "m.ear:Moon"), "m.ear=d2m"));
        // Two module files in one package declare the same module name.
        assertRefused("Module with name twin is already present",
                () -> descriptor("d3", Packages.appInfo("d3", new String[0], "a.ear:BE", "b.ear:BE"), "a.ear=twin", "b.ear=twin"));
        assertRefused("", () -> descriptor("d4", Packages.appInfo("d4", new String[0], "m.ear:BE"), "m.ear=nodoctype"));
    }

    @Test
    public void takenNamesAndUndeployedDependenciesAreRefused() throws Exception {
        install(descriptor("lib", Packages.appInfo("lib", new String[0], "l.ear:BE"), "l.ear=libModule"));
        // The file is lib2.eear, but applicationinfo.xml names it lib, so the name already stored
        // is what gets refused.
        assertRefused("Application with name lib already exists",
                () -> db.handleInstallation(descriptor("lib2", Packages.appInfo("lib", new String[0], "x.ear:BE"), "x.ear=other")));
        // A module name already taken by another application is refused too.
        assertRefused("Module with name libModule already exists",
                () -> db.handleInstallation(descriptor("lib3", Packages.appInfo("lib3", new String[0], "x.ear:BE"), "x.ear=libModule")));
        // The deployed-dependency check shows only with this flag on; with it off, base above is
        // accepted while undeployed, and base2 below is accepted without existing at all.
        StartupParams.serverStarted = true;
        try {
            assertRefused("Dependent Application lib is not deployed",
                    () -> db.handleInstallation(descriptor("user", Packages.appInfo("user", new String[] {"lib"}, "u.ear:BE"), "u.ear=userModule")));
        } finally {
            StartupParams.serverStarted = false;
        }
    }

    @Test
    public void uninstallationRemovesTheDependentRows() throws Exception {
        install(descriptor("gone", Packages.appInfo("gone", new String[] {"base2"}, "g.ear:BE"), "g.ear=goneModule"));
        assertTrue(db.isObjectPresent(key("ModuleInstance", "MODULENAME", "goneModule")));
        // A single call with the application key must remove its rows from all five tables, found
        // either by application name or by module name.
        db.handleUninstallation(key("Application", "APPLICATIONNAME", "gone"));
        assertNull(db.getObject(key("Application", "APPLICATIONNAME", "gone")));
        assertNull(db.getObject(key("AppDependency", "APPLICATIONNAME", "gone")));
        assertNull(db.getObject(key("Module", "MODULENAME", "goneModule")));
        assertNull(db.getObject(key("ModuleTier", "MODULENAME", "goneModule")));
        assertNull(db.getObject(key("ModuleInstance", "MODULENAME", "goneModule")));
    }

    @Test
    public void theArchivesReadAreClosedAgain() throws Exception {
        // A packed archive read in place: both reads below must find the name without extracting,
        // and a missing entry gives null rather than an exception.
        File eear = Packages.jar(new File(StartupParams.directory, "packed.eear"), "META-INF/applicationinfo.xml",
                Packages.appInfo("packed", new String[0], "m.ear:BE"));
        assertEquals("packed", XMLUtil.getTextValue(XMLUtil.validateDescriptor(eear), "name"));
        assertEquals("packed", XMLUtil.getTextValue(XMLUtil.getXMLWithoutExtracting(eear, "META-INF/applicationinfo.xml"), "name"));
        assertNull(XMLUtil.getXMLWithoutExtracting(eear, "META-INF/none.xml"));
        assertClosed(eear);

        // m.ear is a jar placed where the extracted module folder would be; with extractedMode
        // off, the descriptor must still read packedModule from it and then close it.
        File module = Packages.jar(new File(StartupParams.extractLocation, "packed.eear/m.ear"), "META-INF/module.xml", moduleInfo("packedModule"));
        StartupParams.extractedMode = false;
        try {
            ApplicationDescriptor d = new ApplicationDescriptor(eear.toURL(), module.getParentFile().toURL(), XMLUtil.validateDescriptor(eear));
            assertEquals("packedModule", d.getModulesAndInstances().getFirstRow("Module").get("MODULENAME"));
        } finally {
            StartupParams.extractedMode = true;
        }
        assertClosed(module);
    }

    @Test
    public void aHandlerCallInsideAnOpenTransactionLeavesItsEndToTheOwner() throws Exception {
        // Bound by TestEnv in the in-VM naming server.
        UserTransaction ut = (UserTransaction) new InitialContext().lookup("UserTransaction");
        ApplicationDescriptor d = descriptor("nested", Packages.appInfo("nested", new String[0], "n.ear:BE"), "n.ear=nestedModule");
        // The caller begins the transaction; the handler must leave it active, and the rollback
        // then removes the Application row it wrote.
        db.beginTransaction();
        db.handleInstallation(d);
        assertEquals(Status.STATUS_ACTIVE, ut.getStatus());
        db.rollback();
        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
        assertNull(db.getObject(key("Application", "APPLICATIONNAME", "nested")));
    }

    @Test
    public void failedModuleInstallationLeavesNoHalfOfItsRows() throws Exception {
        // The application is stored first, so the Module row below belongs to a known application.
        ApplicationDescriptor d = descriptor("half", Packages.appInfo("half", new String[0], "h.ear:BE"), "h.ear=halfModule");
        db.handleInstallation(d);
        DataObject moduleDO = DataAccess.constructDataObject();
        moduleDO.addRow(d.getModulesAndInstances().getFirstRow("Module"));
        DataObject instanceDO = DataAccess.constructDataObject();
        // The instance names a module that does not exist, so storing it fails, and the Module row
        // written in the same call must be undone with it.
        instanceDO.addRow(key("ModuleInstance", "MODULENAME", "noSuchModule"));
        try {
            db.handleModuleInstallation(moduleDO, instanceDO);
            fail("an instance of an unknown module was stored");
        } catch (Exception expected) {
        }
        assertNull(db.getObject(key("Module", "MODULENAME", "halfModule")));
    }
}

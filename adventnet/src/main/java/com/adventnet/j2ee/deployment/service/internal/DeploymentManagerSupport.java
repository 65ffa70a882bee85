/*
 * Holds the logic shared by the BE and tier supports. It creates a single support per VM, chosen
 * by StartupParams.isBE(), and hands URLs to the JBoss Deployer. At startup it detects an unclean
 * shutdown and a cold start, and it sends notifications through DeploymentNotifier. It also runs
 * queries over the Application, Module, ModuleTier, ModuleInstance, ModuleContext and
 * AppDependency tables. setDeployer must run before deployInJBoss or undeployFromJBoss. Reads
 * build key Rows and go through DataAccess, with failures wrapped in DeploymentException, while
 * writes go through dbHandler inside a transaction. Many lookups select this tier's rows by the
 * tier-id system property.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.j2ee.deployment.DeploymentException;
import com.adventnet.j2ee.deployment.InstallationException;
import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;

import org.jboss.deployment.Deployer;

/**
 * Base of the BE and tier supports: the operations both implement, the hand-over to the JBoss
 * Deployer, and the database queries behind DeploymentManagerService.
 */
public abstract class DeploymentManagerSupport {

    private static Logger log = Logger.getLogger(DeploymentManagerSupport.class.getName());

    /**
     * Created lazily by getInstance and then kept; the first call fixes whether the VM runs the BE
     * or the tier support.
     */
    private static DeploymentManagerSupport instance;

    /**
     * Obtained once in the constructor and used for the transactional writes in updateTable and
     * updateTierStatus.
     */
    protected DataBaseHandler dbHandler;

    /**
     * Receives this support, so the controller can call back into it.
     */
    protected ApplicationController controller;

    /**
     * Null until setDeployer runs, so setDeployer has to be called before any deployInJBoss or
     * undeployFromJBoss.
     */
    private Deployer deployer;

    private MBeanServer server;

    /**
     * The subclasses have constructors without a throws clause, so a failure to reach the
     * database comes out of getInstance() unchecked.
     */
    protected DeploymentManagerSupport() {
        try {
            dbHandler = DataBaseHandler.getHandler();
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot get the database handler", ex);
        }
        // Reached only when the handler was obtained, because the exception above ends
        // construction first.
        controller = new ApplicationController(this);
    }

    /**
     * One support per VM: the BE support on the BE tier, the tier support elsewhere.
     */
    public static synchronized DeploymentManagerSupport getInstance() throws Exception {
        // The check runs under the class lock, so concurrent first calls still create just one
        // instance.
        if (instance == null) {
            // The kind of support is decided once; a later change in StartupParams does not switch
            // it.
            if (StartupParams.isBE())
                instance = new BEDeploymentManagerSupport();
            else
                instance = new TierDeploymentManagerSupport();
        }
        return instance;
    }

    public abstract void install(String url) throws InstallationException;

    public abstract String uninstall(String url) throws InstallationException;

    public abstract String uninstallByName(String applicationName) throws InstallationException;

    public abstract void deploy(String url) throws DeploymentException;

    public abstract void deployByName(String applicationName) throws DeploymentException;

    public abstract String undeploy(String url) throws DeploymentException;

    public abstract String undeployByName(String applicationName) throws DeploymentException;

    public abstract void shutDown() throws Exception;

    public abstract void startService(boolean uncleanShutdown, boolean coldStart) throws Exception;

    public void setDeployer(Deployer deployer) {
        this.deployer = deployer;
    }

    public void setMBeanServer(MBeanServer server) {
        this.server = server;
    }

    /**
     * Depends on setDeployer having run; exceptions from the Deployer reach the caller unchanged.
     */
    public void deployInJBoss(URL url) throws Exception {
        log.log(Level.FINER, "Deploying {0} in JBoss", url);
        deployer.deploy(url);
    }

    public void undeployFromJBoss(URL url) throws Exception {
        log.log(Level.FINER, "Undeploying {0} from JBoss", url);
        deployer.undeploy(url);
    }

    /**
     * lock.file is deleted by a clean shutdown, so finding it means the last run did not end
     * cleanly. A tier without a TierComponent row is starting for the first time.
     */
    public void startService() throws Exception {
        // A relative path, so the lock file is looked up in the process's working directory.
        File lock = new File("lock.file");
        boolean uncleanShutdown = lock.exists();
        // An existing file is left in place as the marker of the earlier unclean run; a new one is
        // created only when none exists.
        if (!uncleanShutdown)
            lock.createNewFile();
        Row tier = new Row("TierComponent");
        // The tier-id system property names this tier; whether a matching TierComponent row exists
        // decides coldStart.
        tier.set("TCID", System.getProperty("tier-id"));
        // Example: tier-id FE1 with no TierComponent row whose TCID is FE1 gives coldStart true;
        // if lock.file also survived a crashed run, uncleanShutdown is true as well.
        boolean coldStart = DataAccess.get("TierComponent", tier).isEmpty();
        log.log(Level.INFO, "Starting: uncleanShutdown={0} coldStart={1}", new Object[]{Boolean.valueOf(uncleanShutdown), Boolean.valueOf(coldStart)});
        // Passes both flags on to the subclass's startService(boolean, boolean), which does the
        // startup work specific to its kind.
        startService(uncleanShutdown, coldStart);
    }

    /**
     * The container stops the service without shutDown() having run: stop the applications too.
     */
    public void stopService() throws Exception {
        // The flag is set before shutDown is called, so a stopService reached again during that
        // shutdown returns at once instead of shutting down twice.
        if (!StartupParams.shutdownCalled) {
            StartupParams.shutdownCalled = true;
            shutDown();
        }
    }

    public URL getURL(String url) throws Exception {
        try {
            // The string is tried as a URL first; a plain path such as apps/a.ear has no protocol,
            // throws MalformedURLException, and becomes an absolute file URL instead.
            return new URL(url);
        } catch (MalformedURLException ex) {
            return new File(url).toURL();
        }
    }

    public void sendNotification(DeploymentNotificationInfo info, int phase, int operation) throws Exception {
        // Sends through the per-VM DeploymentNotifier, so every support shares the same listeners.
        DeploymentNotifier.getNotifier().sendNotification(info, phase, operation);
    }

    /**
     * For callers that must continue after a failed notification: the failure is only logged at
     * SEVERE and never rethrown.
     */
    public void sendNotificationIgnoreException(DeploymentNotificationInfo info, int phase, int operation) {
        try {
            sendNotification(info, phase, operation);
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Error while sending notification " + info, ex);
        }
    }

    /**
     * Fetches the row by its key, sets the columns and writes it back in one transaction.
     */
    public void updateTable(String table, HashMap pk, HashMap columns) throws Exception {
        // The key row carries only the columns in pk; the first matching row is the one that gets
        // updated.
        Row key = new Row(table);
        setAll(key, pk);
        DataObject dobj = DataAccess.get(table, key);
        Row row = dobj.getFirstRow(table);
        // A missing row is an error, so updateTable never inserts.
        if (row == null)
            throw new DeploymentException("No row in " + table + " for " + pk);
        setAll(row, columns);
        // The change is first recorded in dobj; the database is written only inside the
        // transaction below.
        dobj.updateRow(row);
        try {
            dbHandler.beginTransaction();
            dbHandler.updateObject(dobj);
            dbHandler.commitTransaction();
        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
            dbHandler.rollback();
            throw ex;
        }
    }

    /**
     * A tier that never recorded itself (the tier support records nothing) has nothing to update.
     */
    public void updateTierStatus(int status) throws Exception {
        Row key = new Row("TierComponent");
        key.set("TCID", System.getProperty("tier-id"));
        DataObject tcvo = DataAccess.get("TierComponent", key);
        if (tcvo.isEmpty()) {
            log.log(Level.FINER, "No TierComponent row for {0}", key);
            return;
        }
        // Hands over the fetched DataObject that holds this tier's row, with the status boxed as
        // an Integer.
        dbHandler.updateTierStatus(tcvo, new Integer(status));
    }

    /**
     * The application's Module rows by MODULEINDEX (ascending or descending), each followed by its
     * ModuleTier rows and this tier's ModuleInstance row, so Module and ModuleInstance rows pair
     * by position.
     */
    public DataObject getModulesAndInstances(Row appvo, boolean ascending) throws Exception {
        // The tier id restricts the ModuleInstance rows to this tier's instances; instances on
        // other tiers are left out.
        String tcid = System.getProperty("tier-id");
        List modules = sortedModules(appvo.get("APPLICATIONNAME").toString());
        // Descending order is the reversed ascending list; for example, indexes 1,2,3 become
        // 3,2,1.
        if (!ascending)
            Collections.reverse(modules);
        DataObject result = DataAccess.constructDataObject();
        // Appends, per module, the Module row, then its ModuleTier rows, then its ModuleInstance
        // rows for this tier. A module with no instance here adds no ModuleInstance row.
        for (Iterator it = modules.iterator(); it.hasNext();) {
            Row mvo = (Row)it.next();
            result.addRow(mvo);
            Object moduleName = mvo.get("MODULENAME");
            addRows(result, "ModuleTier", DataAccess.get("ModuleTier", key("ModuleTier", "MODULENAME", moduleName)));
            Row mikey = key("ModuleInstance", "MODULENAME", moduleName);
            mikey.set("TCID", tcid);
            addRows(result, "ModuleInstance", DataAccess.get("ModuleInstance", mikey));
        }
        return result;
    }

    /**
     * Assembles one module's DataObject: its Module row plus the ModuleTier rows with the same
     * MODULENAME, filtered out of the combined object that getModulesAndInstances builds.
     */
    public DataObject getModuleDO(DataObject modulesAndInstances, Row mvo) {
        DataObject moduleDO = DataAccess.constructDataObject();
        moduleDO.addRow(mvo);
        Row criteria = key("ModuleTier", "MODULENAME", mvo.get("MODULENAME"));
        for (Iterator it = modulesAndInstances.getRows("ModuleTier", criteria); it.hasNext();)
            moduleDO.addRow((Row)it.next());
        return moduleDO;
    }

    /**
     * Wraps a single ModuleInstance row so it can be passed where a DataObject is expected.
     */
    public DataObject getModuleInstanceDO(Row mivo) {
        DataObject instanceDO = DataAccess.constructDataObject();
        instanceDO.addRow(mivo);
        return instanceDO;
    }

    /**
     * Looks through every ModuleTier row in the object and keeps only those of this module.
     * TIERNAME is compared case-insensitively, so tier "be" matches "BE", and a row with a null
     * TIERNAME never matches.
     */
    public static boolean isModuleIntendedFor(DataObject modulesAndInstances, Row mvo, String tier) {
        Object moduleName = mvo.get("MODULENAME");
        for (Iterator it = modulesAndInstances.getRows("ModuleTier"); it.hasNext();) {
            Row tierRow = (Row)it.next();
            Object tierName = tierRow.get("TIERNAME");
            if (moduleName.equals(tierRow.get("MODULENAME")) && tierName != null && tier.equalsIgnoreCase(tierName.toString()))
                return true;
        }
        return false;
    }

    //QUERIES

    public DataObject getApplications() throws DeploymentException {
        // A key row with no columns set is used to read the whole Application table.
        return get("Application", new Row("Application"));
    }

    public boolean isDeployed(String applicationName) throws DeploymentException {
        Row app = get("Application", key("Application", "APPLICATIONNAME", applicationName)).getFirstRow("Application");
        // Compares STATUS with the literal DEPLOYED; an application that is not installed gives
        // false, not an error.
        return app != null && "DEPLOYED".equals(app.get("STATUS"));
    }

    public boolean isDeployed(String moduleName, String tierid) throws DeploymentException {
        Row mi = moduleInstance(moduleName, tierid);
        // Same rule at module level: a missing instance on that tier gives false.
        return mi != null && "DEPLOYED".equals(mi.get("STATUS"));
    }

    public DataObject getModules(String applicationName) throws DeploymentException {
        return get("Module", key("Module", "APPLICATIONNAME", applicationName));
    }

    public DataObject getModuleInstancesForApplication(String applicationName) throws DeploymentException {
        // Makes two reads: first the application's Module rows, then one ModuleInstance key per
        // module name across all tiers. An application without modules gives an empty key list and
        // so no rows.
        return get("ModuleInstance", keysFor("ModuleInstance", "MODULENAME", getModules(applicationName).getRows("Module"), "MODULENAME"));
    }

    public DataObject getModuleInstancesForTier(String tierid) throws DeploymentException {
        return get("ModuleInstance", key("ModuleInstance", "TCID", tierid));
    }

    /**
     * The Application rows the application depends on.
     */
    public DataObject getDependenciesFor(String applicationName) throws DeploymentException {
        DataObject deps = get("AppDependency", key("AppDependency", "APPLICATIONNAME", applicationName));
        // Follows APPLICATIONNAME to DEPAPPLICATIONNAME. For example, AppDependency rows (A,B) and
        // (A,C) make the call for A return the Application rows of B and C.
        return get("Application", keysFor("Application", "APPLICATIONNAME", deps.getRows("AppDependency"), "DEPAPPLICATIONNAME"));
    }

    /**
     * The Application rows that depend on the application.
     */
    public DataObject getDependenciesOver(String applicationName) throws DeploymentException {
        DataObject deps = get("AppDependency", key("AppDependency", "DEPAPPLICATIONNAME", applicationName));
        // The reverse direction: the application is matched as DEPAPPLICATIONNAME and mapped
        // through APPLICATIONNAME. For example, rows (B,A) and (C,A) make the call for A return B
        // and C.
        return get("Application", keysFor("Application", "APPLICATIONNAME", deps.getRows("AppDependency"), "APPLICATIONNAME"));
    }

    public String getStartupMode(String applicationName) throws DeploymentException {
        Row app = get("Application", key("Application", "APPLICATIONNAME", applicationName)).getFirstRow("Application");
        // Unlike isDeployed, an unknown application raises DeploymentException here.
        if (app == null)
            throw new DeploymentException("Application " + applicationName + " is not installed");
        return (String)app.get("STARTUP");
    }

    public String getStartupMode(String moduleName, String tierid) throws DeploymentException {
        Row mi = moduleInstance(moduleName, tierid);
        // A module without an instance on that tier is an error here, whereas isDeployed returns
        // false for it.
        if (mi == null)
            throw new DeploymentException("Module " + moduleName + " has no instance on tier " + tierid);
        return (String)mi.get("STARTUP");
    }

    public Properties getWebContexts() throws DeploymentException {
        Properties contexts = new Properties();
        for (Iterator it = get("ModuleContext", new Row("ModuleContext")).getRows("ModuleContext"); it.hasNext();) {
            Row row = (Row)it.next();
            // Maps each context to its module name; if two rows share a context, the one read last
            // wins.
            contexts.setProperty((String)row.get("CONTEXT"), (String)row.get("MODULENAME"));
        }
        return contexts;
    }

    public String getModuleForContext(String context) throws DeploymentException {
        Row row = get("ModuleContext", key("ModuleContext", "CONTEXT", context)).getFirstRow("ModuleContext");
        // Null when no module is registered for the context.
        return row == null ? null : (String)row.get("MODULENAME");
    }

    /**
     * The Application row, its Module, ModuleTier, ModuleInstance and ModuleContext rows, and its
     * AppDependency rows when withDepInfo.
     */
    public DataObject getCompleteApplicationInfo(String applicationName, boolean withDepInfo) throws DeploymentException {
        // Starts from the DataObject holding the Application row and appends every other row into
        // it; Module rows go in by MODULEINDEX order.
        DataObject result = get("Application", key("Application", "APPLICATIONNAME", applicationName));
        List modules = sortedModules(applicationName);
        for (Iterator it = modules.iterator(); it.hasNext();)
            result.addRow((Row)it.next());
        String[] tables = {"ModuleTier", "ModuleInstance", "ModuleContext"};
        for (int i = 0; i < tables.length; i++)
            addRows(result, tables[i], get(tables[i], keysFor(tables[i], "MODULENAME", modules.iterator(), "MODULENAME")));
        if (withDepInfo)
            addRows(result, "AppDependency", get("AppDependency", key("AppDependency", "APPLICATIONNAME", applicationName)));
        return result;
    }

    /**
     * This tier's DEPLOYED module instances; the BE support lists applications instead.
     */
    public Collection listDeployed() throws Exception {
        // Filters on both TCID and STATUS, so only this tier's instances with STATUS DEPLOYED are
        // listed; each is added as its Row's toString text.
        Row mikey = key("ModuleInstance", "TCID", System.getProperty("tier-id"));
        mikey.set("STATUS", "DEPLOYED");
        Collection deployed = new ArrayList();
        for (Iterator it = DataAccess.get("ModuleInstance", mikey).getRows("ModuleInstance"); it.hasNext();)
            deployed.add(it.next().toString());
        return deployed;
    }

    //HELPER METHODS

    private Row moduleInstance(String moduleName, String tierid) throws DeploymentException {
        Row mikey = key("ModuleInstance", "MODULENAME", moduleName);
        mikey.set("TCID", tierid);
        // Returns the first matching row, or null when there is none.
        return get("ModuleInstance", mikey).getFirstRow("ModuleInstance");
    }

    private List sortedModules(String applicationName) throws DeploymentException {
        List modules = new ArrayList();
        addRows(modules, getModules(applicationName).getRows("Module"));
        Collections.sort(modules, new Comparator() {
            public int compare(Object a, Object b) {
                // Orders by the Integer MODULEINDEX; for example, indexes 3,1,2 sort to 1,2,3.
                return ((Integer)((Row)a).get("MODULEINDEX")).compareTo((Integer)((Row)b).get("MODULEINDEX"));
            }
        });
        return modules;
    }

    /**
     * Builds a criteria Row with a single column set; callers add further columns to narrow the
     * match.
     */
    private static Row key(String table, String column, Object value) {
        Row key = new Row(table);
        key.set(column, value);
        return key;
    }

    /**
     * Copies every entry onto the row; the keys are cast to String column names.
     */
    private static void setAll(Row row, Map columns) {
        for (Iterator it = columns.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            row.set((String)e.getKey(), e.getValue());
        }
    }

    /**
     * One key row of the table per source row, keyed on column with the source row's value of
     * sourceColumn.
     */
    private static List keysFor(String table, String column, Iterator sourceRows, String sourceColumn) {
        // Example: Module rows with MODULENAME m1 and m2, keyed on MODULENAME, produce two keys of
        // the target table: MODULENAME=m1 and MODULENAME=m2.
        List keys = new ArrayList();
        while (sourceRows.hasNext())
            keys.add(key(table, column, ((Row)sourceRows.next()).get(sourceColumn)));
        return keys;
    }

    /**
     * Copies only the rows of the named table from source into target.
     */
    private static void addRows(DataObject target, String table, DataObject source) {
        for (Iterator it = source.getRows(table); it.hasNext();)
            target.addRow((Row)it.next());
    }

    private static void addRows(List target, Iterator rows) {
        while (rows.hasNext())
            target.add(rows.next());
    }

    /**
     * Wraps any DataAccess failure in DeploymentException, so the query methods declare a single
     * checked exception.
     */
    private static DataObject get(String table, Row key) throws DeploymentException {
        try {
            return DataAccess.get(table, key);
        } catch (Exception ex) {
            throw new DeploymentException(ex);
        }
    }

    /**
     * Rows of the table matching any of the keys; none when there are no keys.
     */
    private static DataObject get(String table, List keys) throws DeploymentException {
        // Passes the table as a one-element list, the form DataAccess.get takes together with
        // several key rows.
        try {
            List tableNames = new ArrayList();
            tableNames.add(table);
            return DataAccess.get(tableNames, keys);
        } catch (Exception ex) {
            throw new DeploymentException(ex);
        }
    }
}

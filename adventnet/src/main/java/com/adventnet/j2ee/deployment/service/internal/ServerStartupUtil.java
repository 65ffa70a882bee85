/*
 * Drives application startup and shutdown against the Application table. startService first
 * records the tier row and refreshes the JNLP host and port details. It then takes the validated
 * packages in dependency order and, for each one, installs it when no Application row matches its
 * file name, deploys it when the row says DEPLOYED, and otherwise leaves it alone. A second pass
 * starts every wrapper those steps left in DeploymentObjectsHolder. A failure at either stage is
 * rolled back and reported on the console, and the remaining packages still go on. shutDown stops
 * and undeploys the DEPLOYED rows in descending DEPWEIGHT order.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.j2ee.deployment.system.ConsoleOut;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Brings the BE tier's applications up at server start and down at shutdown.
 */
public class ServerStartupUtil {

    /**
     * Status words for consoleOut, which prints lines such as "Application shop Started".
     */
    public static final String CREATED = "Created";
    public static final String STARTED = "Started";
    public static final String FAILED = "Failed";
    public static final String STOPPED = "Stopped";
    public static final String DESTROYED = "Destroyed";

    private Logger log = Logger.getLogger(getClass().getName());

    /**
     * Starts the wrappers in startService and stops them in shutDown.
     */
    private ApplicationController controller;

    /**
     * Does the table and package work: install, deploy, undeploy, uninstall, table updates and the
     * application queries.
     */
    private BEDeploymentManagerSupport support;

    public ServerStartupUtil(ApplicationController controller, BEDeploymentManagerSupport support) {
        this.controller = controller;
        this.support = support;
    }

    public void consoleOut(String appName, String status) {
        ConsoleOut.println("Application " + appName + " " + status);
    }

    /**
     * Runs before StartupParams.serverStarted is set: install and deploy then only create the
     * modules and record wrappers in DeploymentObjectsHolder, which are started at the end.
     */
    public void startService(boolean uncleanShutdown, boolean coldStart) throws Exception {
        if (uncleanShutdown)
            ConsoleOut.println("The last shutdown of the server was not clean.");
        // Runs first and is not caught here, so a failure to write the tier row aborts startup
        // before any package is touched.
        recordTier(coldStart);
        JNLPUpdater jnlpUpdater = new JNLPUpdater();
        jnlpUpdater.populateHostDetails();
        jnlpUpdater.populateJndiPort();

        // Packages whose descriptors fail validation are already dropped here, so they are neither
        // installed nor rolled back.
        List deployables = getOrderedPackages();
        // Names of applications installed during this startup. The second pass uses it to tell
        // controller.start that the start follows an install, and to pick uninstall over undeploy
        // when that start fails.
        Set installed = new HashSet();
        // Checked before every package, so a shutdown requested in the middle of startup leaves
        // the remaining packages untouched; the second loop checks the same flag.
        for (Iterator it = deployables.iterator(); it.hasNext() && !StartupParams.shutdownCalled;) {
            DeployableObject dobj = (DeployableObject)it.next();
            File file = dobj.getFile();
            String appName = dobj.getDependable().getName();
            Row approw = null;
            try {
                // Matched by bare file name, not path: a package at /x/shop.eear matches a row
                // whose FILENAME is shop.eear.
                Row key = new Row("Application");
                key.set("FILENAME", file.getName());
                approw = DataAccess.get("Application", key).getFirstRow("Application");
                if (approw == null) {
                    log.log(Level.INFO, "Installing {0} at startup", file);
                    support.install(file.getPath());
                    // Added only after install returns, so a failed install never counts as
                    // installed in the second pass.
                    installed.add(appName);
                } else if ("DEPLOYED".equals(approw.get("STATUS"))) {
                    log.log(Level.INFO, "Deploying {0} at startup", file);
                    support.deploy(approw);
                } else {
                    log.log(Level.INFO, "Application {0} stays undeployed", appName);
                }
            } catch (Exception ex) {
                log.log(Level.SEVERE, "Startup failed for application " + appName + " in " + file, ex);
                consoleOut(appName, FAILED);
                // approw is null both when no row existed and when the lookup itself threw; in
                // either case the install is undone by the file's path.
                rollback(appName, file, approw, approw == null);
                // Drops any wrapper the failed step recorded, so the second pass does not start a
                // half-prepared application.
                DeploymentObjectsHolder.vowrappers.remove(DeploymentObjectsHolder.getWrapper(appName));
            }
        }

        for (Iterator it = DeploymentObjectsHolder.vowrappers.iterator(); it.hasNext() && !StartupParams.shutdownCalled;) {
            VOWrapper wrapper = (VOWrapper)it.next();
            // The row inside the wrapper supplies the name used for the installed check, the
            // console line and the rollback.
            String appName = wrapper.appvo.get("APPLICATIONNAME").toString();
            boolean install = installed.contains(appName);
            try {
                controller.start(wrapper, install);
                consoleOut(appName, STARTED);
            } catch (Exception ex) {
                log.log(Level.SEVERE, "Starting application " + appName + " failed", ex);
                consoleOut(appName, FAILED);
                // No file is passed, so rollback works by row: uninstall for an application
                // installed in this startup, undeploy for the others.
                rollback(appName, null, wrapper.appvo, install);
            }
        }
    }

    /**
     * Stops and undeploys every deployed application, most dependent first. isFailure keeps the
     * stored status DEPLOYED, so the next start deploys it again.
     */
    public void shutDown() throws Exception {
        // Only rows whose STATUS is DEPLOYED are stopped; undeployed applications are left alone.
        Row key = new Row("Application");
        key.set("STATUS", "DEPLOYED");
        List apps = new ArrayList();
        for (Iterator it = DataAccess.get("Application", key).getRows("Application"); it.hasNext();)
            apps.add(it.next());
        Collections.sort(apps, new Comparator() {
            public int compare(Object a, Object b) {
                // Descending weight: given rows weighing 0 and 2, the one weighing 2 is stopped
                // first.
                return weight((Row)b) - weight((Row)a);
            }
        });
        for (Iterator it = apps.iterator(); it.hasNext();) {
            Row appRow = (Row)it.next();
            String appName = appRow.get("APPLICATIONNAME").toString();
            try {
                VOWrapper wrapper = DeploymentObjectsHolder.getWrapper(appName);
                // When the holder has no wrapper for this name, one is built from the row's
                // modules and instances before stopping.
                if (wrapper == null) {
                    DeploymentObjectsHolder.addVOs(appRow, support.getModulesAndInstances(appRow, false));
                    wrapper = DeploymentObjectsHolder.getWrapper(appName);
                }
                controller.stop(wrapper, false, false);
                support.undeploy(appRow, true);
            } catch (Exception ex) {
                // Logged and skipped, so one failing application does not keep the later ones from
                // being stopped.
                log.log(Level.SEVERE, "Error while shutting down application " + appName, ex);
            }
        }
    }

    //HELPER METHODS

    /**
     * This tier's TierComponent row: inserted on a cold start, updated otherwise.
     */
    private void recordTier(boolean coldStart) throws Exception {
        // Values shared by both branches: the tier type, the local host name and STATUS 1, keyed
        // by the tier-id property.
        HashMap columns = new HashMap();
        columns.put("TCTYPE", System.getProperty("tier-type"));
        columns.put("HOST", InetAddress.getLocalHost().getHostName());
        columns.put("STATUS", new Integer(1));
        HashMap pk = new HashMap();
        pk.put("TCID", System.getProperty("tier-id"));
        // A warm start updates the existing row found by its TCID.
        if (!coldStart) {
            support.updateTable("TierComponent", pk, columns);
            return;
        }
        // A cold start inserts a new row, copying TCID and each column from the maps.
        Row tier = new Row("TierComponent");
        tier.set("TCID", pk.get("TCID"));
        for (Iterator it = columns.keySet().iterator(); it.hasNext();) {
            String column = (String)it.next();
            tier.set(column, columns.get(column));
        }
        DataObject tcvo = DataAccess.constructDataObject();
        tcvo.addRow(tier);
        DataBaseHandler dbHandler = DataBaseHandler.getHandler();
        // The insert runs in its own transaction. On failure it is rolled back and the exception
        // is rethrown, so it propagates out of startService.
        try {
            dbHandler.beginTransaction();
            dbHandler.addObject(tcvo);
            dbHandler.commitTransaction();
        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
            dbHandler.rollback();
            throw ex;
        }
    }

    /**
     * The packages in StartupParams.directory, and those of installed applications that lie
     * elsewhere (by their Application row's URL), whose descriptors validate, fewest dependencies
     * first. Each descriptor is cached for install, and the weights are stored in the holder.
     */
    private List getOrderedPackages() throws Exception {
        // listFiles returns null when the directory is missing or unreadable; the loop guard then
        // yields no local packages.
        File[] listed = StartupParams.directory.listFiles();
        List files = new ArrayList();
        for (int i = 0; listed != null && i < listed.length; i++)
            if (listed[i].isFile() && listed[i].getName().toLowerCase().endsWith(".eear"))
                files.add(listed[i]);
        // Local packages are sorted by path before the others are appended. Collections.sort is
        // stable, so packages that compare equal in the dependency sort keep this order.
        Collections.sort(files);
        for (Iterator it = support.getApplications().getRows("Application"); it.hasNext();) {
            Row app = (Row)it.next();
            // An installed application whose file is not in the directory is taken from its URL
            // column; for example, file:/opt/pkgs/crm.eear becomes /opt/pkgs/crm.eear.
            if (!new File(StartupParams.directory, app.get("FILENAME").toString()).isFile())
                files.add(new File(new URL(app.get("URL").toString()).getFile()));
        }
        List dependables = new ArrayList();
        List deployables = new ArrayList();
        for (Iterator it = files.iterator(); it.hasNext();) {
            File file = (File)it.next();
            Element root = null;
            try {
                // A descriptor that fails validation skips just that package, with a log entry,
                // instead of stopping startup.
                root = XMLUtil.validateDescriptor(file);
            } catch (Exception ex) {
                log.log(Level.SEVERE, "Skipping package {0}: {1}", new Object[]{file, ex});
                continue;
            }
            // Cached by the file's URL so that install can reuse the parsed descriptor.
            DeploymentObjectsHolder.urltoElementsMap.put(file.toURL(), root);
            Dependable dependable = new Dependable(XMLUtil.getTextValue(root, "name"));
            // Each depends element's application-name becomes a Dependent of this package's
            // Dependable.
            NodeList depends = root.getElementsByTagName("depends");
            for (int j = 0; j < depends.getLength(); j++)
                dependable.addDependent(new Dependent(XMLUtil.getTextValue((Element)depends.item(j), "application-name")));
            dependables.add(dependable);
            DeployableObject dobj = new DeployableObject(file, root);
            dobj.setDependable(dependable);
            deployables.add(dobj);
        }
        // The counts read below are taken only after walk has run over all the dependables
        // together.
        new DependencyWalker(dependables).walk();
        HashMap weights = new HashMap();
        for (Iterator it = deployables.iterator(); it.hasNext();) {
            DeployableObject dobj = (DeployableObject)it.next();
            dobj.numberOfDependents = dobj.getDependable().numberOfDependents;
            // Keyed by descriptor name and handed to DeploymentObjectsHolder below.
            weights.put(dobj.getDependable().getName(), new Integer(dobj.numberOfDependents));
        }
        Collections.sort(deployables);
        DeploymentObjectsHolder.setDependencyWeights(weights);
        log.log(Level.INFO, "Packages in startup order: {0}", deployables);
        return deployables;
    }

    /**
     * Undoes a failed startup install or deploy as DeploymentManagerService does after a failed
     * operation. A failed install is undone by its path (install knows how far it got); later
     * failures by the application row. The row-based undeploy does not depend on the rollback
     * state a previous package left behind.
     */
    private void rollback(String appName, File file, Row appRow, boolean install) {
        try {
            // A file means the failure came from the first pass's install; a row without a file
            // covers a failed start after an install; everything else is undeployed.
            if (install && file != null)
                support.uninstall(file.getPath(), true);
            else if (install)
                support.uninstall(appRow, true);
            else
                support.undeploy(appRow, true);
        } catch (Exception ex) {
            // Caught and logged so the startup loop continues with the next package.
            log.log(Level.SEVERE, "Rollback failed for application " + appName, ex);
        }
    }

    private static int weight(Row app) {
        Object weight = app.get("DEPWEIGHT");
        // A row without DEPWEIGHT counts as 0, so it is shut down after any row with a positive
        // weight.
        return weight == null ? 0 : ((Integer)weight).intValue();
    }
}

/*
 * Installs, deploys, undeploys and uninstalls packaged applications. Each application is recorded
 * through dbHandler, and the controller is driven to create, start, stop and destroy every paired
 * module and module instance. install brings an http package local, validates and extracts it,
 * stores its rows, then creates each module and starts them if the server is running. deploy
 * repeats create and start for an already installed application once its extracted files are
 * confirmed, and undeploy and uninstall reverse those steps. The rollbackAction field records how
 * far the last install or deploy got, so a later uninstall or undeploy with isFailure true undoes
 * only that much. All install, deploy, undeploy and uninstall entry points are synchronized, which
 * keeps that shared field consistent between calls.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.j2ee.deployment.DeploymentException;
import com.adventnet.j2ee.deployment.InstallationException;
import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Works on two on-disk locations: StartupParams.directory holds package files and
 * StartupParams.extractLocation holds their extracted directories. Both are named after the
 * package file name stored in the Application FILENAME column.
 */
public class BEDeploymentManagerSupport extends DeploymentManagerSupport {

    private Logger log = Logger.getLogger(getClass().getName());

    /**
     * Shared updater, called with true after install and deploy and with false after uninstall and
     * undeploy, each time with the same modules-and-instances DataObject the controller used.
     */
    private JNLPUpdater jnlpUpdater = new JNLPUpdater();
    
    /**
     * Field initializers run after the superclass constructor, so the inherited controller passed
     * here is whatever that constructor left in it.
     */
    private ServerStartupUtil util = new ServerStartupUtil(controller, this);

    /**
     * Rollback stage of the most recent install or deploy; -1 means nothing to roll back. Each
     * operation starts at SIMPLY_RETURN, raises the stage as it commits more work, and resets it
     * to -1 only on success, so a thrown exception leaves the last stage reached.
     */
    private int rollbackAction = -1;
    /**
     * Stage codes read by uninstall(String, boolean), undeploy(String, boolean) and
     * undeployByName(String, boolean) when they are called with isFailure true.
     */
    private int SIMPLY_RETURN = 1;
    private int DELETE_AND_RETURN = 2;
    private int UNINSTALL = 3;
    private int UNDEPLOY = 4;

    public BEDeploymentManagerSupport() {}

    public ApplicationController getController() {
        return controller;
    }

    JNLPUpdater getJNLPUpdater() {
        return jnlpUpdater;
    }

    /**
     * Accepts only http and file URLs. Each later step raises rollbackAction, so a failure-mode
     * uninstall knows whether to do nothing, delete extracted files, or uninstall fully.
     */
    public synchronized void install(String url) throws InstallationException {
        log.log(Level.INFO, "URL to be used for installation "+url);
        // Nothing has been written yet, so a rollback at this point only returns.
        rollbackAction = SIMPLY_RETURN;
        URL durl = null;
	try {
	    durl = getURL(url);
	} catch (Exception ex) {
	    throw new InstallationException(ex);
	}

	// Duplicates are detected by file name alone. For example, /a/app.eear and /b/app.eear both
	// yield app.eear, so the second is rejected.
	File appFile = new File(durl.getFile());
        String fileName = appFile.getName();
	DataObject presentinDB = dbHandler.getObjects("Application", "FILENAME", fileName);
        log.log(Level.INFO, "Checking whether application with fileName {0} already exists", fileName);
	if ((presentinDB != null) && !presentinDB.isEmpty()) {
	    String msg = "Application with URL " + durl + " is already installed";
	    throw new InstallationException(msg);
	}

        log.log(Level.INFO, "Starting to install application {0}", url);
        Element root = null;
        URL extractedURL = null;
        String appName = null;
        try {
            String protocol = durl.getProtocol();
            // For http the descriptor is validated against the remote URL first, then the stream
            // is copied into StartupParams.directory. durl and protocol are switched to the local
            // copy so the file branch below finishes the work.
            if (protocol.equals("http")) {
                //Copy the package into the local applications directory
		root = XMLUtil.validateDescriptor(durl);
		InputStream is = durl.openStream();
                // Keeps only the text after the last slash; for example "apps/x.eear" becomes
                // "x.eear". With no slash, lastSlash is -1 and substring(0) keeps the whole name.
                int lastSlash = fileName.lastIndexOf("/");
                fileName = fileName.substring((lastSlash + 1));
		String filePath = StartupParams.directory.getAbsolutePath() + File.separator + fileName;
		log.log(Level.INFO, "File to be copied at {0}", new Object[]{fileName});
		FileUtil.copyFile(is, filePath);
                durl = new File(filePath).toURL();
                protocol = "file";
            }
            if (protocol.equals("file")) {
                File src = new File(durl.getFile());
                log.log(Level.FINER, "file***{0}", src);
                if (!src.exists()) {
                    String msg = "The file " + src + " does not exists.";
                    throw new InstallationException(msg);
                }
                src = src.getCanonicalFile();

                // Reuses a descriptor already validated for this exact URL; on a miss the
                // canonical file is validated. This lookup also replaces the root obtained on the
                // http path.
                root = (Element)DeploymentObjectsHolder.urltoElementsMap.get(durl);
                if(root != null)
                    log.finest("Not validating the descriptor again");
                if(root == null)
                    root = XMLUtil.validateDescriptor(src);

                File dest = StartupParams.extractLocation;
                // From here on, files exist in the extract location, so a rollback must delete
                // them.
                rollbackAction = DELETE_AND_RETURN;
                boolean overwrite = StartupParams.overwriteExtracted;
                // With overwrite false, an existing extracted copy may be kept as is; eearFile is
                // the extracted directory, whose URL the descriptor records.
                File eearFile = JarExtractor.extract(src, dest, overwrite);
                extractedURL = eearFile.toURL();
                ApplicationDescriptor descriptor = new ApplicationDescriptor(durl, extractedURL, root);
                DataObject appvo = descriptor.getAppVo();
		// Stores the application rows before any module is created. Before the server has started,
		// the rows are also kept in DeploymentObjectsHolder so failure-mode undeploy and uninstall
		// can find the modules without querying.
		dbHandler.handleInstallation(descriptor);
		if (!StartupParams.serverStarted)  {
		    DeploymentObjectsHolder.addVOs(descriptor.getAppVo().getFirstRow("Application"), descriptor.getModulesAndInstances());
		    log.finest("Added wrapper to list");
		}
                // The Application row now exists, so a rollback has to run a full uninstall by
                // file name.
                rollbackAction = UNINSTALL;
                Row approw = appvo.getFirstRow("Application");
                appName = approw.get("APPLICATIONNAME").toString();
                DataObject modulesAndInstances = descriptor.getModulesAndInstances();
                Iterator modulesIterator = modulesAndInstances.getRows("Module");
                Iterator moduleInstancesIterator = modulesAndInstances.getRows("ModuleInstance");
                // Module and ModuleInstance rows are paired by position and the loop stops at the
                // shorter list, so the two row orders must correspond.
                while (modulesIterator.hasNext() && moduleInstancesIterator.hasNext()) {
                    Row mvo = (Row)modulesIterator.next();
                    Row mivo = (Row)moduleInstancesIterator.next();
                    DataObject moduleDO = getModuleDO(modulesAndInstances, mvo);
                    DataObject moduleInstanceDO = getModuleInstanceDO(mivo);
                    // A shutdown request stops creating further modules. The code after the loop
                    // still runs for the modules already created.
                    if (StartupParams.shutdownCalled) {
                        log.log(Level.INFO, "Shutdown called during installing {0}", mvo);
                        break;
                    }
		    dbHandler.handleModuleInstallation(moduleDO, moduleInstanceDO);
                    // Client-side modules are remembered by name in the shared holder.
                    boolean isClientModule = DeploymentManagerSupport.isModuleIntendedFor(modulesAndInstances, mvo, "client");
		    if (isClientModule)
			DeploymentObjectsHolder.clientModuleNames.add(mvo.get("MODULENAME"));

                    // Passes true here, while deploy(Row) passes false for the same call.
                    controller.create(appvo.getFirstRow("Application"), mvo, mivo, true);
                }
                DeploymentNotificationInfo dinfo = new DeploymentNotificationInfo(appName, null, 
                                                   getExtractedEEARURL(approw), false);
                // The same DeploymentNotificationInfo is sent twice: once after the modules are
                // created and again after the start and JNLP update.
                sendNotification(dinfo, 14, 9);
                consoleOut(appName, ServerStartupUtil.CREATED);
                // Before the server has started, install only creates the modules; starting them
                // happens only on this branch.
                if (StartupParams.serverStarted) {
                    VOWrapper wrapper = new VOWrapper(descriptor.getAppVo().getFirstRow("Application"), descriptor.getModulesAndInstances());
                    controller.start(wrapper, true);
                }
                jnlpUpdater.updateJNLPFiles(modulesAndInstances,true);
                sendNotification(dinfo, 15, 9);
                consoleOut(appName, ServerStartupUtil.STARTED);
                DeploymentObjectsHolder.print();
                // Success clears the rollback stage so a later failure call does nothing for this
                // install.
                rollbackAction = -1;
                return;
            }
            // Any protocol other than http or file, such as ftp or jar, ends up here.
            String msg = "Unsupported protocol " + protocol;
            throw new InstallationException(msg);
        } catch (InstallationException ex1)  {  
	    if (appName != null)
		consoleOut(appName, ServerStartupUtil.FAILED);
            log.log(Level.SEVERE, "Installation failed for the package {0}", url);
            log.log(Level.SEVERE, ex1.getMessage(), ex1);
            throw ex1;
	} catch (Throwable ex) {
	    if (appName != null)
		consoleOut(appName, ServerStartupUtil.FAILED);
            log.log(Level.SEVERE, "Installation failed for the package {0}", url);
            log.log(Level.SEVERE, ex.getMessage(), ex);
            throw new InstallationException(ex);
        }
    }

    /**
     * With isFailure true, the work depends on the rollbackAction left by the last install, and
     * the file need not be recorded. With isFailure false, the application must be recorded under
     * the file's base name.
     */
    public synchronized void uninstall(String fileName, boolean isFailure) throws InstallationException {
        try {
            // Only the base name is used, so a full path and a bare name match the same
            // Application row.
            File file = new File(fileName);
            fileName = file.getName();
            if (isFailure) {
                if (rollbackAction == SIMPLY_RETURN) {
                    log.log(Level.FINER, "Rollback action is SIMPLY_RETURN for file {0}", fileName);
                    return;
                } else if (rollbackAction == DELETE_AND_RETURN) {
                    log.log(Level.FINER, "Rollback action is DELETE_AND_RETURN for file {0}", fileName);
                    File dest = StartupParams.extractLocation;
                    // The extracted directory is assumed to be named like the package file under
                    // the extract location, the same layout getExtractedEEARURL builds.
                    File extractedFile = new File(dest, fileName);
                    URL extractURL = null;
                    try {
                        extractURL = extractedFile.toURL();
                    } catch (Exception ex) {
                        throw new InstallationException(ex);
                    }
                    deleteAllFiles(extractURL);
                } else if (rollbackAction == UNINSTALL) {
                    log.log(Level.FINER, "Rollback action is UNINSTALL for file {0}", fileName);
                    DataObject appvo = dbHandler.getObjects("Application", "FILENAME", fileName);
                    // Goes through the Row overload with isFailure true, which skips the
                    // dependent-application check.
                    uninstall(appvo.getFirstRow("Application"), isFailure);
                } else
                    log.log(Level.FINER, "Unknown rollbackAction{0}", new Integer(rollbackAction));
            } else {
		DataObject appvo = dbHandler.getObjects("Application", "FILENAME", fileName);
                if (appvo == null || appvo.isEmpty()) {
                    String msg = "Application with fileName " + fileName + " is not installed";
                    throw new InstallationException(msg);
                }
                uninstall(appvo.getFirstRow("Application"), isFailure);
            }
	} catch (InstallationException ex) {
	    throw ex;
	} catch(Exception e) {
	    throw new InstallationException(e);
	} 
    }

    /**
     * Chooses the uninstall path from the stored STATUS. An UNDEPLOYED application has already
     * been stopped and destroyed, so uninstallAfterUndeploy only removes what is left. The result
     * text is read after DeploymentObjectsHolder.clearResult, so it reflects this call alone.
     */
    public synchronized String uninstall(String fileName) throws InstallationException {
        DeploymentObjectsHolder.clearResult();
        File file = new File(fileName);
        fileName = file.getName();
        try {
	    DataObject appvo = dbHandler.getObjects("Application", "FILENAME", fileName);
            if(appvo == null || appvo.isEmpty()) {
                String msg = "Application with fileName " + fileName + " is not installed";
                throw new InstallationException(msg);
            }
            Row appRow = appvo.getFirstRow("Application");
            String status  = appRow.get("STATUS").toString();
            if (status.equalsIgnoreCase("UNDEPLOYED")) {
                uninstallAfterUndeploy(appRow);
                return DeploymentObjectsHolder.getResult();
            } else {
                uninstall(appRow);
            }
        } catch(InstallationException ex) {
            throw ex;
        } catch(Exception exc) {
            throw new InstallationException(exc);
        }
        return DeploymentObjectsHolder.getResult();
    }

    public synchronized void uninstall(Row appvo) throws InstallationException {
        uninstall(appvo, false); 
    }

    /**
     * isFailure true skips the dependency check and, before server start, reads modules from the
     * in-memory wrapper instead of the database.
     */
    public synchronized void uninstall(Row appvo, boolean isFailure) throws InstallationException {
        try {
            String appName = appvo.get("APPLICATIONNAME").toString();
            log.log(Level.FINER, "Entered uninstall for {0}", appName);
            if (!isFailure) {
                //check whether other applications are dependent over app
                DataObject dependencies = dbHandler.getObjects("AppDependency","DEPAPPLICATIONNAME", appName);
                boolean canbeUninstalled = true;
                String msg = "The following applications are dependent over " + appName + ": ";
                Iterator it = dependencies.getRows("AppDependency");
                while(it.hasNext()) {
                    canbeUninstalled = false;
                    Row depAppVo = (Row)it.next();
                    msg = msg + depAppVo.get("APPLICATIONNAME") + ",";
                }
                if (!canbeUninstalled) {
                    msg = msg + " Please uninstall the dependent applications";
                    throw new InstallationException(msg);
                }
            }
            DataObject modulesAndInstances = null;
	    // During a failed startup install, the rows may exist only in the wrapper that install
	    // added to DeploymentObjectsHolder.
	    if (isFailure && !StartupParams.serverStarted) {
		VOWrapper wrapper = DeploymentObjectsHolder.getWrapper(appName);
		modulesAndInstances = wrapper.modulesAndInstances;
	    } else {
		modulesAndInstances = getModulesAndInstances(appvo, false);
	    }
            log.log(Level.FINER, "Modules and instances={0}",modulesAndInstances);
	    // The controller stops modules only while the server is running and not shutting down;
	    // destroy below runs in every case.
	    if(StartupParams.serverStarted) {
		if (!StartupParams.shutdownCalled) {
		    VOWrapper wrapper = new VOWrapper(appvo, modulesAndInstances);
		    controller.stop(wrapper, true, isFailure);
		}
            }
            consoleOut(appName, ServerStartupUtil.STOPPED);
            Iterator instancesIterator = modulesAndInstances.getRows("ModuleInstance");
            Iterator modulesIterator = modulesAndInstances.getRows("Module");
            while (modulesIterator.hasNext() && instancesIterator.hasNext()) {
                Row mvo = (Row)modulesIterator.next();
                Row mivo = (Row)instancesIterator.next();
                controller.destroy(appvo, mvo, mivo,  true, isFailure);
            }
	    // The database rows are removed after every module is destroyed, then JNLP entries,
	    // extracted files and per-instance caches are cleared in that order.
	    dbHandler.handleUninstallation(appvo);
            jnlpUpdater.updateJNLPFiles(modulesAndInstances,false);
            deleteAllFiles(getExtractedEEARURL(appvo));
            // Cleanup the caches of the module instances
            cleanupCache(modulesAndInstances);

            consoleOut(appName, ServerStartupUtil.DESTROYED);
            DeploymentObjectsHolder.print();
            log.log(Level.INFO, "Successfully uninstalled application {0}", appName);
        } catch (InstallationException ex) {
            log.severe("Error while uninstalling");
            log.log(Level.SEVERE, ex.getMessage(), ex);
            throw ex;
        } catch (Throwable ex) {
            log.severe("Error while uninstalling");
            log.log(Level.SEVERE, ex.getMessage(), ex);
            throw new InstallationException(ex);
        }
    }

    /**
     * Clears the controller's cache for each module instance, keyed by its MODULENAME and TCID,
     * then prints the holder's state.
     */
    private void cleanupCache(DataObject modulesAndInstances) throws Exception {
       Iterator it = modulesAndInstances.getRows("ModuleInstance");
        while(it.hasNext()) {
            Row mivo = (Row)it.next();
            String moduleName = mivo.get("MODULENAME").toString();
            String tcid = mivo.get("TCID").toString();
            controller.cleanupCache(moduleName, tcid);
        }
        DeploymentObjectsHolder.print();
    } 

    /**
     * Looks the application up by its APPLICATIONNAME key. An absent or empty FILENAME is rejected
     * before the STATUS check picks the same two paths as uninstall(String).
     */
    public synchronized String uninstallByName(String applicationName) throws InstallationException {
	DeploymentObjectsHolder.clearResult();
        try {
            Row appkey = new Row("Application");
            appkey.set("APPLICATIONNAME", applicationName);
            DataObject appvo = dbHandler.getObject(appkey);
            if(appvo == null) {
                String msg = "Application with name " + applicationName + " is not installed";
                throw new InstallationException(msg);
            }
            Row approw = appvo.getFirstRow("Application");
            Object urlobj = approw.get("FILENAME");
            if(urlobj == null || urlobj.equals("")) {
                String msg = "Application cannot be uninstalled. FileName is null";
                throw new InstallationException(msg);
            }
            String status  =  (String)approw.get("STATUS");
            if (status.equalsIgnoreCase("UNDEPLOYED")) {
                uninstallAfterUndeploy(approw);
                return DeploymentObjectsHolder.getResult();
            }
            else {
                uninstall(approw);
            } 
        } catch(InstallationException iex) {
            throw iex;
        } catch (Throwable ex) {
            throw new InstallationException(ex);
        }
        return DeploymentObjectsHolder.getResult();
    }

    /**
     * Uses the base file name to find the Application row and rejects one already DEPLOYED. Only
     * after these checks pass does the stage become UNDEPLOY, so a failure inside deploy(Row) can
     * be rolled back by undeploying.
     */
    public synchronized void deploy(String fileName) throws DeploymentException {
	try {
            rollbackAction = SIMPLY_RETURN;
	    File file = new File(fileName);
	    fileName = file.getName();
	    DataObject appvo = dbHandler.getObjects("Application", "FILENAME", fileName);
	    if (appvo.isEmpty()) {
		String msg = "Application with fileName " + fileName + " is not installed";
		throw new DeploymentException(msg);
	    }
	    Row approw = appvo.getFirstRow("Application");
	    String status  =  (String)approw.get("STATUS");
	    if (status.equalsIgnoreCase("DEPLOYED")) {
		String msg = "Application is already deployed";
		throw new DeploymentException(msg);
	    }
            rollbackAction = UNDEPLOY;
	    deploy(approw);
            // Success clears the stage so a later failure call does nothing.
            rollbackAction = -1;
	} catch (DeploymentException dex) {
	    throw dex;
	} catch (Exception ex) {
	    throw new DeploymentException(ex);
	}
    }

    /**
     * While the server runs, every application returned by getDependenciesFor must already be
     * DEPLOYED. The application and each instance are switched to WARM startup, in the database
     * and in the in-memory rows, before the modules are created and started.
     */
    public synchronized void deploy(Row appvo) throws DeploymentException {
        String appName = (String)appvo.get("APPLICATIONNAME");
        try {
	    log.log(Level.INFO, "Starting to deploy application {0}", appName);
	    if (StartupParams.serverStarted) {
		DataObject dependencies = getDependenciesFor(appName);
		Iterator  it = dependencies.getRows("Application");
		while (it.hasNext()) {
		    Row depAppvo = (Row)it.next();
		    String status = (String)depAppvo.get("STATUS");
		    if (!status.equalsIgnoreCase("DEPLOYED")) {
			String depName = (String)depAppvo.get("APPLICATIONNAME");
			String msg = "Dependent Application " + depName + " is not deployed";
			throw new DeploymentException(msg);
		    }
		}
	    }
	    // Writes WARM both to the Application table and to the row object, so later reads of appvo
	    // agree with the database.
	    if (!appvo.get("STARTUP").equals("WARM")) {
		HashMap pk = new HashMap();
		pk.put("APPLICATIONNAME", appName);
		HashMap updatedCols = new HashMap();
		updatedCols.put("STARTUP", "WARM");
		updateTable("Application", pk, updatedCols);
		appvo.set("STARTUP","WARM");
	    }
	    String applicationFileName = appvo.get( "FILENAME" ).toString();
            // If the extracted directory is missing, it is rebuilt from the package file before
            // module files are checked.
            checkExistenceOrExtract(appvo);

	    DataObject modulesAndInstances = getModulesAndInstances(appvo, true);
	    log.log(Level.FINER, "Modules and instances={0}",modulesAndInstances);
	    Iterator it = modulesAndInstances.getRows("ModuleInstance");
	    while(it.hasNext()) {
		Row mivo = (Row)it.next();
		String earName = (String)mivo.get("FILENAME");
		// Each instance's file must be present inside the extracted application, for example
		// <extractLocation>/app.eear/mod.ear, or checkExistence throws DeploymentException.
		String earurl = StartupParams.extractLocation.getAbsolutePath() + File.separator + applicationFileName + File.separator + earName;
		checkExistence(earurl);	    
	    } 
	    // As in install, before server start the rows are parked in DeploymentObjectsHolder for
	    // later failure-mode undeploy.
	    if (!StartupParams.serverStarted) {
		DeploymentObjectsHolder.addVOs(appvo, modulesAndInstances);
		log.finest("Added wrapper to list");
	    }
	    Iterator modulesIterator = modulesAndInstances.getRows("Module");
	    Iterator moduleInstancesIterator = modulesAndInstances.getRows("ModuleInstance");
	    while (modulesIterator.hasNext() && moduleInstancesIterator.hasNext()) {
		Row mvo = (Row)modulesIterator.next();
		// The shutdown check comes before the instance row is taken, so the pair stays aligned
		// even when the loop stops early.
		if(StartupParams.shutdownCalled) {
		    log.log(Level.INFO, "Shutdown called during deploying {0}", mvo);
		    break;
		}
		Row mivo = (Row)moduleInstancesIterator.next();
		if (!mivo.get("STARTUP").equals("WARM")) {
		    HashMap pk = new HashMap();
		    pk.put("MODULENAME", mvo.get("MODULENAME"));
		    pk.put("TCID", mivo.get("TCID"));
		    HashMap updatedCols = new HashMap();
		    updatedCols.put("STARTUP", "WARM");
		    updateTable("ModuleInstance", pk, updatedCols);
		    mivo.set("STARTUP","WARM");
		    // The changed row is written back into modulesAndInstances so the copy later passed to
		    // start and to the JNLP update carries WARM.
		    modulesAndInstances.updateRow(mivo);
		}
		boolean isClientModule = DeploymentManagerSupport.isModuleIntendedFor(modulesAndInstances, mvo, "client");
		if (isClientModule) {
		    DeploymentObjectsHolder.clientModuleNames.add(mvo.get("MODULENAME"));
		}
		controller.create(appvo, mvo, mivo, false);
	    }
	    consoleOut(appName, ServerStartupUtil.CREATED);
	    if (StartupParams.serverStarted) {
		VOWrapper wrapper = new VOWrapper(appvo, modulesAndInstances);
		controller.start(wrapper, false);
	    }
	    jnlpUpdater.updateJNLPFiles(modulesAndInstances,true);
	    consoleOut(appName, ServerStartupUtil.STARTED);
	    DeploymentObjectsHolder.print();
	} catch (DeploymentException ex) {
	    consoleOut(appName, ServerStartupUtil.FAILED);
	    log.log(Level.SEVERE, "Deployment failed for application {0}", appvo);
	    log.log(Level.SEVERE, ex.getMessage(), ex);
	    throw ex;
	} catch (Throwable ex) {
	    consoleOut(appName, ServerStartupUtil.FAILED);
	    log.log(Level.SEVERE, "Deployment failed for application {0}", appvo);
	    log.log(Level.SEVERE, ex.getMessage(), ex);
	    throw new DeploymentException(ex);
	}
    }


    /**
     * Same checks as deploy(String), but keyed by APPLICATIONNAME. The InstallationException for a
     * missing FILENAME is caught by the Throwable branch and wrapped, so callers still see only
     * DeploymentException.
     */
    public synchronized void deployByName(String applicationName) throws DeploymentException {
        try {
            rollbackAction = SIMPLY_RETURN;
            Row appkey = new Row("Application");
            appkey.set("APPLICATIONNAME", applicationName);
            DataObject appvo = dbHandler.getObject(appkey);
            if (appvo == null) {
                String msg = "Application with name " + applicationName + " is not installed";
                throw new DeploymentException(msg);
            }
            Row approw = appvo.getFirstRow("Application");
            Object urlobj = approw.get("FILENAME");
            if (urlobj == null || urlobj.equals("")) {
                String msg = "Application cannot be deployed. FileName is null";
                throw new InstallationException(msg);
            }
            String status  =  (String)approw.get("STATUS");
            if (status.equalsIgnoreCase("DEPLOYED")) {
                String msg = "Application is already deployed";
                throw new DeploymentException(msg);
            }
            rollbackAction = UNDEPLOY;
            deploy(approw);
            rollbackAction = -1;
        } catch(DeploymentException iex) {
            throw iex;
        } catch (Throwable ex) {
            throw new DeploymentException(ex);
        }
    }

    /**
     * With isFailure true and the stage still SIMPLY_RETURN, nothing was changed by the failed
     * deploy, so this returns at once. Otherwise the application is undeployed by its base file
     * name.
     */
    public synchronized void undeploy(String fileName, boolean isFailure) throws DeploymentException {
	try {
	    File file = new File(fileName);
	    fileName = file.getName();
	    log.log(Level.FINER,"rollback action={0}isFailure={1}", new Object[]{new Integer(rollbackAction), new Boolean(isFailure)});
	    if (isFailure && (rollbackAction == SIMPLY_RETURN)) {
		log.log(Level.FINER, "Rollback action is SIMPLY_RETURN for fileName {0}", fileName);
		return;
	    }
	    DataObject appvo = dbHandler.getObjects("Application", "FILENAME", fileName);
	    if (appvo == null) {
		String msg = "Application with fileName " + fileName + " is not installed";
		throw new DeploymentException(msg);
	    }
	    Row approw = appvo.getFirstRow("Application");
	    undeploy(approw, isFailure);
	} catch (DeploymentException dex) {
	    throw dex;
	} catch(Exception ex) {
	    throw new DeploymentException(ex);
	}  
    }

    /**
     * Rejects an application whose STATUS is already UNDEPLOYED. The result text is read after
     * clearResult, so it covers this call alone.
     */
    public synchronized String undeploy(String fileName) throws DeploymentException{
	DeploymentObjectsHolder.clearResult();
	try {
	    File file = new File(fileName);
	    fileName = file.getName();
	    DataObject appvo = dbHandler.getObjects("Application", "FILENAME", fileName);
	    if (appvo == null || appvo.isEmpty()) {
		String msg = "Application with fileName " + fileName + " is not installed";
		throw new DeploymentException(msg);
	    }
	    Row approw = appvo.getFirstRow("Application");
	    String status  =  (String)approw.get("STATUS");
	    if (status.equalsIgnoreCase("UNDEPLOYED")) {
		String msg = "Application with fileName " + fileName + " is already undeployed";
		throw new DeploymentException(msg);
	    }
	    undeploy(approw);
	} catch (DeploymentException dex) {
	    throw dex;
	} catch (Exception ex) {
	    throw new DeploymentException(ex);
	} 
	return DeploymentObjectsHolder.getResult();
    }

    public synchronized void undeploy(Row appvo) throws DeploymentException {
        undeploy(appvo,false);
    }

    /**
     * Stops and destroys every module of the application and clears its JNLP entries and caches.
     * On a normal call it also sets STATUS to UNDEPLOYED. The dependency check runs only when the
     * call is neither a failure rollback nor part of shutdown.
     */
    public synchronized void undeploy(Row appvo, boolean isFailure) throws DeploymentException {
        try {
            String appName = (String)appvo.get("APPLICATIONNAME");
            log.log(Level.INFO, "Entered undeploy for {0}", appName);
            if (!isFailure && !StartupParams.shutdownCalled) {
                //check whether other applications are dependent over app
                log.log(Level.INFO, "Checking for dependencies over {0}", appName);
                // Throws on the first dependent application still DEPLOYED and names it in the
                // message.
                DataObject dependencies = getDependenciesOver(appName);
                Iterator depit = dependencies.getRows("Application");
                while(depit.hasNext()) {
                    String dependentApps = "";
                    boolean canbeUndeployed = true;
                    Row depAppVo = (Row)depit.next();
                    String status = (String)depAppVo.get("STATUS");
                    if(status.equalsIgnoreCase("DEPLOYED")) {
                        canbeUndeployed = false;
                        dependentApps = dependentApps + depAppVo.get("APPLICATIONNAME") + ",";
                    }
                    if(!canbeUndeployed) {
                        String msg = "The following applications are dependent over " + appName + ": " + dependentApps;
                        msg = msg + " Please undeploy the dependent applications";
                        throw new DeploymentException(msg);
                    }
                }
            }
            DataObject modulesAndInstances = null;

	    // During shutdown, and during a failed deploy before server start, modules come from the
	    // in-memory wrapper instead of the database.
	    if (StartupParams.shutdownCalled) {
		VOWrapper wrapper = DeploymentObjectsHolder.getWrapper(appName);
		modulesAndInstances = wrapper.modulesAndInstances;
	    } else if (isFailure && !StartupParams.serverStarted) {
		VOWrapper wrapper = DeploymentObjectsHolder.getWrapper(appName);
		modulesAndInstances = wrapper.modulesAndInstances;
	    } else {
		modulesAndInstances = getModulesAndInstances(appvo, false);
	    }
            log.log(Level.FINER, "Modules and instances={0}",modulesAndInstances);
            if(StartupParams.serverStarted) {
		if (!StartupParams.shutdownCalled) {
		    VOWrapper wrapper = new VOWrapper(appvo, modulesAndInstances);
		    controller.stop(wrapper, false, isFailure);
		}
            }
            consoleOut(appName, ServerStartupUtil.STOPPED);
            Iterator modulesIterator = modulesAndInstances.getRows("Module");
            Iterator moduleInstancesIterator = modulesAndInstances.getRows("ModuleInstance");
            // The instance row is taken before the module row, but both advance once per pass, so
            // the positional pairing matches create.
            while (modulesIterator.hasNext() && moduleInstancesIterator.hasNext()) {
                Row mivo = (Row)moduleInstancesIterator.next();
                Row mvo = (Row)modulesIterator.next();
                controller.destroy(appvo, mvo, mivo, false, isFailure);
            }
	    // JNLP files are left unchanged while shutting down.
	    if (!StartupParams.shutdownCalled) {
		jnlpUpdater.updateJNLPFiles(modulesAndInstances,false);
	    }
	    // Cleanup the caches of the module instances
	    cleanupCache(modulesAndInstances);
	    // STATUS changes only on a normal call and only from DEPLOYED. A rollback keeps the stored
	    // status, and the STARTUP column is left as it is.
	    if (!isFailure) {
		String statusString = (String)appvo.get("STATUS");
		log.log(Level.INFO, "Undeploy happening " + statusString);
		if(statusString != null && statusString.equals("DEPLOYED")) {
		    HashMap pk = new HashMap();
		    pk.put("APPLICATIONNAME", appName);
		    HashMap updatedCols = new HashMap();
		    updatedCols.put("STATUS", "UNDEPLOYED");
		    updateTable("Application", pk, updatedCols);
		    appvo.set("STATUS","UNDEPLOYED");
		}                    
	    }
	    consoleOut(appName, ServerStartupUtil.DESTROYED);       
	    DeploymentObjectsHolder.print();
	    log.log(Level.INFO, "Successfully undeployed application {0}", appName);
	} catch (DeploymentException ex) {
	    log.severe("Error while undeploying");
	    log.log(Level.SEVERE, ex.getMessage(), ex);
	    throw ex;
	} catch (Throwable ex) {
	    log.severe("Error while undeploying");
	    log.log(Level.SEVERE, ex.getMessage(), ex);
	    throw new DeploymentException(ex);
	}
    }

    /**
     * Name-keyed counterpart of undeploy(String, boolean), with the same immediate return when the
     * stage is SIMPLY_RETURN.
     */
    public synchronized void undeployByName(String applicationName, boolean isFailure) throws DeploymentException {
        log.log(Level.FINER, "isFailure={0}rollbackAction={1}", new Object[]{new Boolean(isFailure), new Integer(rollbackAction)});
	try {
	    if (isFailure && (rollbackAction == SIMPLY_RETURN)) {
		log.log(Level.FINER, "Rollback action is SIMPLY_RETURN for application:{0}", applicationName);
		return;
	    }
	    Row appkey = new Row("Application");
	    appkey.set("APPLICATIONNAME", applicationName);
	    DataObject appvo = dbHandler.getObject(appkey);
	    if(appvo == null) {
		String msg = "Application with name " + applicationName + " is not installed";
		throw new DeploymentException(msg);
	    }
	    Row approw = appvo.getFirstRow("Application");
	    undeploy(approw, isFailure);
	} catch(DeploymentException iex) {
	    throw iex;
	} catch (Throwable ex) {
	    throw new DeploymentException(ex);
	}
    }

    /**
     * Unlike the other name-based methods, this one requires the URL column rather than FILENAME.
     * The InstallationException for a missing URL is wrapped into DeploymentException by the
     * Throwable branch.
     */
    public synchronized String undeployByName(String applicationName) throws DeploymentException{
	DeploymentObjectsHolder.clearResult();
	try {
	    Row appkey = new Row("Application");
	    appkey.set("APPLICATIONNAME", applicationName);
	    DataObject appvo = dbHandler.getObject(appkey);
	    if (appvo == null) {
		String msg = "Application with name " + applicationName + " is not installed";
		throw new DeploymentException(msg);
	    }
	    Row approw = appvo.getFirstRow("Application");
	    Object urlobj = approw.get("URL");
	    if(urlobj == null || urlobj.equals("")) {
		String msg = "Application cannot be undeployed. URL is null";
		throw new InstallationException(msg);
	    }
	    String status  =  (String)approw.get("STATUS");
	    if (status.equalsIgnoreCase("UNDEPLOYED")) {
		String msg = "Application is already undeployed";
		throw new DeploymentException(msg);
	    }
	    undeploy(approw);
	} catch(DeploymentException iex) {
	    throw iex;
	} catch (Throwable ex) {
	    throw new DeploymentException(ex);
	}       
	return DeploymentObjectsHolder.getResult();
    }

    /**
     * Both lifecycle calls delegate to the ServerStartupUtil built with this manager.
     */
    public void startService(boolean uncleanShutdown, boolean coldStart) throws Exception {
        util.startService(uncleanShutdown, coldStart);
    }

    public void shutDown() throws Exception { 
        util.shutDown();
    }

    /**
     * Returns the toString text of each DEPLOYED Application row, or an empty list when the lookup
     * returns null.
     */
    public Collection listDeployed() throws Exception {
        Collection htmlStrings = new ArrayList();
        DataObject applications = dbHandler.getObjects("Application","STATUS","DEPLOYED");

        if( applications == null ) {
            return htmlStrings;
        }
        Iterator it = applications.getRows("Application");
        while(it.hasNext()) {
            Row appvo = (Row)it.next();
            String htmlstr =  appvo.toString();
            htmlStrings.add(htmlstr);
        }
        return htmlStrings;
    }
	
    //HELPER METHODS

    private boolean checkExistenceOrExtract(Row appvo) throws Exception {
        // Any exception while building or checking the extracted path, including a missing
        // directory, triggers a fresh extraction from StartupParams.directory with overwrite on.
        // The method returns true whenever it completes normally.
        String url = null;
        try {
            url = getExtractedEEARURL(appvo).getPath();
            log.log(Level.INFO, "Going to check the exsistence of URL "+url);
            checkExistence(url);
	} catch (Exception ex) {
            String appURL = getEEARURL(appvo).getPath();
            log.log(Level.INFO, "URL {0} doesnot exist. Need to extract fresh {1}", new Object[]{url, appURL});
            File src = new File(appURL);
            log.log(Level.INFO, " File exists "+src.exists());
            File dest = StartupParams.extractLocation;
            JarExtractor.extract(src, dest, true);
        }
        return true;
    }

    /**
     * A missing path is reported as DeploymentException, which deploy(Row) rethrows unchanged.
     */
    private void checkExistence(String url) throws Exception {
        log.log(Level.INFO, " Trying to check the existence of URL "+url);
	File extractedDir = new File(url);
        if (!extractedDir.exists()) {
            String msg = "Extracted directory " + url + " does not exists";
            throw new DeploymentException(msg);
        }
    }
    
    /**
     * Used when STATUS is UNDEPLOYED, so modules are not stopped or destroyed here; the
     * controller's uninstallAfterUndeploy gets the wrapper instead. Dependents still block
     * removal, using the same message as uninstall(Row, boolean). Errors are recorded with
     * DeploymentObjectsHolder.addError before being rethrown.
     */
    private void uninstallAfterUndeploy(Row appvo) throws InstallationException {
        try {
            String appName = (String)appvo.get("APPLICATIONNAME");
            log.log(Level.INFO, "Starting to uninstall application {0}", appName);
            DataObject dependencies = dbHandler.getObjects("AppDependency","DEPAPPLICATIONNAME", appName);
            Iterator  depit = dependencies.getRows("AppDependency");
            boolean canbeUninstalled = true;
            String msg = "The following applications are dependent over " + appName + ": ";
            while(depit.hasNext()) {
                canbeUninstalled = false;
                Row depAppVo = (Row)depit.next();
                msg = msg + depAppVo.get("APPLICATIONNAME") + ",";
            }
            if (!canbeUninstalled) {
                msg = msg + " Please uninstall the dependent applications";
                throw new InstallationException(msg);
            }
            DataObject modulesAndInstances =  getModulesAndInstances(appvo, false);
            log.log(Level.FINER, "Modules and instances={0}",modulesAndInstances);
            VOWrapper wrapper = new VOWrapper(appvo, modulesAndInstances);
            controller.uninstallAfterUndeploy(wrapper);

            dbHandler.handleUninstallation(appvo);
            jnlpUpdater.updateJNLPFiles(modulesAndInstances,false);
            deleteAllFiles(getExtractedEEARURL(appvo));

            // Cleanup the caches of the module instances
            cleanupCache(modulesAndInstances);
            DeploymentObjectsHolder.print();
            log.log(Level.INFO, "Successfully uninstalled application {0}", appName);
        } catch(InstallationException ex) {
            DeploymentObjectsHolder.addError(ex);
            log.severe("Error while uninstalling");
            log.log(Level.SEVERE, ex.getMessage(), ex);
            throw ex;
        } catch(Throwable ex) {
            DeploymentObjectsHolder.addError(ex);
            log.severe("Error while uninstalling");
            log.log(Level.SEVERE, ex.getMessage(), ex);
            throw new InstallationException(ex);
        }
    }

    //HELPER 

    void consoleOut(String appName, String status) { 
	// Status lines go to the console only while the server runs and is not shutting down; during
	// startup and shutdown they are dropped.
	if (StartupParams.serverStarted && !StartupParams.shutdownCalled) {
	    util.consoleOut(appName, status);
	}
    }

    private void deleteAllFiles(URL u) { 
        // Extracted files are removed only when overwriteExtracted is set; otherwise they stay on
        // disk after uninstall or rollback.
        if (StartupParams.overwriteExtracted) {		       
            FileDeleter deleter = new FileDeleter();
            deleter.deleteAllFiles(u);
        }
    }

    //HELPER METHODS
	
    private URL getEEARURL(Row application) throws Exception {
        // Builds the package file location, for example FILENAME app.eear gives
        // <directory>/app.eear, as a file URL.
        String appFileName = application.get("FILENAME").toString();
        String eearPath = StartupParams.directory.getAbsolutePath() + File.separator + appFileName;
        log.log(Level.INFO, "EEAR file path to be returned {0}", new Object[]{eearPath});
        return new File(eearPath).toURL();
    }

    private URL getExtractedEEARURL(Row application) throws Exception {
        // Builds the extracted directory location, for example FILENAME app.eear gives
        // <extractLocation>/app.eear; deploy and uninstall use it to check and delete the
        // extracted files.
        String appFileName = application.get("FILENAME").toString();
        String eearPath = StartupParams.extractLocation.getAbsolutePath() + File.separator + appFileName;
        log.log(Level.FINER, "Extracted EEAR path to be returned {0}", new Object[]{eearPath});
        return new File(eearPath).toURL();
    }

}

/*
 * Runs the lifecycle of an application's modules. create deploys each module's extracted ear into
 * JBoss and creates its service. start starts the services and marks their rows DEPLOYED, stop
 * stops them, and destroy destroys the services, marks the rows UNDEPLOYED and undeploys from
 * JBoss. moduleStatus ties these calls together: create adds a module's entry, start and stop
 * update it, and destroy and undeployInCluster read it to choose whether destroyService runs, then
 * remove it. Each step sends a numbered phase notification with an operation code through support.
 * The DeploymentObjectsHolder static fields hold the current rows only around the JBoss deploy and
 * undeploy calls.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.j2ee.deployment.DeploymentException;
import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationController{

	private Logger log=Logger.getLogger(getClass().getName());
	/**
	 * Shared singleton that owns the services this class creates, starts, stops and destroys by
	 * module name.
	 */
	private ServiceManager manager=ServiceManager.getInstance();
	private DeploymentManagerSupport support;

	// module name -> status: 100 create entered, else ServiceManager's CREATED, CREATE_FAILED,
	// STARTED, START_FAILED or STOPPED
	private HashMap moduleStatus = new HashMap();


	public ApplicationController(DeploymentManagerSupport support){
		this.support=support;
	}





	/**
	 * Steps run in this order: status 100, JBoss deploy, phase 1, createService, status CREATED,
	 * phase 2. If deployInJBoss or the phase 1 notification throws, the entry stays 100, so a
	 * later destroy skips destroyService but still undeploys the module.
	 */
	public void create(Row appvo,Row mvo,Row mivo,boolean install) throws Exception{

		String appName = appvo.get("APPLICATIONNAME").toString();
		String moduleName = mivo.get("MODULENAME").toString();
		// The entry goes in before any step that can throw, so stop and destroy still find this
		// module after a failed deploy.
		moduleStatus.put(moduleName, new Integer(100));



		// These static fields are set only for the duration of the deployInJBoss call below and
		// are cleared right after it.
		DeploymentObjectsHolder.currentApplication=appvo;
		DeploymentObjectsHolder.currentModule=mvo;
		DeploymentObjectsHolder.currentModuleInstance=mivo;
		DeploymentObjectsHolder.isColdStartForModule=install;

                URL earurl=getEARURL(appvo, mivo);


                support.deployInJBoss(earurl);
		DeploymentObjectsHolder.currentApplication=null;
		DeploymentObjectsHolder.currentModule=null;
		DeploymentObjectsHolder.currentModuleInstance=null;
		DeploymentObjectsHolder.isColdStartForModule=false;

                DeploymentNotificationInfo moduleDinfo=getNotificationInfo(appName,mivo,earurl,false);
		// operation 9 is install, 10 is deploy
		if(install){
       		        support.sendNotification(moduleDinfo,1,9);
		}else{
       		        support.sendNotification(moduleDinfo,1,10);
		}

		try{
			manager.createService(moduleName);
		}catch(Exception ex){
			// CREATE_FAILED is stored before rethrowing, so destroy still calls destroyService for
			// this module.
			moduleStatus.put(moduleName,new Integer(ServiceManager.CREATE_FAILED));
			throw ex;
		}
		moduleStatus.put(moduleName,new Integer(ServiceManager.CREATED));
           if(install){
        	support.sendNotification(moduleDinfo,2,9);
           }else{
        	support.sendNotification(moduleDinfo,2,10);
           }

	}

	/**
	 * Builds extractLocation/<application FILENAME>/<module instance FILENAME> as a file URL. For
	 * example, extractLocation /x, app.eear and m.ear give the file URL of /x/app.eear/m.ear.
	 */
	private URL getEARURL(Row applicationRow,Row mivo) throws Exception{

		String appFileName=applicationRow.get("FILENAME").toString();
                String earPath=StartupParams.extractLocation.getPath()+File.separator+appFileName+File.separator+mivo.get("FILENAME").toString();
		log.log(Level.INFO,"Ear path which will get deployed "+earPath);
                return new File(earPath).toURL();
	}

	
	/**
	 * Uses the row's own URL column. If the column is null or not a valid URL, the exception is
	 * caught and the info carries a null URL.
	 */
	DeploymentNotificationInfo getNotificationInfo(String appName,Row mivo,boolean isFailure) throws Exception{
		String moduleName=mivo.get("MODULENAME").toString();

                URL extractedURL=null;
		try{
                	 extractedURL=new URL(mivo.get("URL").toString());
		}catch(Exception ex){
			log.fine("Error while constructing url");
		}

		return new DeploymentNotificationInfo(appName,moduleName,extractedURL,isFailure);
	}

	/**
	 * Takes the module name from the row but uses the URL given, ignoring the row's URL column.
	 */
	DeploymentNotificationInfo getNotificationInfo(String appName,Row mivo,URL extractedURL,boolean isFailure) throws Exception{
		String moduleName=mivo.get("MODULENAME").toString();
		return getNotificationInfo(appName,moduleName,extractedURL,isFailure);
	}
	private DeploymentNotificationInfo getNotificationInfo(String appName,String moduleName,URL extractedURL,boolean isFailure) throws Exception{
		return new DeploymentNotificationInfo(appName,moduleName,extractedURL,isFailure);
	}
			

	/**
	 * Modules start in row order. The first failure records START_FAILED and aborts the loop.
	 * Modules started before it keep STARTED, and their rows stay DEPLOYED.
	 */
	public void start(VOWrapper wrapper,boolean install) throws Exception{


		Row appvo = wrapper.appvo;
        	String applicationName = appvo.get("APPLICATIONNAME").toString();
        	DataObject modulesAndInstances = wrapper.modulesAndInstances;

		log.log(Level.INFO,"Starting application {0}", applicationName);

		Iterator instanceIterator=modulesAndInstances.getRows("ModuleInstance");


		while(instanceIterator.hasNext()){
			Row mivo=(Row)instanceIterator.next();
			String moduleName = mivo.get("MODULENAME").toString();

			// MODULENAME and TCID together pick the ModuleInstance row that is updated below.
			String tierid=mivo.get("TCID").toString();

			try{
				manager.startService(moduleName);
			}catch(Exception ex){
				moduleStatus.put(moduleName, new Integer(ServiceManager.START_FAILED));
				throw ex; 
			}
			moduleStatus.put(moduleName, new Integer(ServiceManager.STARTED));
			HashMap pk=new HashMap();
			pk.put("MODULENAME",moduleName);
			pk.put("TCID", tierid);
			HashMap updatedCols=new HashMap();
			updatedCols.put("STATUS", "DEPLOYED");
			// The row is marked DEPLOYED only after its service has started; a module whose start
			// throws keeps its old row status.
			support.updateTable("ModuleInstance",pk,updatedCols);


               		// Phase 3 is sent per module, after its row update, with operation 9 when
               		// installing and 10 otherwise.
               		URL earurl=getEARURL(appvo, mivo);
                	DeploymentNotificationInfo moduleDinfo=getNotificationInfo(applicationName,mivo,earurl,false);
			if(install){
               			support.sendNotification(moduleDinfo,3,9);
				log.log(Level.INFO,"Successfully installed module: {0}",moduleName);
			}else{
               			support.sendNotification(moduleDinfo,3,10);
				log.log(Level.INFO,"Successfully deployed module: {0}",moduleName);
			}
		}


		log.log(Level.INFO,"Started application {0}",applicationName);
		DeploymentObjectsHolder.print();


		// Reached only when every module started, because any start failure has already thrown;
		// the Application row is updated only on a BE server.
		if(StartupParams.isBE()){
			HashMap pk=new HashMap();
			pk.put("APPLICATIONNAME",applicationName);
			HashMap updatedCols=new HashMap();
			updatedCols.put("STATUS", "DEPLOYED");
			support.updateTable("Application",pk,updatedCols);
			if(install){
				log.log(Level.INFO,"Successfully installed application {0}",applicationName);
			}else{
				log.log(Level.INFO,"Successfully deployed application {0}",applicationName);
			}
		}




	}


	/**
	 * Never throws: any exception is recorded through addError and logged, and it ends the loop,
	 * so later modules are not stopped. Phase 4 goes out for every module that has a status entry.
	 * stopService runs only for STARTED or START_FAILED, which then become STOPPED.
	 */
	public void stop(VOWrapper wrapper, boolean uninstall,boolean isFailure){
		try{
		
		Row appvo=wrapper.appvo;
        	String applicationName = appvo.get("APPLICATIONNAME").toString();
		if(uninstall){
			log.log(Level.INFO,"Starting to uninstall application {0}",applicationName);
		}else{
			log.log(Level.INFO,"Starting to undeploy application {0}",applicationName);

		}

		if(StartupParams.isBE()){
			log.log(Level.INFO,"Stopping application {0}",applicationName);
		}

        	DataObject instances = wrapper.modulesAndInstances;
		Iterator instancesIterator=instances.getRows("ModuleInstance");

		while(instancesIterator.hasNext()){
			Row mivo=(Row)instancesIterator.next();
			String moduleName = mivo.get("MODULENAME").toString();

			// Modules that create never reached have no entry and get no notification or stop
			// call.
			if(!moduleStatus.containsKey(moduleName)){
				log.log(Level.FINER,"Module {0} not created. Continuing",moduleName);
				continue;
			}

               		URL earurl=getEARURL(appvo, mivo);
                	DeploymentNotificationInfo moduleDinfo=getNotificationInfo(applicationName,mivo,earurl,isFailure);
			// operation 11 is uninstall, 12 is undeploy
			if(uninstall){
               			// The ignore-exception variant is used here, unlike create and start,
               			// which use sendNotification.
               			support.sendNotificationIgnoreException(moduleDinfo,4,11);
			}else{
               			support.sendNotificationIgnoreException(moduleDinfo,4,12);
			}


			Integer status = (Integer)moduleStatus.get(moduleName);
			if(status == null)
			{
				log.log(Level.FINER,"{0} not configured.",moduleName);
				continue;
			}

			int statusNumber=status.intValue();

			if(statusNumber == ServiceManager.STARTED || statusNumber == ServiceManager.START_FAILED)
			{

				// started or failed to start: stop the service
				manager.stopService(moduleName);


				// STOPPED makes a later destroy call destroyService for this module.
				moduleStatus.put(moduleName, new Integer(ServiceManager.STOPPED));
			}
			else
			{
				log.log(Level.FINER,"{0} not started. {1}",new Object[]{moduleName,new Integer(statusNumber)});
			}

		}

		log.log(Level.INFO,"Stopped application {0}",applicationName);
		}catch(Exception ex){ DeploymentObjectsHolder.addError(ex);
                  log.log(Level.SEVERE,"Error while stopping application.{0}",wrapper.appvo);
                  log.log(Level.SEVERE,ex.getMessage(),ex);
        	}
	}


	/**
	 * Steps run in this order: phase 5, destroyService, database update, phase 6, JBoss undeploy,
	 * then removal from moduleStatus. STARTED, START_FAILED and 100 skip destroyService but still
	 * run the remaining steps.
	 */
	public void destroy(Row appvo,Row mvo,Row mivo,boolean uninstall,boolean isFailure){
		// Every exception is caught at the end, recorded and logged, so callers never see a
		// destroy failure.
		try{
		String appName=appvo.get("APPLICATIONNAME").toString();

		String moduleName = mivo.get("MODULENAME").toString();
		String tierid=mivo.get("TCID").toString();


		// A module with no entry, such as one never created or already destroyed, returns before
		// any notification is sent.
		if(!moduleStatus.containsKey(moduleName)){
				log.log(Level.FINER,"Module {0} not created. Returning",moduleName);
				return;
		}

               	URL earurl=getEARURL(appvo, mivo);
                DeploymentNotificationInfo moduleDinfo=getNotificationInfo(appName,mivo,earurl,isFailure);
		if(uninstall){
               		support.sendNotificationIgnoreException(moduleDinfo,5,11);
		}else{
               		support.sendNotificationIgnoreException(moduleDinfo,5,12);
		}

	
		Integer status = (Integer)moduleStatus.get(moduleName);
		if(status == null)
		{
			log.log(Level.FINER,"{0} not yet configured.",moduleName);
			return;
		}

		int statusNumber=status.intValue();
		// Only these three states reach destroyService, matching the values that create and stop
		// leave behind.
		if(statusNumber == ServiceManager.CREATED || statusNumber == ServiceManager.CREATE_FAILED || statusNumber==ServiceManager.STOPPED)
		{

			manager.destroyService(moduleName);
		}
		else
		{
			log.log(Level.FINER,"{0} not created. {1}",new Object[]{moduleName,new Integer(statusNumber)});
		}
		//Update the module-instance status as UNDEPLOYED in db
		try{
			// Reads STATUS from the row passed in, not from the database, and updates only when it
			// says DEPLOYED. The inner catch lets phase 6 and the JBoss undeploy still run after a
			// database failure.
			String statusString=(String)mivo.get("STATUS");
			if(statusString!=null && statusString.equals("DEPLOYED")){
				HashMap pk=new HashMap();
				pk.put("MODULENAME",moduleName);
				pk.put("TCID", tierid);
				HashMap updatedCols=new HashMap();
				updatedCols.put("STATUS", "UNDEPLOYED");
				support.updateTable("ModuleInstance",pk,updatedCols);
				log.log(Level.INFO,"Updated module status: {0}",moduleName);
			}
		}catch(Exception ex){ DeploymentObjectsHolder.addError(ex);
			log.severe("Error while updating Module Status");
			log.log(Level.SEVERE,ex.getMessage(),ex);
		}


		if(uninstall){
               		support.sendNotificationIgnoreException(moduleDinfo,6,11);
		}else{
               		support.sendNotificationIgnoreException(moduleDinfo,6,12);
		}

		DeploymentObjectsHolder.currentApplication=appvo;
		DeploymentObjectsHolder.currentModuleInstance=mivo;
		DeploymentObjectsHolder.currentModule=mvo;

		try{
                	// Undeploy errors are caught here so the status entry below is still removed.
                	support.undeployFromJBoss(getEARURL(appvo, mivo));
		}catch(Exception ex){ DeploymentObjectsHolder.addError(ex);
			log.log(Level.SEVERE,ex.getMessage(),ex);
		}
		DeploymentObjectsHolder.currentApplication=null;
		DeploymentObjectsHolder.currentModuleInstance=null;
		DeploymentObjectsHolder.currentModule=null;
		// With the entry gone, a repeated destroy for this module returns at the early check.
		moduleStatus.remove(moduleName);

		if(uninstall){
			log.log(Level.INFO,"Successfully uninstalled module: {0}",moduleName);
		}else{
			log.log(Level.INFO,"Successfully undeployed module: {0}",moduleName);
		}

		}catch(Exception ex){ DeploymentObjectsHolder.addError(ex);
			log.log(Level.SEVERE,"Error while destroying application {0}",appvo);
			log.log(Level.SEVERE,ex.getMessage(),ex);
		}



	}




        /**
         * Each ear's module name is read from the file itself. A module missing from moduleStatus
         * is skipped, and so is an ear whose handling throws; the next ear is still handled.
         */
        public void undeployInCluster(String applicationName,File[] ears){

                log.log(Level.INFO,"Application for which undeployed is trigger in the cluster start {0} ",new Object[]{applicationName});
                // The tier id is taken from the JVM property and used only to form cache keys; if
                // it is unset, the key becomes e.g. "m+null".
                String tcid=System.getProperty("tier-id");
                for(int i=0,len=ears.length;i<len;i++){
                       try{
                                File earFile=ears[i];
                                // The module name comes from the ear file itself, since no
                                // database rows are passed in.
                                String moduleName=XMLUtil.getModuleName(earFile);
                                log.log(Level.INFO,"Module which is being undeployed is cluster start {0} ",new Object[]{moduleName});
		
		if(!moduleStatus.containsKey(moduleName)){
				log.log(Level.FINER,"Module {0} not created. Skipping",moduleName);
				continue;
		}
               	URL earurl=earFile.toURL();

                DeploymentNotificationInfo moduleDinfo=getNotificationInfo(applicationName,moduleName,earurl,false);
               	// Always operation 12. Unlike destroy, no stop phase is sent and no ModuleInstance
               	// row is updated.
               	support.sendNotificationIgnoreException(moduleDinfo,5,12);
	
		Integer status = (Integer)moduleStatus.get(moduleName);
		if(status == null)
		{
			log.log(Level.FINER,"{0} not yet configured.",moduleName);
			continue;
		}

		int statusNumber=status.intValue();
		if(statusNumber == ServiceManager.CREATED || statusNumber == ServiceManager.CREATE_FAILED || statusNumber==ServiceManager.STOPPED)
		{

			manager.destroyService(moduleName);
		}
		else
		{
			log.log(Level.FINER,"{0} not created. {1}",new Object[]{moduleName,new Integer(statusNumber)});
		}

               	support.sendNotificationIgnoreException(moduleDinfo,6,12);

                try{
                	support.undeployFromJBoss(earFile.toURL());
                }catch(Exception ex){ DeploymentObjectsHolder.addError(ex);
                        log.log(Level.SEVERE,ex.getMessage(),ex);
                }

                // Cached contexts, client jars and library entries are cleared before the status
                // entry is removed.
                cleanupCache(moduleName,tcid);
		moduleStatus.remove(moduleName);
		log.log(Level.INFO,"Successfully undeployed module: {0} in this server",moduleName);

                      }catch(Exception ex){ DeploymentObjectsHolder.addError(ex);
                      // A failure on one ear is recorded and logged, and the loop goes on to the
                      // next ear.
                      log.log(Level.SEVERE,"Error while destroying application {0}",applicationName);
                        log.log(Level.SEVERE,ex.getMessage(),ex);
                }       
                
                }
        }

        /**
         * contexts and clientJars are keyed by "module+tcid", for example "m+t1"; library jars and
         * client module names are keyed by module name alone.
         */
        void cleanupCache(String moduleName,String tcid){
		String mikey=moduleName+"+"+tcid;
		DeploymentObjectsHolder.contexts.remove(mikey);
		DeploymentObjectsHolder.clientJars.remove(mikey);
		DeploymentObjectsHolder.removeLibraryJars(moduleName);
		DeploymentObjectsHolder.clientModuleNames.remove(moduleName);
        }

        /**
         * Synchronized on this controller, so concurrent farm deploys through it run one at a
         * time.
         */
        public synchronized void deployInCluster(File eearFile) throws Exception{

                String appName=null;
                Row appvo=null;
                DataObject modulesAndInstances=null;

                try{
                        log.log(Level.INFO,"Starting to deploy application {0} in farm",eearFile);
                        File extractedEEARFile=JarExtractor.extract(eearFile,StartupParams.extractLocation,true);

			// The application name read from the extracted archive must match an Application row,
			// otherwise DeploymentException is thrown.
			appName=XMLUtil.getApplicationName(extractedEEARFile);

                        Row row = new Row("Application");
                        row.set("APPLICATIONNAME", appName);
                        DataObject appdo = DataBaseHandler.getHandler().getObject(row);
                        appvo=appdo.getFirstRow("Application");

			if(appvo == null)
			{
				String msg = "No entry found for application " + appName + "in the database.";
				throw new DeploymentException(msg);
			}

                        modulesAndInstances = support.getModulesAndInstances(appvo,true);
			log.log(Level.FINER,"Modules and instances={0}",modulesAndInstances);

                        // Module and ModuleInstance rows are walked in step, pairing the n-th of
                        // each, until either list runs out.
                        Iterator moduleIterator=modulesAndInstances.getRows("Module");
                        Iterator moduleInstancesIterator=modulesAndInstances.getRows("ModuleInstance");

                        //Create
                        while(moduleIterator.hasNext() && moduleInstancesIterator.hasNext()) {

                                Row mvo=(Row)moduleIterator.next();
				// Checked before each module is created; breaking leaves the remaining modules
				// uncreated but still runs the steps after the loop.
				if(StartupParams.shutdownCalled){
					log.log(Level.INFO,"Shutdown called during deploying {0}",mvo);
					break;
				}
                                Row mivo=(Row)moduleInstancesIterator.next();

                		// Client modules are recorded by name so that cleanupCache can remove them
                		// on undeploy.
                		boolean isClientModule = DeploymentManagerSupport.isModuleIntendedFor(modulesAndInstances, mvo, "client");

				if(isClientModule)
				{
					DeploymentObjectsHolder.clientModuleNames.add(mvo.get("MODULENAME"));	
				}

                                // install is false, so create's notifications carry operation 10.
                                create(appvo,mvo,mivo,false);
                        }

                        ((BEDeploymentManagerSupport)support).consoleOut(appName,ServerStartupUtil.CREATED);


                        // When the server has not finished starting, modules are left CREATED and
                        // not started here.
                        if(StartupParams.serverStarted){
				 VOWrapper wrapper = new VOWrapper(appvo, modulesAndInstances);
                                 start(wrapper,false);
                        }

			((BEDeploymentManagerSupport)support).getJNLPUpdater().updateJNLPFiles(modulesAndInstances,true);                                                                    
                        ((BEDeploymentManagerSupport)support).consoleOut(appName,ServerStartupUtil.STARTED);

			DeploymentObjectsHolder.print();

			} catch(DeploymentException ex) {
				((BEDeploymentManagerSupport)support).consoleOut(appName,ServerStartupUtil.FAILED);
                                log.log(Level.SEVERE,"Deployment failed for application {0}",appvo);
                                log.log(Level.SEVERE,ex.getMessage(),ex);

                                throw ex;


			} catch(Throwable error) {
                                ((BEDeploymentManagerSupport)support).consoleOut(appName,ServerStartupUtil.FAILED);
                                log.log(Level.SEVERE,"Deployment failed for application {0}",appvo);
                                log.log(Level.SEVERE,error.getMessage(),error);

                                // Any other Throwable, Errors included, is wrapped so that callers
                                // see only DeploymentException.
                                throw new DeploymentException(error);
                        }
        }

	/**
	 * Sends notifications only: it calls no service or JBoss method and leaves moduleStatus
	 * untouched. A first pass sends phase 4 for every module, then a second pass sends phases 5
	 * and 6, all with operation 11.
	 */
	public void uninstallAfterUndeploy(VOWrapper wrapper){
		try{
		
		Row appvo = wrapper.appvo;
        	String applicationName = appvo.get("APPLICATIONNAME").toString();
		log.log(Level.INFO,"Stopping application {0}", applicationName);
        	DeploymentNotificationInfo dinfo = new DeploymentNotificationInfo(applicationName, null, null,false);

        	DataObject modulesAndInstances = wrapper.modulesAndInstances;
		Iterator instancesIterator=modulesAndInstances.getRows("ModuleInstance");

		while(instancesIterator.hasNext()){
			Row mivo=(Row)instancesIterator.next();
	
               		URL earurl=getEARURL(appvo, mivo);
                	DeploymentNotificationInfo moduleDinfo=getNotificationInfo(applicationName,mivo,earurl,false);
               		support.sendNotificationIgnoreException(moduleDinfo,4,11);
		}

		log.log(Level.INFO,"Stopped application {0}",applicationName);


		instancesIterator=modulesAndInstances.getRows("ModuleInstance");

		while(instancesIterator.hasNext()){
			Row mivo=(Row)instancesIterator.next();
			String moduleName = mivo.get("MODULENAME").toString();
	
               		URL earurl=getEARURL(appvo, mivo);
                	DeploymentNotificationInfo moduleDinfo=getNotificationInfo(applicationName,mivo,earurl,false);
               		support.sendNotificationIgnoreException(moduleDinfo,5,11);
               		support.sendNotificationIgnoreException(moduleDinfo,6,11);
			log.log(Level.INFO,"Successfully uninstalled module: {0}",moduleName);
		}

		}catch(Exception ex){ DeploymentObjectsHolder.addError(ex);
			log.severe("Error while uninstalling application");
                        log.log(Level.SEVERE,ex.getMessage(),ex);
		}
	}	


}

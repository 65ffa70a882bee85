package com.adventnet.j2ee.deployment.service;

import com.adventnet.j2ee.deployment.DeploymentException;
import com.adventnet.j2ee.deployment.InstallationException;
import com.adventnet.j2ee.deployment.service.internal.BEDeploymentManagerSupport;
import com.adventnet.j2ee.deployment.service.internal.DeploymentManagerSupport;
import com.adventnet.j2ee.deployment.service.internal.DeploymentNotifier;
import com.adventnet.j2ee.deployment.service.internal.StartupParams;
import com.adventnet.j2ee.deployment.system.AdventNetServerImpl;
import com.adventnet.j2ee.deployment.system.ConsoleOut;
import com.adventnet.j2ee.deployment.system.ResourceCheck;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.deployment.Deployer;
import org.jboss.invocation.Invocation;
import org.jboss.invocation.MarshalledInvocation;
import org.jboss.mx.util.MBeanProxyExt;
import org.jboss.system.ServiceMBeanSupport;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Service that installs, deploys, undeploys and uninstalls application archives
 * and other modules, and answers queries about the deployed applications.
 */

public class DeploymentManagerService extends ServiceMBeanSupport implements DeploymentManager, DeploymentManagerServiceMBean {

	private DeploymentNotifier notifier;
	private DeploymentManagerSupport support;
	private BEDeploymentManagerSupport bedeplsupport;
	private ObjectName deployerName;
	private Element startupParams; 
	private Logger log = Logger.getLogger (getClass ().getName ());
	private HashMap marshalledInvocationMapping;


    /**
     * This method is called when the services starts.
     */
    public void startService () throws Exception {
	
	try {
		// Builds the hash-to-method map that invoke() hands to marshalled invocations, so it runs
		// before anything else in startup.
		cacheMethods ();
		new StartupParams (startupParams);
		notifier = DeploymentNotifier.getNotifier ();
		notifier.sendDeploymentManagerStartupNotification (this.getClass ().getClassLoader ());
		support = DeploymentManagerSupport.getInstance ();
		// bedeplsupport stays null unless the support is the BE variant; every rollback path
		// checks for null and skips in that case.
		if (support instanceof BEDeploymentManagerSupport)
		{
			bedeplsupport= ((BEDeploymentManagerSupport) support); 	
		}
		AdventNetServerImpl impl = AdventNetServerImpl.getServerImpl ();		
		impl.setupShutdownHook(); 
		log.finer ("called setupShutdownHook from DeploymentManagerService");
		Deployer deployer = (Deployer) MBeanProxyExt.create (Deployer.class, deployerName, getServer ());   	   
		support.setDeployer (deployer);
		support.setMBeanServer (getServer ());
		support.startService ();
		
		// If shutDown() arrived during startup, no started notification or banner is sent.
		if (!StartupParams.shutdownCalled) {
		    // notification type 7: service started
		    support.sendNotification (null, 7, -1);
		    ConsoleOut.println("\nServer Started.");
		    String msg = System.getProperty("server.message");  //No I18N
		    if (msg == null ) {
				String scheme = "http";
					try {
				         String confPath = System.getProperty ("jboss.server.home.dir")+File.separator+"deploy"+File.separator+File.separator+"jbossweb-tomcat50.sar"+File.separator; //No I18N
					 File serverxml = new File ( confPath, "server.xml" );
					 DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
					 // These features make the parser read only server.xml itself, without
					 // external entities or the external DTD.
					 docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					 docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					 docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					 DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
					 Document doc = docBuilder.parse (serverxml);
					 Element root = doc.getDocumentElement();
					 NodeList connList = root.getElementsByTagName( "Connector" );
					 int length = connList.getLength();
					 if ( length > 0 ) {
					      Element connectorEl = (Element) connList.item(0);
					      scheme=connectorEl.getAttribute("scheme");
					      // The scheme is https only when the first Connector declares it exactly;
					      // a missing attribute comes back as an empty string, which gives http.
					      if (scheme == null || ! scheme.equals("https")) //No I18N
						scheme = "http";
					 }
                                        }catch (Exception ex ) {
						// A failure here is only logged, so startup still completes.
						log.log ( Level.SEVERE , ex.getMessage (), ex  );
                                        }
				msg = "Please connect your client at "+scheme+"://localhost:"+ResourceCheck.WEB_SERVER_PORT; //No I18N
		    }
		    else {
			// A configured message can carry the port placeholder. For example, "Use port
			// {webserver.port}" with port "8080" becomes "Use port 8080".
			msg = msg.replaceAll ("\\{webserver.port\\}", ResourceCheck.WEB_SERVER_PORT); //No I18N
		    }
   		    ConsoleOut.println(msg); 
		}
		// Runs only after the rest of startup has succeeded; its errors are logged and not
		// rethrown.
		checkIncompleteDeployments ();

	} catch (Exception e) { 
		e.printStackTrace ();
		log.log (Level.SEVERE,e.getMessage (), e);
		throw e;
	} finally {
		// Set even when startup fails, so shutDown() does not wait forever in sleepUntilSignal()
		// and operations are no longer refused as "startup in progress".
		StartupParams.serverStarted = true;
    		StartupParams.canShutdownBegin = true;
	}
    }    

    /**
     * This method is called when the service stops.
     */
    public void stopService () throws Exception
    {
		support.stopService ();
		if (notifier !=null)
		    notifier.closeAll ();
	
    }

	/** 
	 * This method is used to install the application archive into the application server.
	 * Files that are not application archives are deployed directly.
	 * @param url Location of the application archive or module.
	 * @exception InstallationException Any errors that might occur at the time of installation of the application would result
	 * in this exception. 
	 */
	public synchronized void install (String url) throws InstallationException
	{
		// Rejects the call until startup has finished, and after shutdown has begun.
		checkAndThrowInstallationException ();
		URL durl = null;
		// Only ".eear" files go through install; any other file is handed straight to the JBoss
		// deployer.
		if (isApplicationArchive (url)) {
			try {
				// durl is set before install, so the rollback below uninstalls only when the URL
				// itself was resolved.
				durl = support.getURL (url);
				support.install (url);
				
			} 
			catch (Exception ex) 
			{
				if ( bedeplsupport != null && durl != null ) 
				{
					 bedeplsupport.uninstall ( durl.getFile () , true );
				}
				throw new InstallationException (ex);
			}
		}
		else {
			try {
		         	  support.deployInJBoss (support.getURL (url));
			} catch (Exception ex) {
				throw new InstallationException (ex);
			}	
		}
	}

	/** 
	 * This method is used to uninstall the application from the application server. The input would be 
	 * the application name.
	 * @param applicationName Name of the application
	 * @exception InstallationException Any errors that might occur at the time of uninstallation of the application would result
	 * in this exception. 
	 */
	public synchronized String uninstallByName (String applicationName) throws InstallationException
	{
		checkAndThrowInstallationException ();	
		return support.uninstallByName (applicationName);
	}
	/** 
	 * This method is used to uninstall the application archive or a module from the application server.
	 * @param fileName Location of the application archive or module.
	 * @exception InstallationException Any errors that might occur at the time of uninstallation of the application would result
	 * in this exception. 
	 */
	public synchronized String uninstall (String fileName) throws InstallationException
	{
		checkAndThrowInstallationException ();
		if (isApplicationArchive (fileName))
		{
			return support.uninstall (fileName);
		}
		else {
			try { 
			
		         	  support.undeployFromJBoss (support.getURL (fileName));
			} catch (Exception ex) {
				throw new InstallationException (ex);
			}	
			// Non-archive modules have no application name to report, so an empty string is
			// returned.
			return "";
		}
	}
	/** 
	 * This method is used to deploy the application archive or a module into the application server.
	 * @param fileName Location of the application archive or module.
	 * @exception DeploymentException Any errors that might occur at the time of deployment of the application would result
	 * in this exception. 
	 */
	public synchronized void deploy (String fileName) throws DeploymentException
	{
		checkAndThrowDeploymentException ();
		if ( isApplicationArchive (fileName) ) {
			try {
				support.deploy (fileName);
			} catch ( DeploymentException ex ) {
				if ( bedeplsupport != null ) 
				{
					 bedeplsupport.undeploy ( fileName , true );
				}
				throw ex;
			}
		}
		else {
			try {
		         	  support.deployInJBoss (support.getURL (fileName));
			} catch (Exception ex) {
				throw new DeploymentException (ex);
			}
		}
		
	}

    public synchronized void deployByName ( String applicationName ) throws DeploymentException {
                checkAndThrowDeploymentException ();
		try {
			support.deployByName ( applicationName ); 
		} catch ( DeploymentException ex ) {

			// Same rollback as deploy: on failure the partial deployment is undeployed by name
			// when the BE support is present.
			if ( bedeplsupport != null ) 
			{
				 bedeplsupport.undeployByName ( applicationName , true );
			}
			throw ex;
		}
    }


	/** 
	 * This method is used to undeploy the application archive or a module from the application server.
	 * @param fileName Location of the application archive or module.
	 * @exception DeploymentException Any errors that might occur at the time of undeployment of the application would result
	 * in this exception. 
	 */
	public synchronized String undeploy (String fileName) throws DeploymentException
	{
		checkAndThrowDeploymentException ();
		if (isApplicationArchive (fileName)) {
			return support.undeploy (fileName);
		}
		else {	
			try {
                              support.undeployFromJBoss (support.getURL (fileName));
                        } catch (Exception ex) {
                                throw new DeploymentException (ex);
			}
			// Empty string for the same reason as uninstall: there is no application name for a
			// plain module.
			return "";	
		}
	}

	/** 
	 * This method is used to undeploy the application from the application server.
	 * @param applicationName Name of the application
	 * @exception DeploymentException Any errors that might occur at the time of undeployment of the application would result
	 * in this exception. 
	 */
	public synchronized String undeployByName (String applicationName) throws DeploymentException
	{
		checkAndThrowDeploymentException ();
		return support.undeployByName (applicationName);
	}	

	/**
	 * This method is to set the Deployer of this Server
	 * @param deployerName Name of the Deployer
	 */
	public void setDeployer (ObjectName deployerName)
	{
		this.deployerName = deployerName;
	}

	/**
	 * Returns the name of the Deployer associated with this Service
	 * @return deployerName Name of the Deployer which is associated with this service
	 */
	public ObjectName getDeployer ()
	{
		return this.deployerName;
	}

	public void setStartupParams (Element params)
	{
		this.startupParams = params;
	}

    /**
     * Lists all the deployed modules.
     * @return Collection of the deployed modules.
     * @throws Exception Whenever there is any error in getting the deployed modules.
     */
    public Collection listDeployed() throws Exception {
    	return support.listDeployed();
    }

    /**
     * This method is called to shutdown the appplication server
     */

    public void shutDown() {

	// Set first, so install and deploy calls are refused while this method waits for startup to
	// finish.
	StartupParams.shutdownCalled = true ;
    /**
     * If shutDown () is called before server Started use flag to indicate
    *
    */
    if ( !StartupParams.serverStarted ) {
	// shutdownBeforeServerStartup is recorded only when startup had not yet finished.
	log.info ( "Shutdown called before server startup");
	StartupParams.shutdownBeforeServerStartup = true;
    }
    /**  
     * Waits until startup has finished before shutting down.
     *
     */
    sleepUntilSignal ();
	// A failed notification is only logged, so the shutdown steps below still run.
	try {
	    // notification type 8: service shutdown
	    notifier.sendNotification( null , 8, -1);
	}
	catch (Exception ex) {
	   log.log (Level.INFO, "Error while sending Shutdown notification. {0}", ex.getMessage ());
	}
	try {
	    support.updateTierStatus ( 3 );
		support.shutDown ( );
		//delete the lock.file upon exit
		File f = new File ( "lock.file"); //No I18N
		if (f.exists ()) { 
			log.finer ( "Going to delete lock.file"); //No I18N
			f.delete ();
		}
	} catch ( Exception ex ) {
		log.info ( "Error during shutdown." );
		log.log ( Level.SEVERE, ex.getMessage(), ex  );
	}
    }

    /**
     * This method sleeps until the signal comes to proceed shutdown
     */

    private void sleepUntilSignal () {
        // Polls every 2 seconds. An interrupted sleep is logged and the loop continues, so it
        // exits only when startup sets the flag.
        while ( ! StartupParams.canShutdownBegin ) {
    	    try {
    		Thread.sleep ( 2000 ) ;
	    } catch (Exception ex) {
	        log.info ( "Error while sleeping." );
	    }
	}
    }

    /********************************************************************************************************************
              	Post Deployment Work
    ********************************************************************************************************************/

    /**
     * This method gets all the applicatins.
     * 
     * @return DataObject
     */
    public DataObject getApplications () throws DeploymentException {
	return support.getApplications ();
    }


    /**
     * This method checkes whether the given application name is already deployed or not.
     *
     * @param applicationName Name of the application
     * @return boolean Whether application is deployed or not.
     */
    public boolean isDeployed (String applicationName) throws DeploymentException {
	return support.isDeployed (applicationName);
    }

   /**
     * This method checkes whether the given module is already deployed on the given tier or not.
     *
     * @param moduleName Name of the module
     * @param tierid Id of the tier
     * @return boolean Whether module is deployed on this tier or not.
     */
    public boolean isDeployed (String moduleName , String tierid) throws DeploymentException {
    	return support.isDeployed (moduleName , tierid);
    }
    
    /**
     * This method returns the modules of the given application.
     *
     * @param applicationName Name of the application
     * @return DataObject The Data Object for modules
     */
    public DataObject getModules (String applicationName) throws DeploymentException {
    	return support.getModules (applicationName);
    }

    /**
     * This method returns the module instances of the given application.
     *
     * @param applicationName Name of the application
     * @return DataObject The Data Object for the module instances
     */
    public DataObject getModuleInstancesForApplication (String applicationName) throws DeploymentException {
    	return support.getModuleInstancesForApplication (applicationName);
    }


    public DataObject getModuleInstancesForTier (String tierid) throws DeploymentException {
    	return support.getModuleInstancesForTier (tierid);
    }


    /**
     * This method returns the list of modules which would require the given application to be run
     *
     * @param applicationName Name of the application
     * @return DataObject The Data Object for modules
     */
    public DataObject getDependenciesFor (String applicationName) throws DeploymentException {
    	return support.getDependenciesFor (applicationName);
    }


    /**
     * This method returns the list of modules which are dependent on the given application
     *
     * @param applicationName Name of the application
     * @return DataObject The Data Object for modules
     */
    public DataObject getDependenciesOver (String applicationName) throws DeploymentException {
    	return support.getDependenciesOver (applicationName);
    }

   /**
     * This method returns the startup mode of the given application.
     *
     * @param applicationName Name of the application
     * @return String The startup mode
     */
    public String getStartupMode (String applicationName) throws DeploymentException {
    	return support.getStartupMode (applicationName);
    }

   /**
     * This method returns the startup mode of the given module on the given tier.
     *
     * @param moduleName Name of the module
     * @param tierid Id of the tier
     * @return String The startup mode
     */
    public String getStartupMode (String moduleName,String tierid) throws DeploymentException {
    	return support.getStartupMode (moduleName,tierid);
    }


    public Properties getWebContexts () throws DeploymentException {
    	return support.getWebContexts ();
    }


    public String getModuleForContext (String context) throws DeploymentException {
	return support.getModuleForContext (context);
    }


	/**
	 * Dispatches a detached call by reflection onto this service.
	 */
	public Object invoke(Invocation invocation) throws Exception {
		
		log.log (Level.FINER, "inside invocation:{0}", invocation);
		
		if(invocation instanceof MarshalledInvocation)
		{
			MarshalledInvocation mi = (MarshalledInvocation)invocation;
			// Marshalled invocations resolve their method from the hash map built in
			// cacheMethods().
			mi.setMethodMap(marshalledInvocationMapping);
		}
		
		Method method = invocation.getMethod(); 
		Object[] args = invocation.getArguments(); 
		log.log (Level.FINER, "method:{0}", method);
		try {
			return method.invoke(this, args); 
		} catch(InvocationTargetException ex)
		{
			Throwable cause = ex.getCause(); 
			// Unwraps reflection failures so callers see the service's own exception. Errors and
			// null causes stay wrapped.
			if(cause instanceof Exception) {  
				throw (Exception)cause;
			}
			else throw ex;
		} 
	}
	
	/**
	 * Maps each public method, including inherited ones, by its MarshalledInvocation hash. The map
	 * is built in a local and assigned once at the end.
	 */
	private void cacheMethods() {
		HashMap tmpMap = new HashMap(); 
		Method[] methods = this.getClass().getMethods(); 
		for(int m = 0; m < methods.length; m++)
		{
			Method method = methods[m]; 
			Long hash = new Long(MarshalledInvocation.calculateHash(method)); 
			tmpMap.put(hash, method);
		}
		marshalledInvocationMapping = tmpMap; 
	}
	
	/**
	 * Null or blank input throws. The check trims and lowercases the name, so "App.EEAR " counts
	 * as an archive.
	 */
	private boolean isApplicationArchive ( String url ) throws RuntimeException {
		if(url == null) throw new RuntimeException("url is null"); 
		url = url.trim();
		if(url.equals("")) throw new RuntimeException("url is null"); 
		url = url.toLowerCase();	
		if ( url.endsWith (".eear")   ) {
                        return true;
		}
		return false;
	}
      
	private void checkIncompleteDeployments () {
		try {

			Object [] args = new Object [0];
			String [] sig =  new String [0];
			// The method is invoked through the MBean server on the configured deployer name, with
			// no arguments.
			getServer ().invoke (getDeployer (), "checkIncompleteDeployments", args, sig);
		} catch ( Exception e ) {
			log.severe ( e.toString () );
		}

	}

	private void checkAndThrowInstallationException () throws InstallationException {
		if (!StartupParams.serverStarted) {
			String msg = "Server startup in Progress. Please perform the operation after startup";
			throw new InstallationException (msg);
		}
		if ( StartupParams. shutdownCalled ) {
			String msg = "Server shutdown in Progress";
			throw new InstallationException (msg);
		}

	}
	private void checkAndThrowDeploymentException () throws DeploymentException {
		// The startup check comes first, so a call during startup reports startup even if shutdown
		// has also been requested.
		if (!StartupParams.serverStarted) {
			String msg = "Server startup in Progress. Please perform the operation after startup";
	   		throw new DeploymentException (msg);
		}
		if ( StartupParams. shutdownCalled ) {
                        String msg = "Server shutdown in Progress";
                        throw new DeploymentException (msg);
                }

	}

   /**
     * This method returns the complete information of the given application.
     *
     * @param applicationName Name of the application
     * @param withDepInfo Whether dependency information is included
     * @return DataObject The complete information of the application.
     */
    public DataObject getCompleteApplicationInfo (String applicationName, boolean withDepInfo) throws DeploymentException {
		DataObject dob =  support.getCompleteApplicationInfo (applicationName, withDepInfo);
		// Logs the whole data object at INFO on every call.
		log.log ( Level.INFO , "Complete DO {0} " , dob );
		return dob;
    }
}

/*
 * Finds where deployed modules live and what they are called. getResource turns a ModuleInstance
 * row's URL into a resource URL: an entry inside the archive when the URL names a file, or a path
 * under it when it names a directory. getModuleName asks the JBoss MainDeployer, through the MBean
 * server chosen by getLocalServer, for the deployment at a URL. It then reads MODULENAME from the
 * ModuleInstance row whose URL is that deployment's parent URL. getResource reports every failure
 * as null, while getModuleName reports failures as DeploymentException.
 */
package com.adventnet.j2ee.deployment.service;

import com.adventnet.j2ee.deployment.DeploymentException;
import com.adventnet.j2ee.deployment.service.internal.DataBaseHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.jboss.deployment.DeploymentInfo;
import org.jboss.deployment.MainDeployerMBean;

/**
 * This is the utility class for retrieving the module information from JBoss.
 */

public class DeploymentUtil{

	private static Logger log=Logger.getLogger(DeploymentUtil.class.getName());



        /**
         * Returns null when the row has no usable URL, the URL is malformed, the resource is
         * missing, or the path is neither a file nor a directory. For example, file:/d/m.ear (a
         * file) with META-INF/x.xml gives jar:file:/d/m.ear!/META-INF/x.xml.
         */
        public static URL getResource(Row moduleInstance,String fileName){

		String urlstr=(String)moduleInstance.get("URL");
		if(urlstr==null || urlstr.trim().equals("")){
			return null;
		}


		URL url=null;
		try{

			 url=new URL(urlstr);
		}catch(Exception ex){
			log.log(Level.FINEST,ex.getMessage(),ex);
			return null;
		}	
		// The URL's path part is checked on the local file system, so a URL that does not map to a
		// local path falls through both branches and returns null.
		File f=new File(url.getFile());
		if(f.exists() && f.isFile()){
			String urlPrefix="jar:"+url+"!/";
			try{
				URL resourceURL=new URL(urlPrefix+fileName);
				// Opening and closing the stream proves the entry is in the archive; a missing
				// entry throws, and the method returns null.
				resourceURL.openStream().close();
				return resourceURL;
			}catch(Exception ex){
			log.log(Level.FINEST,ex.getMessage(),ex);
				return null;
			}
		}else if(f.isDirectory()){
			// Without the slash the name would be glued onto the last segment: file:/d/mod plus
			// x.xml must become file:/d/mod/x.xml.
			if(!urlstr.endsWith("/")){
				urlstr=urlstr+"/";
			}
			urlstr=urlstr+fileName;
			try{
                        	URL resourceURL=new URL(urlstr);
				String fileString=resourceURL.getFile();
				File resourceFile=new File(fileString);
				if(!resourceFile.exists()){
					return null;
				}
				return resourceURL;
                	}catch(Exception ex){
				log.log(Level.FINEST,ex.getMessage(),ex);
                }
		}
		return null;
        }



	/**
	 * This method is used to get the module name for the deployment URL.
	 * 
	 * @param url Deployment Url 
	 * @return Module name for the deployment Url 
	 */
	public static String getModuleName(URL url) throws DeploymentException{

		try{

			Object params[]={url};
			String[] signature={"java.net.URL"};
			MBeanServer server=getLocalServer();
			if(server==null){
				throw new DeploymentException("Unable to retrieve module information. MBeanServer reference is null");
			}
			DeploymentInfo di=(DeploymentInfo)server.invoke(MainDeployerMBean.OBJECT_NAME,"getDeployment",params,signature);
			if(di==null){
				throw new DeploymentException("DeploymentInfo is null for url "+url);
			}
			// The database stores the URL of the enclosing deployment, so the lookup uses the
			// parent's URL rather than the module's own.
			DeploymentInfo parentDi=di.parent;
			log.log(Level.FINEST,"di==={0} parentdi=={1}",new Object[]{di,parentDi});

			URL earURL=parentDi.url;
			DataBaseHandler handler=DataBaseHandler.getHandler();
			DataObject moduleInstance=handler.getObjects("ModuleInstance","URL",earURL.toString());
			if(moduleInstance==null){
				throw new DeploymentException("Error while retrieving module information from Database");
			}
			Iterator it=moduleInstance.getRows("ModuleInstance");	
			if(!it.hasNext()){
				throw new DeploymentException("ModuleInstance not present in Database");
			}
			// Only the first matching row is read, so the first duplicate row for the same URL
			// wins.
			Row mirow=(Row)it.next();	
			String moduleName=(String)mirow.get("MODULENAME");
			log.log(Level.FINER,"url={0} parenturl={1}moduleName={2}",new Object[]{di.url,parentDi.url,moduleName});
			return moduleName;
	
		}catch(DeploymentException dex){
			// Rethrown as is so its message is not wrapped a second time by the generic handler
			// below.
			throw dex;
		}catch(Exception ex){
			throw new DeploymentException(ex);
		}
	}

	/**
	 * Returns the MBeanServer whose default domain is "jboss", or null if none is found.
	 */
	public static MBeanServer getLocalServer()
	{
		// findMBeanServer(null) lists every MBean server registered in this JVM; the first one
		// whose default domain is "jboss" is returned.
		ArrayList serverList = MBeanServerFactory.findMBeanServer(null);
		Iterator it = serverList.iterator();
		while(it.hasNext())
		{
			MBeanServer server = (MBeanServer)it.next();
			String domain = server.getDefaultDomain();
			if( domain != null && domain.equals("jboss"))
			{
				return server;
			}
		}
		return null;
	}
}

package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.j2ee.deployment.service.DeploymentManager;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import org.jboss.deployment.scanner.URLDeploymentScanner;
import org.jboss.ha.framework.interfaces.HAPartition;
import org.jboss.ha.framework.server.FarmMemberService;
import org.jboss.ha.framework.server.FarmMemberServiceMBean;

/**
 * Farm member service that deploys the clustered deployments into jboss
 * and propagates them to the other cluster members.
 */
public class ExtendedFarmService extends FarmMemberService{
    DeploymentManager deploymentManager;
    private static Logger log = Logger.getLogger(ExtendedFarmService.class.getName());
	
	/**
	 * Deploy the clustered deployments into jboss
	 */
	protected void deploy(URLDeploymentScanner.DeployedURL du)
	{
	   // With no deployer set, nothing is deployed or propagated.
	   if (deployer == null)
			return;
	   File file = du.getFile();
	          
       String fileName = file.getName();
    	// Files not ending in "eear" go straight into JBoss. Eear files are only logged here and
    	// go on to the cluster steps below.
    	if(!fileName.endsWith("eear"))
    	{
    	  	try {
			
    	  		DeploymentManagerSupport.getInstance().deployInJBoss(file.toURL());
    	  		addToDeployed(du);
  			}
    	  	catch(Exception ex) {
    	  		// A failed JBoss deploy is only logged, and the file is still recorded and may be
    	  		// propagated below.
    	  		log.log(Level.INFO,"Exception occured while deploying application in jboss for {0}",du);
    	  		ex.printStackTrace();
			}
    	}
    	else
    	{
    		
    		log.log(Level.INFO,"DeployedURL going to get deployed {0} ", du);
    		log.log(Level.INFO,"FileName of the eear {0}",fileName);
    	}
	   File parent = file.getParentFile();
	   if (parent == null)
		return;
	   // we construct, a "fully qualified" name for the DepUrl based on filename
       // and its parent sub dir name
	   String fullName = parent.getName() + "/" + file.getName();
	   
	   // we add this fully qualified name DepURL to the Map Obj so its ready 
	   // for rmMethod calls from other nodes in cluster. 
	   // Should be removed from there when file is deleted
	   synchronized(parentDUMap)
	   {
		// The key is "parent dir/file name", e.g. farm/app.eear, the same form peers use in remote
		// calls.
		parentDUMap.put(fullName, du);
	   }
	   // During service startup, files are only recorded and nothing is sent to the cluster.
	   if (this.getState() == org.jboss.system.ServiceMBeanSupport.STARTING) {
		log.log(Level.INFO,"Server is starting so it will return");
		return;
	   }
	   
	   try {
		boolean consequenceOfRemoteCall = false;
		synchronized(remotelyDeployed)
		{
			 // True when this deploy follows a farmDeploy received from a peer. Removing the mark
			 // consumes it, so the file is not sent back out to the cluster.
			 consequenceOfRemoteCall =  remotelyDeployed.remove(fullName);
		}
	     log.log(Level.INFO,"consequenceOfRemoteCall {0}",new Boolean(consequenceOfRemoteCall));
         if(!consequenceOfRemoteCall) {
			// Add to deployedSet, so that it doesnt detect your own add
		
		addToDeployed(du);
		//The file content is sent over to all cluster members.
		FarmMemberServiceMBean.FileContent fileContent = getFileContent(file);
		Date fileDate = new Date(file.lastModified());

		HAPartition lHAPartition = (HAPartition)getServer().getAttribute(mClusterPartitionName, "HAPartition");
		// The last argument excludes this node, since it already holds the file.
		lHAPartition.callMethodOnCluster("FarmMemberService", 
						 "farmDeploy", 
						 new Object[] { parent.getName(), fileContent, fileDate }, 
						 true);
			
		}
		else{
				//If cold start is going on, deployment will happen because file Scanner will take the go ahead
				if(StartupParams.serverStarted) {
					// On a running server a remotely received file is deployed through the
					// controller. During cold start the file scanner does this instead.
					log.log(Level.INFO,"Deployment will be triggered for file {0}",file);
					ApplicationController ac = ((BEDeploymentManagerSupport)DeploymentManagerSupport.getInstance()).getController();
					ac.deployInCluster(file);
					}
				addToDeployed(du);
		}
	   } catch(Exception ex) {
		log.log(Level.INFO,"Exception occured while installing {0} in a clustered server",du);	
	   	log.log(Level.SEVERE,"Exception",ex);
	   }

	}
    
    private void addToDeployed(URLDeploymentScanner.DeployedURL du) {
      du.deployed();
      deployedSet.add(du);
    }
	private void removeFromDeployed(URLDeploymentScanner.DeployedURL du) {
		deployedSet.remove(du);
	} 
	protected void undeploy(URLDeploymentScanner.DeployedURL du)
	{
	   File file = du.getFile();
	   File parent = file.getParentFile();
	   // notify your peers in cluster, remove from your own deployed set 
	   String parentName = parent.getName();
	   String fileName = file.getName();   
	   log.log(Level.INFO,"Undeploy is getting called for {0} " , du);
	   	if(!fileName.endsWith("eear"))
    	{
    		try {
			
    			// Files not ending in "eear" are undeployed from JBoss directly. A failure is only
    			// logged and the file stays in deployedSet.
    			DeploymentManagerSupport.getInstance().undeployFromJBoss(file.toURL());
				removeFromDeployed(du);
  			
    		}
    	  	catch(Exception ex) {
    	  		log.log(Level.SEVERE,"Exception occured while undeploying in jboss for {0}",du);
			}
    	}  
    	
	   String fullName = parent.getName() + "/" + file.getName();
	   
	   // we remove this fully qualified name Deployed URL from the Map Obj so its ready 
	   // for rmMethod calls from other nodes in cluster. 
	   // Should be removed when file is deleted
	   synchronized(parentDUMap)
	   {
		parentDUMap.remove(fullName);
	   }
	   // While the service stops, undeploys stay local and are not sent to peers.
	   if (this.getState() == org.jboss.system.ServiceMBeanSupport.STOPPING)
		return;

	   try {
		boolean consequenceOfRemoteCall = false;
		synchronized(remotelyUndeployed)
		{
			 // True when this undeploy follows a farmUndeploy received from a peer, so it is not
			 // sent back out.
			 consequenceOfRemoteCall =  remotelyUndeployed.remove(fullName);
		}
		        
		if(!consequenceOfRemoteCall) {
			// we remove the alien URL from the original set, so that ur node 
			//doesn't look at this URL anymore as your own.
			removeFromDeployed(du);

			HAPartition lHAPartition = (HAPartition)getServer().getAttribute(mClusterPartitionName, "HAPartition");
			lHAPartition.callMethodOnCluster("FarmMemberService",
					 "farmUndeploy",
					 new Object[] { parentName, fileName },
					 true);
		}
		else { //due to remote call, this undeploy is initiated by cluster
				 //so (file exists if its not deleted) as DU is not used here
				 //parent and fileName has to be extracted again
				 if(StartupParams.serverStarted) {
					 
					 // The extracted eear is found by file name under the extract location. If it
					 // is missing, nothing is undeployed and du stays in deployedSet.
					 File extractedEEARFile = new File(StartupParams.extractLocation,fileName);
					 if(!extractedEEARFile.exists()) {
							log.log(Level.INFO,"Extracted directory for {0} does not exist. Undeply wil not happen ",new Object[]{fileName});
							return;
					 }
					 String applicationName = XMLUtil.getApplicationName(extractedEEARFile);
					 log.log(Level.INFO,"Application to be undeployed {0} ",new Object[]{applicationName});
					 // With only a suffix given, every entry ending in "ear" matches, which covers
					 // both .ear and .eear.
					 File[] earFiles = extractedEEARFile.listFiles(new ExtractedFileFilter(null,"ear")); //to get all ears and eears
					 log.log(Level.INFO,"Number of ear files to be undeployed {0}",new Object[]{new Integer(earFiles.length)});
					 ApplicationController ac = ((BEDeploymentManagerSupport)DeploymentManagerSupport.getInstance()).getController();
					 ac.undeployInCluster(applicationName,earFiles);
				 }
				removeFromDeployed(du);
		}
	   } catch(Exception ex) {
		   log.log(Level.INFO,"Exception occured while uninstalling application in a clustered server");
		   ex.printStackTrace();
	   }
	}
	
	private  DeploymentManager   getDeploymentManager () throws Exception{
		// The lookup runs once. Later calls reuse the cached manager.
		if(deploymentManager == null){
			InitialContext ic = new InitialContext();
			deploymentManager = (DeploymentManager)ic.lookup("DeploymentManager");  
		}
		return deploymentManager;
	}
	/**
	 * File filter that selects files by name prefix and/or suffix.
	 */
	 
	class ExtractedFileFilter implements FileFilter {
		  String startsWith;
		  String endsWith;
		  public ExtractedFileFilter(String startsWith, String endsWith)
		  {
			this.startsWith = startsWith;
			this.endsWith = endsWith;
		  }
		  public boolean accept (File f)
		  {
			 String name = f.getName();
				
				// A null prefix or suffix means that part is not checked. With both null, nothing
				// is accepted.
				if(endsWith != null  && name.endsWith(endsWith) && startsWith != null && name.startsWith(startsWith)){
					 return true;    
				}
				else if(startsWith == null && endsWith != null && name.endsWith(endsWith)){
					return true;
				}
				else if(endsWith == null && startsWith != null && name.startsWith(startsWith)){
					return true;
				}
			return false;
		  }
  }
}

package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.deployment.DeploymentException;
import org.jboss.deployment.DeploymentInfo;
import org.jboss.deployment.EARDeployer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ExtendedEARDeployer performs the deployment process.
 */
public class ExtendedEARDeployer extends EARDeployer{
    //Logger
    private Logger log = Logger.getLogger(this.getClass().getName());
    
    //DataBaseHandler to read the objects in the database
    private DataBaseHandler dbHandler;

    /**
     * Get the DataBaseHandler instance to read the objects in the database.
     */    
    private void initialize() throws Exception {
	// Fetched once per deployer instance and reused afterwards.
	if(dbHandler == null) {
	    dbHandler = DataBaseHandler.getHandler();
	}
    }

    /**
     * Check whether the deployer accepts the deployment descriptor
     *
     * @param   DeploymentInfo   - DeploymentInfo to be deployed 
     * @return boolean
     */
    public boolean accepts(DeploymentInfo di) {
	String urlStr = di.url.getFile();
	urlStr = urlStr.toLowerCase();
	// Accepts packed archives and exploded directories whose URL ends in "/". The path is
	// lower-cased first, so the match ignores case.
	if (!urlStr.endsWith("ear") && !urlStr.endsWith("ear/")) {
	    return false;
    }
	// Only ears that carry META-INF/module.xml are taken. Returning false leaves other ears to
	// other deployers.
	URL u = di.localCl.getResource("META-INF/module.xml");
	if (u == null) {
	    return false;
	}
	log.log(Level.FINER, "ExtendedEARDeployer accepting {0}", di.url);
	return true;
    }

    /**
     * initiate the deployment
     *
     * @param   DeploymentInfo   - DeploymentInfo to be deployed 
     * @throws   DeploymentException 
     */    
    public void init(DeploymentInfo di) throws DeploymentException {
	// The base ear init runs first, so di.subDeployments holds the ear's modules and their web
	// contexts before module.xml is read.
	super.init(di);
	try {
	    initialize();
	    
	    String xmlfileName = "META-INF/module.xml";

	    URL modulexml = di.localCl.getResource(xmlfileName);
	    if (modulexml == null) {
		log.log(Level.FINER, "module.xml is not present in {0} Returning from init", di.localUrl);
		return;
	    }
	   
	    Row mivo = DeploymentObjectsHolder.currentModuleInstance;
	     	      
        // Without a current module instance there is no key for contexts or client jars, so
        // parsing is skipped.
        if (mivo == null) {
		    log.log(Level.FINER, "Returning from init. Current object is null for {0}", di.localUrl);
		    return;
	    } 
        parseModuleDescriptorForDeployment(di, xmlfileName);                      
	    
	} catch (Exception ex) {
	    log.log(Level.SEVERE, ex.getMessage(), ex);
	    throw new DeploymentException(ex);
	}
    }
	
	
    /**
     * Parse the module.xml file to deploy the sub-deployments.
     *
     * @param   DeploymentInfo   - DeploymentInfo to be deployed 
	 * @param 	String           - Name of the specified deployment descriptor file 
     * @throws   DeploymentException 
     */
    private void parseModuleDescriptorForDeployment(DeploymentInfo di, String xmlfileName) 
        throws DeploymentException {
	try {          	    
	    InputStream in = di.localCl.getResourceAsStream(xmlfileName);
	    if (in == null) {
		log.log(Level.FINER, "{0} not present. Returning", xmlfileName);
		return;
	    }
	    
	    Element root = null;
	    // The stream is closed whether or not validation succeeds.
	    try {
		root = XMLUtil.validateXML(in);
	    } finally {
		in.close();
	    }

	    Row mivo = DeploymentObjectsHolder.currentModuleInstance;
	    
	    String moduleName = (String)mivo.get("MODULENAME");
	    String tcid = (String) mivo.get("TCID");
	    // Key shared with contexts and clientJars, e.g. module "Foo" with tcid "1" gives "Foo+1".
	    String mikey = moduleName + "+" + tcid;
	    
	    String context = null;
	    URL warURL = null;
	    Iterator sdIterator = di.subDeployments.iterator();
	    
	    DataBaseHandler dbh = DataBaseHandler.getHandler();
	    DataObject moduleContextDO = DataAccess.constructDataObject();
	    Row moduleContextRow = null;
	    while (sdIterator.hasNext()) {
		DeploymentInfo subdi = (DeploymentInfo)sdIterator.next();
		URL subdiURL = subdi.url;
		String urlstr = subdiURL.toString();
		// Only war sub-deployments count. With several wars, the last one's URL and context win in
		// contexts, but each war with a context adds its own ModuleContext row.
		if (urlstr.endsWith(".war") || urlstr.endsWith(".war/")) {
		    warURL = subdiURL;
		    context = subdi.webContext;
		    
		    if (context != null) {
		    DeploymentObjectsHolder.contexts.put(mikey, context);
			
		    
			moduleContextRow = new Row("ModuleContext");
			moduleContextRow.set("MODULENAME", moduleName);
			moduleContextRow.set("CONTEXT", context);
			moduleContextDO.addRow(moduleContextRow);
		    }
		   
		}
	    }
	    //The module contexts are stored only on a cold start of the module
	    if(DeploymentObjectsHolder.isColdStartForModule && !moduleContextDO.isEmpty()) {
		// Rows are written in their own transaction, and only when at least one war had a context.
		dbh.beginTransaction();
		dbh.addObject(moduleContextDO);
		dbh.commitTransaction();
	    }

	    //Library Sub modules
	    
	    NodeList library = root.getElementsByTagName("library");
	    int libLength = library.getLength();
	    for (int i = 0; i < libLength; i++) {
		String name = XMLUtil.getTextValue((Element)library.item(i));
		// Library entries are only added as sub-deployments and are not copied.
		addSubDeployment(di, name);
	    }	    
	    
	    //Common Sub modules
	    NodeList common = root.getElementsByTagName("common");
	    int commonLength = common.getLength();
	    for (int i = 0; i < commonLength; i++) {
		String name = XMLUtil.getTextValue((Element)common.item(i));
		addSubDeployment(di, name);
		// A common entry is added as a sub-deployment before the war check, so with no war the
		// parse fails after it has already been added.
		if (warURL == null) {
		    throw new DeploymentException("war is not present in " + di.url);
		}
		// Entry names resolve against the ear's own path, and the file is copied to the war's
		// location.
		File src = new File(di.url.getFile(), name);
		File dest = new File(warURL.getFile());
		FileUtil.copyFile(src, dest);
	    }
	    
	    //Client Sub modules
	    NodeList client = root.getElementsByTagName("client");
	    int clientLength = client.getLength();
	    for (int i = 0; i < clientLength; i++) {
		// Client entries are copied into the war but never deployed.
		String name = XMLUtil.getTextValue((Element)client.item(i));
		if (warURL == null) {
		    throw new DeploymentException("war is not present in " + di.url);
		}
		File src = new File(di.url.getFile(), name);
		File dest = new File(warURL.getFile());
		FileUtil.copyFile(src, dest);
	    }
	    
	    if (warURL != null) {
		// The list under mikey is reused, so repeated parses for the same key append to it.
		List jars = (List) DeploymentObjectsHolder.clientJars.get(mikey);
		if (jars == null) {
		    log.log(Level.FINER, "creating jars list*******{0}", mikey);
		    jars = new ArrayList();
		    
		    DeploymentObjectsHolder.clientJars.put(mikey, jars);
		}
		addClientJars(warURL, context, jars);
	    }	    
	} catch (Exception e) {
	    log.log(Level.SEVERE, e.getMessage(), e);
	    throw new DeploymentException("Error while adding subdeployment: " + e.getMessage());
	}
    }


    /**
     * Add a sub deployment of current application.
     *
     * @param   DeploymentInfo   - DeploymentInfo to be deployed 
     * @param	String          - Name of the sub module (sar file) which needs to be added as a sub deployment.
     * @throws   Exception 
     */    
    private void addSubDeployment(DeploymentInfo di, String entry) throws Exception {
    URL sarDeployment = null;
        // An exploded ear resolves the entry as a file in its local directory. A packed ear uses a
        // nested njar URL, e.g. njar:file:/tmp/a.ear^/lib.sar.
        if (di.isDirectory) {
			File parentDir = new File(di.localUrl.getFile());
			File f = new File(parentDir, entry);
			sarDeployment = f.toURL();		
		} else { //packed archive
		String urlPrefix = "njar:" + di.localUrl + "^/";
		sarDeployment = new URL(urlPrefix + entry);	    
	}
	// Built with di as parent, the new DeploymentInfo becomes one of di's sub-deployments, so the
	// object need not be kept here.
	new DeploymentInfo(sarDeployment, di, server);
	log.log(Level.FINER, "Added subdeployment: {0}", sarDeployment);
    }


    
    /**
     * Add all the jars that needs to be sent to the client.
     *
     * @param   URL     - URL of the war file.
     * @param   String  - Web context path.
     * @param   List    - List of jars being added as a subdeployment.
     * @throws   Exception 
     */    
    private void addClientJars(URL warURL, String webContext, List jars) throws Exception {
	File warfile = new File(warURL.getFile());	
	// Packed wars are not scanned, so jars stays unchanged for them.
	if (warfile.isDirectory()) {
	    addJars(jars, warfile);
	    trimWarFromFront(warfile, jars);
    }
    }
    
    /**
     * Creates a list of jars and zip archieve that is present in the specified war file (web.war)
     *
     * @param   List     - List of jars present in the web.war file.
     * @param   File     - web.war file.
     */   
    private void addJars(List jarsList, File warFile) {
	File[] list = warFile.listFiles();
	int length = list.length;
	for (int i = 0; i < length; i++) {
	    File child = list[i];
	    String name = child.getName();
	    if (child.isDirectory()) {
		addJars(jarsList, child);
	    } else {
		// Every .jar and .zip file at any depth is collected as an absolute path. Directories are
		// descended into, not listed.
		if (name.endsWith(".jar") || name.endsWith(".zip")) {
		    jarsList.add(child.getAbsolutePath());
		}
	    }    
    }
	 	    }

    /**
     * Correct the url prefix (file path) of each jar present in the web.war file
     *
     * @param   File     - web.war file
     * @param   List     - List of jars present in web.war file.
     * @throws   Exception 
     */   
    private void trimWarFromFront(File warfile, List jarsList) throws Exception {
	
	// The same form as the paths addJars collected, so the prefix matches them.
	warfile = warfile.getAbsoluteFile();
	// Paths under this prefix become relative to the war, e.g. /x/web.war/lib/a.jar becomes
	// lib/a.jar. Other paths are kept whole, apart from the separator changes below.
	String warfileName = warfile.getAbsolutePath();
	int length = warfileName.length();
	for (ListIterator it = jarsList.listIterator(); it.hasNext();) {
	    String name = it.next().toString();
	    if (name.startsWith(warfileName)) {
		name = name.substring(length);
	    }
	    // Backslashes become slashes and a leading slash is dropped, giving a relative URL-style
	    // path.
	    name = name.replace('\\', '/');
	    if (name.startsWith("/")) {
		name = name.substring(1);
	    }
	    it.set(name);
			}
		}
}

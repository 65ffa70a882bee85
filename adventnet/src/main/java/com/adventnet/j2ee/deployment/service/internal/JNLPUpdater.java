/*
 * Rewrites the client web-start descriptor Client.jnlp under the deployed jnlp.war so that its jar
 * list, host arguments and JNDI port match the running server. Each of updateJNLPFiles,
 * populateHostDetails and populateJndiPort follows the same sequence. readJNLP parses the file
 * into the shared root and doc fields and resets the modified flag. Edit helpers then change that
 * tree and set modified when they touch it, and writeJNLP writes the tree back only if modified is
 * set. Jar lists come either from module client jars registered in DeploymentObjectsHolder,
 * prefixed with their web context, or from the jar and zip files found in the jnlp and
 * common-libraries war directories.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.j2ee.deployment.system.ResourceCheck;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JNLPUpdater 
{
    private Logger log = Logger.getLogger(this.getClass().getName());
                  
    /**
     * Read once per instance from the server home directory system property; the war directories
     * and descriptor paths below are built relative to it.
     */
    private String jbossServerHomeDir = System.getProperty("jboss.server.home.dir");
    private File warDir = new File(jbossServerHomeDir,"deploy/jnlp.war");
    private File commonLibDir = new File(jbossServerHomeDir,"deploy/common-libraries.war");
    private File clientFile = new File(warDir,"Client.jnlp");
    private File feFile = new File(warDir,"FE.jnlp");
    private File mediationFile = new File(warDir,"Mediation.jnlp");
    /**
     * Set by each edit helper that actually changes the tree and reset by readJNLP; writeJNLP
     * skips the file write while it is false, so a run that changes nothing leaves the file
     * untouched.
     */
    private boolean modified = false;
    /**
     * Parsed tree of the descriptor being edited, shared by the helpers between readJNLP and
     * writeJNLP; cleared after a successful write or a failed read.
     */
    private Document doc;
    private Element root;
    
    /**
     * Adds the client jars of the given modules to Client.jnlp when add is true and removes them
     * when it is false. A missing descriptor is logged and skipped, while write errors propagate
     * to the caller.
     */
    public void updateJNLPFiles(DataObject			modulesAndInstances,
    			 		  		boolean 			add) throws Exception
    {
        if(!clientFile.exists())
        {
          log.severe("Client jnlp file does not exists");
		  return; 
        }
        readJNLP(clientFile);
        // An unreadable descriptor is skipped, as a missing one is.
        if(root == null)
          return;
        updateXML(modulesAndInstances, add);
        writeJNLP(clientFile);
    }
    
    private void updateXML(DataObject		modulesAndInstances,
    					   boolean  		add) throws Exception
    {  
    	// Module and ModuleInstance rows are paired by position, so the i-th module is taken to
    	// belong to the i-th instance; the loop stops at the end of the shorter of the two.
    	Iterator			modulesIterator 		= modulesAndInstances.getRows("Module");
    	Iterator			moduleInstancesIterator	= modulesAndInstances.getRows("ModuleInstance");
    	
    	while(modulesIterator.hasNext() && moduleInstancesIterator.hasNext())
    	{
    		Row		mvo		= (Row)modulesIterator.next();
    		Row		mivo	= (Row)moduleInstancesIterator.next();
    		
	        if(DeploymentManagerSupport.isModuleIntendedFor(modulesAndInstances, mvo, "client"))
	        {    
		        String	moduleName			= mivo.get("MODULENAME").toString();
		        String	tierid				= mivo.get("TCID").toString();
		        // Key into the DeploymentObjectsHolder maps, e.g. module Foo with TCID T1 gives
		        // Foo+T1.
		        String	moduleNamePlusTier	= moduleName + "+" + tierid;
		        List clientJars	= (List) DeploymentObjectsHolder.clientJars.get(moduleNamePlusTier);
		        if(clientJars==null)
		        {
		            log.log(Level.INFO,"jars is null***{0}",moduleNamePlusTier);
		            // Modules with no registered client jars or no web context are skipped without
		            // touching the tree.
		            continue;
		        }
		        String webContext = (String) DeploymentObjectsHolder.contexts.get(moduleNamePlusTier);
		        if(webContext==null)
		        {
		            log.info("webContext is null**");
		            continue;
		        }
		        List contextjars	= new ArrayList();
		        Iterator jit = clientJars.iterator();
		        while(jit.hasNext())
		        {
		            String str = jit.next().toString();
		            // Each jar is qualified by the module's web context, e.g. context /foo and jar
		            // a.jar give /foo/a.jar, which is the form addEntries and removeEntries
		            // compare against href values.
		            String jarname = webContext + "/" + str;
		            contextjars.add(jarname);
		        }
		        if(add)
		        {
		            updateXML(contextjars,"ADD");
		        }
		        else
		        {
		            updateXML(contextjars,"REMOVE");
		        }
	        }
    	}
    }
    
    /**
     * Dispatches on the operation string: ADD adds, and any other value removes.
     */
    private void updateXML(List jars, String operation)
    {
        if(operation.equals("ADD"))
        {
            addEntries(jars);
        }
        else
        {
            removeEntries(jars);
        }
    }
    
    /**
     * Parses the file into root and doc and resets modified, so each entry point edits a freshly
     * read tree.
     */
    private void readJNLP (File file)
    {
        modified = false;
        log.log(Level.FINE, "Reading JNLP{0}",file);
        try {
        FileInputStream fis = new FileInputStream(file);
        BufferedInputStream bis = new BufferedInputStream(fis);
        root = XMLUtil.parseXML(bis);
        doc = root.getOwnerDocument();
        bis.close();
        fis.close();
        } catch(Exception e) {
           String messg = "Unable to read XML File " + file + " " + e.getMessage();
           log.log(Level.SEVERE,messg,e);
           // no tree from an earlier call is edited or written back
           root = null;
           doc = null;
        }
    }        
    /**
     * Serializes root over the file with indentation and UTF-8 encoding; the FileWriter also uses
     * UTF-8, so the declared and the actual encoding agree. Failures are logged and rethrown.
     */
    private void writeJNLP(File file) throws Exception{
        if(!modified)
          return;
        log.log(Level.FINE, "Writing JNLP{0}",file);
        try{
            FileWriter fw = new FileWriter(file, StandardCharsets.UTF_8);
            BufferedWriter bw = new BufferedWriter(fw);
            String encoding = "UTF-8";
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(root);
            StreamResult result = new StreamResult(bw);
            Properties prop = new Properties();
            prop.put("indent","yes");
            prop.put("encoding",encoding);
            prop.put("method","xml");
            transformer.setOutputProperties(prop);
            transformer.transform(source,result);
            bw.close();
            fw.close();
            // Dropping the tree here means the next entry point must call readJNLP before editing.
            root = null;
            doc = null;
        }catch(java.lang.Exception e){
            log.log(Level.FINER,"Error occured while writing to JNLP {0}",e.getMessage());
            log.log(Level.SEVERE,e.getMessage(),e);
            throw e;
        }
    }
    
    /**
     * Appends a jar element for each list entry not yet present in the first resources element.
     * Entries get a leading slash before the duplicate check, e.g. common/x.jar becomes
     * /common/x.jar. The main jar is moved to the front of the list and inserted before the jar
     * that was first on entry. When no jar was present, insertBefore with a null reference appends
     * it, and since it is handled first it still ends up first. The caller's list is reordered in
     * place.
     */
    private void addEntries(List jars){
        moveMainJarToFirst(jars);
        NodeList list = root.getElementsByTagName("resources");
        if(list.getLength()==0)
        {
          log.finer("No resources tag present in jnlp");
          return;
        }
        Element resourceEl = (Element) list.item(0);
        NodeList jarList = resourceEl.getElementsByTagName("jar");
        // Captured once before any insert, so the main jar goes ahead of the original first jar
        // rather than ahead of jars added in this call.
        Node first = null;
        int jarlength = jarList.getLength();
        if(jarlength>0)
        {
          first = jarList.item(0);
        }
        List presentJars = new ArrayList();
        for(int i=0;i<jarlength;i++)
        {
          Element jarElement = (Element) jarList.item(i);
          String jarname = jarElement.getAttribute("href");
          presentJars.add(jarname);
        }
        
        Iterator it = jars.iterator();
        while(it.hasNext()){
            String jarName = it.next().toString();
            if(! jarName.startsWith("/"))
            {
              jarName = "/" + jarName;
            }
            if(presentJars.contains(jarName))//skip jars already listed
            {
              continue;
            }
            Element el = doc.createElement("jar");
            el.setAttribute("href",jarName);
            //add AdventNetJCC.jar first
            if(jarName.indexOf("AdventNetJCC.jar")!=-1){
                resourceEl.insertBefore(el,first);
            }else{
                resourceEl.appendChild(el);
            }
            modified = true;
            log.log(Level.FINE,"Added JNLP entry {0}",jarName);
        }
        
    }
    
     /**
      * Removes each jar element of the first resources element whose href matches a list entry
      * either as written or without its leading slash, e.g. href /ctx/a.jar matches /ctx/a.jar or
      * ctx/a.jar.
      */
     private void removeEntries(List jarsList){
        NodeList list = root.getElementsByTagName("resources");
        if(list.getLength()==0)
        {
          return;
        }
        Element resourceEl = (Element) list.item(0);
        NodeList jars = resourceEl.getElementsByTagName("jar");
        
        for(int i=0;i<jars.getLength();i++){
            Element jarEl = (Element)jars.item(i);
            String attr = jarEl.getAttribute("href");
            String tempattr = "";
            if(attr.startsWith("/"))
            {
              tempattr = attr.substring(1);
            }
            if(jarsList.contains(attr) || jarsList.contains(tempattr)){
                log.log(Level.FINE,"Removing JNLP entry {0}",attr);
                modified = true;
                resourceEl.removeChild(jarEl);
                --i;//now next jar will be present in
                    //index i ;so decrement it
            }
        }
    }
    
    /**
     * Rebuilds the descriptor for this host: resets the application arguments and codebase,
     * replaces the whole jar list with the jars found in jnlp.war and then in
     * common-libraries.war, and writes the file. Any exception is logged and not rethrown.
     */
    public void populateHostDetails(){
        try
        {
          if(!clientFile.exists())
          {
            log.severe("Client jnlp file does not exists");
            return;
          }
          readJNLP(clientFile);
          populateHost();
          // Clearing first drops jars that updateJNLPFiles added for modules, so only the war
          // contents remain listed.
          clearJarEntries();
          populateDefaultJars(warDir,"/jnlp/");
          populateDefaultJars(commonLibDir,"/common-libraries/");
          writeJNLP(clientFile);
        }
        catch(Exception ex)
        {
          log.severe("Error while populating host details");
          log.log(Level.FINER, ex.getMessage(),ex);
        }
    }
    
    private void populateHost() throws Exception{
    	NodeList appList = root.getElementsByTagName("application-desc");
    	if(appList.getLength()==0)
    	{
    	    log.fine("No application-desc tag present in client jnlp");
    	    return;
    	}
    	Element application = (Element)appList.item(0);
    	NodeList args = application.getElementsByTagName("argument");
    	log.finer("going to clear <argument> entries");
    	for(int i=0;i<args.getLength();++i){
    		Element argElement = (Element)args.item(i);
    		application.removeChild(argElement);
    		// getElementsByTagName returns a live list, so each removal shifts the next argument
    		// down to index i.
    		--i;
    	}
    	// Trims the whitespace text left between the removed argument elements before the new ones
    	// are appended.
    	normalize(application);
    	
        String hostarg = "-host";
        // An unresolvable local host throws here, which aborts the update before anything is
        // written.
        String host = InetAddress.getLocalHost().getHostName();
        String portarg = "-port";
		String port = ResourceCheck.WEB_SERVER_PORT;
		String typearg = "-clienttype";
		String type = "webstart";
		String userarg = "-username" ;
		String user = "admin";
		root.setAttribute("codebase", "http://" + host + ":" + port);
		createAndAdd(application,hostarg);
		createAndAdd(application,host);
		createAndAdd(application,portarg);
		createAndAdd(application,port);
		createAndAdd(application,typearg);
		createAndAdd(application,type);
		createAndAdd(application,userarg);
		createAndAdd(application,user);
    }
    
    /**
     * Appends one argument element holding value as its text and marks the tree modified.
     */
    private void createAndAdd(Element el,String value){
        Element arg = doc.createElement("argument");
        Node textNode = doc.createTextNode(value);
        arg.appendChild(textNode);
        el.appendChild(arg);
        modified = true;
    }
    
    /**
     * Moves the first entry whose name contains the main jar's name to index 0, shifting earlier
     * entries back by one. Later matches stay in place, and a list without a match is unchanged.
     * The list must be modifiable.
     */
    private void moveMainJarToFirst(List jars){
        int size = jars.size();
        for(int i=0;i<size;++i){
            String name = jars.get(i).toString();
            if(name.indexOf("AdventNetJCC.jar")!=-1){
                jars.remove(i);
                jars.add(0,name);
                break;
            }
        }
    }
    
    /**
     * Writes ResourceCheck.JNDI_PORT into the javaws.jndiport property of Client.jnlp; failures
     * are logged, not thrown.
     */
    public void populateJndiPort(){
        
        if(!clientFile.exists())
        {
          log.severe("Client jnlp file does not exists");
		  return; 
        }
    	try
        {
    	    String port = ResourceCheck.JNDI_PORT;
    	    readJNLP(clientFile);
    	    populatePort(port);
    	    writeJNLP(clientFile);
      
        }catch(Exception ex)
        {
          log.severe("Error while populating jndi port");
          log.log(Level.FINER,ex.getMessage(),ex);
        }
    }
    
    
    /**
     * Updates the first javaws.jndiport property of the first resources element, or appends a new
     * one if there is none. If the value already equals port, modified stays false and writeJNLP
     * leaves the file as it is.
     */
    private void populatePort(String port){
        NodeList resources = root.getElementsByTagName("resources");
        int length = resources.getLength();
        if(length==0)
        {
          log.finer("No resource tags present in jnlp");
          return;
        }
        Element resourceEl = (Element) resources.item(0);
        NodeList propertyList = resourceEl.getElementsByTagName("property");
        int proplength = propertyList.getLength();
        if(proplength>0)
        {
          for(int i=0;i<proplength;i++)
          {
            Element propElement = (Element)propertyList.item(i);
            String key = propElement.getAttribute("name");
            if((key!=null)&&(key.equals("javaws.jndiport")))
            {
              log.finer("Property tag for port present in jnlp.");
              String value = propElement.getAttribute("value");
              if((value!=null)&&(value.equals(port)))
              {
                log.log(Level.FINER,"Port value is already set to {0}",port);
                return;
              }
              log.log(Level.FINER,"Changing the port value to {0}",port);
              propElement.setAttribute("value",port);
              modified = true;
              return;
            }
          }
        }
        log.finer("creating a new property element for jndiport");
        Element property = doc.createElement("property");
        property.setAttribute("name","javaws.jndiport");
        property.setAttribute("value",port);
        resourceEl.appendChild(property);
        modified = true;
    }
    
    /**
     * Removes every jar element from the first resources element and trims the text left behind.
     * It works on root, so a prior readJNLP is required; exceptions are logged, not thrown.
     */
    public void clearJarEntries() 
    {
      try
      {
        NodeList list = root.getElementsByTagName("resources");
        if(list.getLength()==0)
        {
          return;
        }
        Element resourceEl = (Element) list.item(0);
        NodeList jars = resourceEl.getElementsByTagName("jar");
        log.finer("Going to clear jar entries in jnlp file");
        for(int i=0;i<jars.getLength();++i)
        {
            Element jarEl = (Element)jars.item(i);
            log.log(Level.FINEST,"Removing JNLP entry {0}",jarEl);
            modified = true;
            resourceEl.removeChild(jarEl);
            --i;
        }
        log.finer("normalizing resource element");
        normalize(resourceEl);
      }catch(Exception ex){
        log.log(Level.SEVERE,"Error occured while clearing jar entries {0}",ex.getMessage());
        log.log(Level.FINER,ex.getMessage(),ex);
      }
       
    }
    
    /**
     * Trims each text node directly under node, collapsing the whitespace that separated removed
     * children; deeper descendants are not touched.
     */
    private void normalize(Node node) {
      
        NodeList childNodes = node.getChildNodes();
        int length = childNodes.getLength();
        for(int i=0;i<length;i++)
        {
          Node childNode = childNodes.item(i);
          int nodeType = childNode.getNodeType();
          if(nodeType==Node.TEXT_NODE){
            String value = childNode.getNodeValue();
            if(value!=null)
              value = value.trim();
            childNode.setNodeValue(value);
          }
        }
    }
    
    /**
     * Collects the jar and zip files in warDir as paths under contextName, e.g. /jnlp/ plus x.jar
     * gives /jnlp/x.jar, and adds them through addEntries. A missing directory adds nothing, and
     * the order follows listFiles, which is unsorted.
     */
    private void populateDefaultJars(File warDir,String contextName)
    {
      if(!warDir.exists())
      {
        return;
      }
      List jarsList = new ArrayList();
      File[] files = warDir.listFiles(new JarFilter());
      int length = files.length;
      for(int i=0;i<length;i++)
      {
        String name = files[i].getName();
        name = contextName + name;
        jarsList.add(name);
      }
      log.log(Level.FINER,"default jars : {0}",jarsList);
      addEntries(jarsList);
    }
    
    /**
     * Accepts files whose name ends in .jar or .zip, ignoring case.
     */
    class JarFilter implements FileFilter
    {
      public boolean accept(File f)
      {
        String name = f.getName();
        name = name.toLowerCase();
        if(!name.endsWith(".jar") && !name.endsWith(".zip")){
          return false;
        }else{
          return true;
        }
      }
    }
}

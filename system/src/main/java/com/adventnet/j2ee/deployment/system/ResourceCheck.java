/*
 * Checks, before the server starts, that the ports in the active binding configuration can be
 * bound, and records the naming and web server ports in public statics. checkPorts() runs two
 * steps in order: findStoreURL() reads the server name and store location from the
 * ServiceBindingManager MBean in conf/jboss-service.xml into static fields, then verifyPorts()
 * loads that store, picks the matching server element and probes each service's port by opening
 * and closing a ServerSocket. A port that cannot be bound or parsed ends the JVM with status -1.
 * The public getPort(String, String) is a separate lookup in conf/sample-bindings.xml.
 */
package com.adventnet.j2ee.deployment.system;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ResourceCheck{
    
    private static Logger log = Logger.getLogger(ResourceCheck.class.getName());
    
    /**
     * Filled by findStoreURL(); verifyPorts() skips all checks while either this or storeURL is
     * null.
     */
    private static String serverName; 
    
    private static String storeURL;  
    private static String jbossHome;  
    private static String jbossServerHome;
    /**
     * Set by storeJndiWebServerPorts() from the naming service's first binding; stays null when
     * that service has no entry and may be empty when its binding has no port attribute.
     */
    public static String JNDI_PORT; 
    public static String WEB_SERVER_PORT;    
    
    /**
     * Compared case-insensitively with service-config names to choose whether a port goes into
     * JNDI_PORT or WEB_SERVER_PORT.
     */
    private static String jndiServiceObjectName="jboss:service=Naming";
    private static String webServerObjectName= "jboss.web:service=WebServer";
    
    public static void checkPorts()
    {		
        // findStoreURL must run first because verifyPorts reads the serverName and storeURL it
        // sets; the statics are never cleared, so a later call whose lookup fails reuses the
        // earlier values.
        findStoreURL();
        verifyPorts();
    }
    
    public static String getPort(String jbossServerHome,String serviceName){
        try{			
            // The file is resolved under the given directory rather than the jboss.server.home.dir
            // property, so the caller chooses which server tree is read.
            File bindingsFile = new File (jbossServerHome + File.separator + "conf/sample-bindings.xml");
            Element root;
            try (BufferedInputStream bis = new BufferedInputStream (new FileInputStream(bindingsFile))) {
                root = parseXML(bis);
            }
            
            NodeList servers = root.getElementsByTagName("server");
            int length = servers.getLength();
            for (int i = 0; i < length; ++i){
                Element serverEl = (Element) servers.item (i);
                NodeList serviceConfigs = serverEl.getElementsByTagName ("service-config");
                int configlength = serviceConfigs.getLength ();
                for (int k=0;k<configlength;k++){
                    Element serviceConfigEl = (Element) serviceConfigs.item(k);
                    String name=serviceConfigEl.getAttribute("name");
                    // Matching is exact and case-sensitive, and only the first binding of the
                    // first matching service-config is returned: a service with bindings on 8080
                    // then 8443 yields "8080". A missing port attribute gives an empty string,
                    // since DOM getAttribute returns that for absent attributes.
                    if (name.equals(serviceName)){
                        NodeList bindNodeList = serviceConfigEl.getElementsByTagName("binding");
                        int bindNodelength = bindNodeList.getLength();
                        for (int l=0;l<bindNodelength;l++){
                            Element bindingEl=(Element)bindNodeList.item(l);
                            return bindingEl.getAttribute("port");
                        }
                    }
                }
            }
        }catch(Exception x){
            // Parse and I/O failures, including a missing bindings file, print a trace and fall
            // through to null, the same result as no match.
            x.printStackTrace();
        }
        return null;
    }		

    private static void findStoreURL ()
    {		
        try
        {			       
            jbossHome = System.getProperty ("jboss.home.dir");			
            jbossServerHome = System.getProperty ("jboss.server.home.dir");					           
            log.finer("jbossHome=" + jbossHome);            
            log.finer("jbossServerHome=" + jbossServerHome);
					
            File jbossService = new File (jbossServerHome, "conf/jboss-service.xml");
				
            Element root;
            try (BufferedInputStream bis = new BufferedInputStream (new FileInputStream(jbossService)))
            {
                root = parseXML(bis);
            }
            NodeList mbeans = root.getElementsByTagName("mbean");
            int length = mbeans.getLength ();
            for (int i = 0; i < length; ++i)
            {
                Element mbeanEl = (Element) mbeans.item (i);
                String codeAttribute= mbeanEl.getAttribute ("code");
                // Only the first mbean whose code attribute contains ServiceBindingManager
                // anywhere is used; the return below ends the scan after it even if it lacked
                // StoreURL or ServerName.
                int bindingManagerIndex = codeAttribute.indexOf ("ServiceBindingManager");
                if(bindingManagerIndex == -1)
                {
                    continue;
                }
                //got it
                NodeList attributeElements = mbeanEl.getElementsByTagName ("attribute");
                int attrLength = attributeElements.getLength();
                for (int j = 0; j < attrLength; ++j)
                {
                    Element attrEl = (Element) attributeElements.item (j);
                    String attrName = attrEl.getAttribute ("name");
                    if (attrName == null)
                    {
                        continue;
                    }
                    // Values are read trimmed through getTextValue; an empty element sets the
                    // field to null, which later makes verifyPorts skip the check.
                    if (attrName.equals ("StoreURL"))
                    {
                        storeURL = getTextValue (attrEl);
                        log.finer ("storeURL=" + storeURL);
                    }
                    else if (attrName.equals ("ServerName"))
                    {
                        serverName = getTextValue (attrEl);
                        log.finer ("serverName=" + serverName);
                    }
                }                
                return;
            }        
        }
        catch (Exception ex)
        {            
            // Failures are logged, not thrown, leaving the statics as they were.
            log.severe ("Finding StoreURL failed");
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }
	
    private static void verifyPorts ()
    {
        if (serverName == null || storeURL == null)
        {
            log.info ("Unable to do Resource Check for ServerName=" + serverName + " StoreURL=" + storeURL);
            return;
        }
        InputStream storeURLStream = null;
        //try to open the storeURL as a URL
        try
        {	            
            // StoreURL may be a URL or a plain path: if building or opening the URL fails, for
            // instance for conf/bindings.xml with no scheme, it is retried as a file, resolved
            // against the working directory when relative.
            URL url = new URL (storeURL);
            storeURLStream = url.openStream ();
        }	    
        catch (Exception ex){
            //check whether it is a file
            log.log(Level.FINEST, ex.getMessage(), ex);            
            File storeFile = new File (storeURL);
            if (!storeFile.exists ())
            {
                // A missing store only logs a warning, and startup goes on with no port check.
                log.warning ("The StoreURL specified is not present");
                return;
            }
            try
            {
                storeURLStream = new BufferedInputStream (new FileInputStream (storeFile));
            }
            catch (Exception ex1)
            {                
                log.log(Level.FINER, ex1.getMessage(), ex1);
                log.finer("Unable to open file " + storeFile);
                return;
            }
        }
        try
        {
            Element root;
            try
            {
                root = parseXML(storeURLStream);
            }
            finally
            {
                // The stream is closed whether parsing succeeds or not; a parse error is then
                // logged by the outer catch and the check is skipped.
                storeURLStream.close ();
            }

            // look for server
            NodeList servers = root.getElementsByTagName ("server");
            int length = servers.getLength ();
            for (int i = 0; i < length; ++i)
            {
                Element serverEl = (Element) servers.item (i);
                String name = serverEl.getAttribute ("name");
                // Only the first server element whose name equals serverName exactly is checked;
                // with no match no port is probed and the port statics keep their earlier values.
                if (name != null && name.equals (serverName))
                {
                    // got it
                    verifyPorts (serverEl);
                    return;
                }
                log.finer("ignoring server name " + name);
            }
        }
        catch (Exception ex)
        {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    private static void verifyPorts (Element serverEl)
    {
        NodeList serviceConfigs = serverEl.getElementsByTagName ("service-config");
        int length = serviceConfigs.getLength ();
        for (int i = 0; i < length; ++i)
        {
            Element serviceConfigEl = (Element) serviceConfigs.item(i);

            // check if this service has port specified
            String port = getPort (serviceConfigEl);
            // A service without a binding, or whose binding lacks a port, is not probed but still
            // passes through storeJndiWebServerPorts, so JNDI_PORT or WEB_SERVER_PORT can end up
            // null or empty.
            if (port != null && !port.equals(""))
            {		
                checkPort (port, serviceConfigEl);
            }            
            storeJndiWebServerPorts (serviceConfigEl, port);
        }
        log.finer("web server port=" + WEB_SERVER_PORT); 
        log.finer("jndi port=" + JNDI_PORT); 

    }

    private static void checkPort (String port, Element serviceConfigEl)
    {
        try
        {
            int portNum = Integer.parseInt (port);
            log.finer ("going to open port " + portNum);
            // Binding and closing a socket shows the port is free at this moment and releases it
            // before the real service binds it; port 0 passes, since the system then picks any
            // free port.
            ServerSocket sock = new ServerSocket (portNum);
            log.finer ("going to close port " + portNum);
            sock.close ();
            log.finer("closed port " + portNum);
        }
        catch (NumberFormatException nfe)
        {
            String msg = "Resource check failed for service " + serviceConfigEl.getAttribute ("name");
            msg += ". Invalid port value:" + port;
            log.severe (msg);
            log.log(Level.SEVERE, nfe.getMessage(), nfe);
            ConsoleOut.println(msg);
            // An unparsable value such as "80a" ends the JVM here with status -1, so control never
            // returns into start().
            System.exit(-1);
        }
        catch (Exception ex)
        {	
            // Any other failure also exits with -1: a port held by another process throws here, as
            // does a number outside 0 to 65535 such as 70000, which ServerSocket rejects with
            // IllegalArgumentException.
            String msg = "Resource check failed for service " +serviceConfigEl.getAttribute ("name");
            msg += ". Port already in use:" + port;
            log.severe(msg);
            log.log(Level.SEVERE, ex.getMessage(), ex);
            ConsoleOut.println(msg);
            System.exit(-1);
        }
    }

    private static void checkRmiPort (Element serviceConfigEl)
    {
        // Every RmiPort attribute under the naming service's config is probed in addition to its
        // binding port; an empty RmiPort gives null from getTextValue, which Integer.parseInt
        // rejects, so it exits as an invalid value.
        NodeList attrs = serviceConfigEl.getElementsByTagName ("attribute");
        int length = attrs.getLength ();
        for (int i = 0; i < length; ++i)
        {
            Element attrElement = (Element) attrs.item(i);
            String nameAttr = attrElement.getAttribute ("name");
            if (nameAttr == null || nameAttr.equals (""))
            {
                continue;
            }
            if (nameAttr.equals ("RmiPort")){				
                String rmiport = getTextValue (attrElement);
                log.log(Level.FINER, "RmiPort is {0}", rmiport);      
                checkPort (rmiport, serviceConfigEl); 
            }       
        }
    }	

    private static void storeJndiWebServerPorts (Element serviceConfigEl, String port)
    {
        String attrName = serviceConfigEl.getAttribute ("name");
        if (attrName == null || attrName.equals(""))
        {
            return;
        }
        // Matching ignores case, so JBOSS:service=Naming also counts as the naming service.
        if (attrName.equalsIgnoreCase (jndiServiceObjectName))
        {	
            JNDI_PORT = port;
            checkRmiPort (serviceConfigEl);
        }
        else if (attrName.equalsIgnoreCase (webServerObjectName))						
        {		
            WEB_SERVER_PORT = port;
        }
    }

    private static String getPort(Element serviceConfigEl)
    {
        NodeList bindings = serviceConfigEl.getElementsByTagName ("binding");
        // Only the first binding is taken; later bindings of the same service are never probed.
        if (bindings.getLength () != 0)
        {
            Element bindingEl = (Element) bindings.item (0);
            return bindingEl.getAttribute ("port");
        }
        return null;
    }

    private static String getTextValue (Element el)
    {
        // Only the first child node is read, so text split by a comment or CDATA section stops at
        // the first node; for example, an element holding " 1099 " gives "1099".
        Node t = el.getFirstChild ();
        // if a text node exists, there should have only one ( the single char
        // data)
        if (t == null) return null;		
        String value = t.getNodeValue ();
        if (value == null) return null;
        return value.trim ();
     }

    private static Element parseXML (InputStream istream) throws Exception
    {
        DocumentBuilderFactory parser = DocumentBuilderFactory.newInstance ();
        // keep external entities and DTDs from being resolved
        try
        {
            parser.setFeature ("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (ParserConfigurationException pce)
        {
            // An unsupported feature is only logged at FINER and parsing goes on; as the three
            // calls share one try block, the features after a failing one stay at their defaults.
            log.log(Level.FINER, pce.getMessage(), pce);
        }
        DocumentBuilder builder = parser.newDocumentBuilder ();
        InputSource is = new InputSource (istream);
        Document doc = builder.parse(is);
        // A malformed document throws from parse above, and each caller catches and logs it.
        return doc.getDocumentElement();
    }
}

/*
 * Command-line front end for deployment: main dispatches on the first argument to extraction,
 * compression, upload over HTTP, or a remote operation. For -o, perform builds a JNDI
 * InitialContext from a provider URL, looks up the DeploymentManager and calls the method matching
 * the operation name with the given target. Bad argument counts or unknown options print a usage
 * text, and every usage helper ends the JVM with status -1.
 */
package com.adventnet.j2ee.deployment.util;

import com.adventnet.j2ee.deployment.service.DeploymentManager;
import com.adventnet.j2ee.deployment.service.internal.JarCompressor;
import com.adventnet.j2ee.deployment.service.internal.JarExtractor;

import java.io.File;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

public class DeploymentTool {

    private void perform(String operation, String appurl, String providerURL)
            throws Exception {
	Hashtable env = new Hashtable();
        // The factory class comes from the system property of the same name; Hashtable rejects
        // null values, so this line throws NullPointerException when that property is not set.
        env.put(Context.INITIAL_CONTEXT_FACTORY, System.getProperty(Context.INITIAL_CONTEXT_FACTORY));
        env.put(Context.PROVIDER_URL, providerURL);
        // Discovery stays disabled (value true) unless the jnp.disableDiscovery system property
        // gives another value.
        env.put("jnp.disableDiscovery",System.getProperty("jnp.disableDiscovery", "true"));
        InitialContext ctx = new InitialContext(env);
        // The manager is looked up under the JNDI name DeploymentManager; the cast fails if a
        // different type is bound there.
        DeploymentManager manager = (DeploymentManager)ctx.lookup("DeploymentManager");
        
        try {

	  // Each operation matches its long name or its short flag case-insensitively, and appurl is
	  // passed to the manager unchanged.
	  if (operation.equalsIgnoreCase("install") || operation.equalsIgnoreCase("-i")) {
	      manager.install(appurl);	
	      System.out.println("Successfully installed application: "+appurl);
	  }
	  else if(operation.equalsIgnoreCase("uninstallByName") || operation.equalsIgnoreCase("-uin")) {
	      String result = manager.uninstallByName(appurl);
	      System.out.println(result);
	  }
	  else if(operation.equalsIgnoreCase("uninstall") || operation.equalsIgnoreCase("-ui")) {
	      String result = manager.uninstall(appurl);
	      System.out.println(result);
	  }
	  else if(operation.equalsIgnoreCase("deployByName") || operation.equalsIgnoreCase("-dn")) {
	      manager.deployByName(appurl);
	      System.out.println("Successfully deployed application: "+appurl);
	  }
	  else if(operation.equalsIgnoreCase("deploy") || operation.equalsIgnoreCase("-d")) {
	      manager.deploy(appurl);
	      System.out.println("Successfully deployed application: "+appurl);
	  }
	  else if(operation.equalsIgnoreCase("undeploy") || operation.equalsIgnoreCase("-ud")) {
	      String result = manager.undeploy(appurl);
	      System.out.println(result);
	  }
	  else if(operation.equalsIgnoreCase("undeployByName") || operation.equalsIgnoreCase("-udn")) {
	      String result = manager.undeployByName(appurl);
	      System.out.println(result);
	  }
	  else {
	    // An unrecognised operation prints the operation usage and exits with status -1.
	    opUsage();
	  }
        } catch (UndeclaredThrowableException utex) {
            String msg = "Error occured during the operation. Please refer the server logs for details";
            System.err.println(msg);
            System.exit(-1);
        }

    }

    private void upload(String server, String localFile) throws Exception {

        int indexOfColon = server.indexOf(":");
        if (indexOfColon == -1) {
            server = server + ":8080";
        }
        
        String uploaderPath = "/upload/index.jsp";
        URL serverUrl = new URL("http://" + server + uploaderPath);

        System.out.println("Going to upload file " + localFile + " to "
                + serverUrl);
        UploadUtil.upload(serverUrl, localFile);
        System.out.println("Upload Completed");
    }

    public static void main(String[] args) throws Exception {
        try {
            DeploymentTool tool = new DeploymentTool();
            // A call with no arguments fails here with ArrayIndexOutOfBoundsException, which the
            // outer catch turns into the general usage.
            if (args[0].equalsIgnoreCase("-u")) {
                try {
                    // Missing host or file arguments surface as ArrayIndexOutOfBoundsException and
                    // print the upload usage.
                    tool.upload(args[1], args[2]);
                } catch (ArrayIndexOutOfBoundsException e) {
                    uploadUsage();
                }
            } else if (args[0].equalsIgnoreCase("-o")) {// for the -s option

		// Only two shapes are accepted: -o op target, which uses localhost:1099, and -o op target
		// -s host:port; any other count prints the operation usage.
		int length= args.length;
		try {
                
                if(length == 5){
                	// The flag is compared case-sensitively, so -S is rejected.
                	if (args[3].equals("-s"))
                    		tool.perform(args[1], args[2], args[4]);
                	else  
	                        opUsage();  // Print correct Usage
                }
                else if(length == 3){
                
                        tool.perform(args[1], args[2], "localhost:1099");
                }
                else{
    	                opUsage();	// Print correct Usage
                }
                
		} catch(ArrayIndexOutOfBoundsException e) {
		    opUsage();
		}
                
                
            } else if (args[0].equalsIgnoreCase("-x")) {
            	// Too few arguments print a usage line and exit with status 1, unlike the usage
            	// helpers, which exit with -1.
            	if(args.length<3){
	                System.out.println("Usage:java JarExtractor [EEAR to be extracted]  [destination directory]");
	                System.exit(1);
	            }
                File f=new File(args[1]);
                File dest=new File(args[2]);
                JarExtractor.extract(f, dest);
            } else if (args[0].equalsIgnoreCase("-c")) {
            	if(args.length<3){
                	System.out.println("Usage:java JarCompressor [directory to be compressed]  [EEAR file name]");
                	System.exit(1);
	            }
                File f=new File(args[1]);
                File dest=new File(args[2]);
                JarCompressor.compress(f, dest);
            } else {
                toolUsage();
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            toolUsage();
        }

    }
    
    private static void toolUsage() {
        System.err.println("usage: deploymenttool [options] \n");
        System.err.println("options:");
	System.err.println("-x     Extract a eear file");
	System.err.println("-c     Compress into a eear file");
	System.err.println("-u     upload an application to the server");
        System.err.println("-o     perform deployment operations");
        System.exit(-1);
    }
        
    private static void uploadUsage() {
        System.err
                .println("usage: deploymenttool -u [host:webserver port] [local eear file]");
        System.exit(-1);
    }

    private static void opUsage() {
        System.err
                .println("usage: deploymenttool -o [options] [arguments] [-s server:jndi port]\n");
        System.err.println("options:");
	System.err.println("-i     install");
        System.err.println("-ui    uninstall");
        System.err.println("-uin   uninstallByName");
        System.err.println("-d     deploy");
	System.err.println("-dn    deployByName");
        System.err.println("-ud    undeploy");
        System.err.println("-udn   undeployByName \n");
        System.err.println("arguments:");
	System.err.println("full path of the eear/jar/sar etc., present in the server [or]  application name \n");
        System.exit(-1);
    }
}

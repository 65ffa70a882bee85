/*
 * Shared, static deployment state that lives for the whole JVM and outlasts any one deployment
 * until it is cleared or overwritten. The shown EAR deployer reads currentModuleInstance and
 * isColdStartForModule, and it fills contexts and clientJars under a "MODULENAME+TCID" key.
 * Application rows are found by scanning vowrappers. Failures pile up in resultList through
 * addError until getResult joins them into one message and empties the list.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * To hold Row and List objects created in the MainDeployer process.
 */
public class DeploymentObjectsHolder {

    //Logger
    private static Logger log = Logger.getLogger(DeploymentObjectsHolder.class.getName());


    public static HashMap urltoElementsMap = new HashMap();
    // module+tcid as key and context as value. 
    public static HashMap contexts = new HashMap();

    /**
     * The EAR deployer keys this by module+tcid, and each value is a list of jar and zip paths
     * relative to the module's war directory, using '/' separators.
     */
    public static HashMap clientJars = new HashMap();
	//contains list of names of modulenames for which client jars are deployed
	public static List clientModuleNames = new ArrayList();
    
	/**
	 * Maps a module name to its list of jar entries, and addLibraryJar creates each list on first
	 * use.
	 */
	private static HashMap moduleLibraryJars = new HashMap();
    
    public static HashMap feEars = new HashMap();
    
    public static Map applicationDependencyWeights = new HashMap();

    public static List vowrappers = new ArrayList();

    public static List resultList = new LinkedList();
    
    public static Row currentModule;
    
    public static Row currentModuleInstance;
    
    public static Row currentApplication;

    /**
     * When true, the EAR deployer stores the collected ModuleContext rows in the database.
     */
    public static boolean isColdStartForModule = false;
    
    public static void print() {
	log.log(Level.FINEST, "urltoElementsMap={0}", urltoElementsMap);
	log.log(Level.FINEST, "contexts=={0}", contexts);
	log.log(Level.FINEST, "clientJars=={0}", clientJars);
	log.log(Level.FINEST, "feEars=={0}", feEars);
    log.log(Level.FINEST, "VOWrappers=={0}", vowrappers);
    log.log(Level.FINEST, "libraryJars==={0}", moduleLibraryJars);
    }
    

    public static void clearLibraryJars() {
	moduleLibraryJars.clear();
    }
    
    public static void addVOs(Row appvo, DataObject modulesAndInstances) {
	vowrappers.add(new VOWrapper(appvo, modulesAndInstances));
    }

    /**
     * This is a linear scan that returns the first wrapper whose APPLICATIONNAME matches exactly,
     * or null if none does.
     */
    public static VOWrapper getWrapper(String appname) throws Exception{
	for(Iterator it=vowrappers.iterator(); it.hasNext();) {
	    VOWrapper wrapper = (VOWrapper)it.next();
	    Row appvo = wrapper.appvo;
	    String name = appvo.get("APPLICATIONNAME").toString();
	    if(name.equals(appname)) {
		return wrapper;
	    }
	}
	return null;
    }
    
    public static Row getApplication(String appname) throws Exception{
	for(Iterator it=vowrappers.iterator(); it.hasNext();) {
	    VOWrapper wrapper = (VOWrapper)it.next();
	    Row appvo = wrapper.appvo;
	    String name = appvo.get("APPLICATIONNAME").toString();
	    if(name.equals(appname)) {
		return appvo;
	    }
	}
	return null;
    }

    /**
     * Entries are appended without any duplicate check.
     */
    public static void addLibraryJar(String moduleName, String jarEntry) {
	List list = (List) moduleLibraryJars.get(moduleName);
	if (list == null) {
	    list = new ArrayList();
	    moduleLibraryJars.put(moduleName, list);
	}
	list.add(jarEntry);
    }

    public static void removeLibraryJars(String moduleName) {
	moduleLibraryJars.remove(moduleName);
    }
    
    /**
     * Returns null, not an empty list, for a module that has never been added.
     */
    public static List getLibraryJars(String moduleName) {
	return (List) moduleLibraryJars.get(moduleName);
    }

    /**
     * Replaces the whole map rather than merging into it, so getWeightFor returns null for any
     * application missing from the new map.
     */
    public static void setDependencyWeights(Map weights) {
	applicationDependencyWeights = weights;
    }

    public static Integer getWeightFor(String appName) {
	return (Integer) applicationDependencyWeights.get(appName);
    }

    /**
     * Returns the collected failure messages as one string and clears the list.
     *
     * @return  result
     */
    public static String getResult() {
        // With two errors the result is the header followed by "<br>msg1<br>msg2". Because the
        // list is cleared afterwards, a second call returns "".
        int size = resultList.size();
        String resultStr = null;
        if(size == 0) {
            resultStr = "";
        } else {
            resultStr = "The following errors occured during the operation. Please refer the logs for details";
            for(int i =0; i < size; i++) {
                resultStr = resultStr + "<br>" + resultList.get(i);
            }
        }
        clearResult();
        return resultStr;
    }

    /**
     * Clear the result list;
     */
    public static void clearResult() {
        resultList.clear();
    }

    /**
     * Puts an exception/error message to the result list.
     *
     * @param   th - the exception/error thrown during an operation
     */
    public static void addError(Throwable th) {
        String clsName = th.getClass().getName();
        // If the throwable has a null message, string concatenation produces text such as
        // "java.io.IOException: null".
        String msg = clsName + ": " + th.getMessage();
        resultList.add(msg);
    }

}

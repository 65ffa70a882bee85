/*
 * Turns a parsed application descriptor and its extracted application directory into persistence
 * rows, all of them built once in the constructor. appvo receives one Application row and one
 * AppDependency row per declared dependency. modulesAndInstances receives, for each module
 * element, a Module row, its ModuleTier rows and one ModuleInstance row. The dependency weight
 * comes from DeploymentObjectsHolder when it holds one for the application name, otherwise from
 * DataBaseHandler.getAddedWeights. Each module's own META-INF/module.xml is validated through
 * XMLUtil and supplies the module name, description and library jars.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.j2ee.deployment.InstallationException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApplicationDescriptor{

		/**
		 * Application row plus its AppDependency rows; DataBaseHandler.handleInstallation reads it
		 * through getAppVo and adds it to the database.
		 */
		private DataObject appvo;

		/**
		 * Module, ModuleTier and ModuleInstance rows; importXML also searches it to reject a
		 * module name already seen in the same application.
		 */
		private DataObject modulesAndInstances;

		private Logger log=Logger.getLogger(getClass().getName());

		public DataObject getModulesAndInstances()
		{
			return modulesAndInstances;
		}

		public DataObject getAppVo()
		{
			return appvo;
		}

		/**
		 * An InstallationException is rethrown unchanged so its message survives; any other
		 * Exception is logged at SEVERE and wrapped, so callers receive an InstallationException.
		 */
		public ApplicationDescriptor(URL url,URL extractedurl,Element root)throws InstallationException {
			try{
				importXML(url,extractedurl,root);
			}catch (InstallationException ex) {
					throw ex;
			}catch(Exception ex)
			{

				log.log(Level.SEVERE,ex.getMessage(),ex);
				throw new InstallationException(ex);
			}
		}

	/**
	 * url is stored as the application URL, while extractedurl locates the directory whose name
	 * becomes FILENAME and against which each module file path is resolved.
	 */
	private void importXML(URL url,URL extractedurl,Element root)throws Exception
	{
		File eearFile=new File(extractedurl.getFile());
 		String xmlfileName="META-INF/applicationinfo.xml";
		String appName=XMLUtil.getTextValue(root,"name");
		String appDescription=XMLUtil.getTextValue(root,"description");
		// Only a missing description gets the default; an empty one is kept, unlike the module
		// description further down.
		if(appDescription==null)
			appDescription="Application Description not specified";

		String loadClient=XMLUtil.getTextValue(root,"load-client-modules");

		if(loadClient==null || loadClient.equals(""))
			loadClient="false";

		appvo=DataAccess.constructDataObject();
		modulesAndInstances=DataAccess.constructDataObject();

		Row appRow=new Row("Application");
		appRow.set("APPLICATIONNAME",appName);
		appRow.set("DESCRIPTION",appDescription);
		appRow.set("URL",url.toString());
		appRow.set("FILENAME",eearFile.getName());
		appRow.set("LOADCLIENTMODULES",loadClient);
		appRow.set("STATUS","UNDEPLOYED");
		appRow.set("STARTUP","COLD");
		appvo.addRow(appRow);

		boolean isWeightPresent=false;

		//If weight is available in Deployment Objects Holder then handover it to the new weight
		Integer weight=DeploymentObjectsHolder.getWeightFor(appName);
		if(weight!=null)
		{
			isWeightPresent=true;
		}

		NodeList list = root.getElementsByTagName("dependency-info");
		int length = list.getLength();
		List dependentRows = new ArrayList();

		if(length>0)
		{
			Element dependencyInfo=(Element)list.item(0);
			NodeList dependsElements = dependencyInfo.getElementsByTagName("depends");
			int dependsLength=dependsElements.getLength();

			for(int i=0;i<dependsLength;i++)
			{
				Element dep = (Element)dependsElements.item(i);
				String depAppName = XMLUtil.getTextValue(dep,"application-name");

				// The DOM returns an empty string for a missing attribute, so both checks lead to
				// the "false" default.
				String shallow = dep.getAttribute("isShallow");
				if(shallow==null || shallow.equals(""))
				shallow = "false";
				Row applicationDependency = new Row("AppDependency");
				applicationDependency.set("APPLICATIONNAME",appName);
				applicationDependency.set("DEPAPPLICATIONNAME",depAppName);
				applicationDependency.set("SHALLOW",shallow);
				// DEPINDEX records declaration order: the first depends element gets 0, the second
				// 1.
				applicationDependency.set("DEPINDEX",new Integer(i));
				appvo.addRow(applicationDependency);

				// A row holding only APPLICATIONNAME serves as a lookup key for getAddedWeights,
				// which reads each dependency's stored DEPWEIGHT.
				Row depRow=new Row("Application");
				depRow.set("APPLICATIONNAME",depAppName);
				dependentRows.add(depRow);
			}
		}

		// Example: dependencies stored with DEPWEIGHT 2 and 0 give 2 + 0 + 2 = 4; with no
		// dependencies the weight is 0. A weight already held by DeploymentObjectsHolder skips
		// this database lookup.
		if(isWeightPresent==false){
			DataBaseHandler handler=DataBaseHandler.getHandler();
			weight=handler.getAddedWeights(dependentRows);
		}

		appRow.set("DEPWEIGHT",weight);
		// DEPWEIGHT is set after appRow was added to appvo, so the change has to be recorded with
		// updateRow.
		appvo.updateRow(appRow);

		list = root.getElementsByTagName("module");
		length = list.getLength();
		for(int i=0;i<length;i++)
		{
			Element module = (Element)list.item(i);
			String fileName=	XMLUtil.getTextValue(module,"file");
			// Module paths are relative to the extracted application directory; a missing file
			// aborts the import with InstallationException.
			File earFile = new File(eearFile,fileName);
			if (!earFile.exists())
			{
				throw new InstallationException("The file "+fileName+" specified in "+xmlfileName+" does not exists");
			}
			// The module name and description come from the module's own module.xml, not from the
			// application descriptor.
			Element modulexml = validateModule(earFile);
			String moduleName = XMLUtil.getTextValue(modulexml,"name");
			String moduleDescription = XMLUtil.getTextValue(modulexml,"description");
			if(moduleDescription==null||moduleDescription.equals(""))
				moduleDescription = "Module Description not specified";
			Row moduleRow=new Row("Module");
			moduleRow.set("MODULENAME",moduleName);
			// moduleRow holds only MODULENAME here, so it acts as a lookup key. Duplicate module
			// names within one application are rejected. Clashes with modules already in the
			// database are checked in DataBaseHandler.handleInstallation.
			Iterator it = modulesAndInstances.getRows("Module",moduleRow);
			if(it.hasNext())
			{
				String msg="Module with name "+moduleName+" is already present in the application "+url;
				throw new InstallationException(msg);
			}
			moduleRow.set("DESCRIPTION",moduleDescription);
			moduleRow.set("APPLICATIONNAME",appName);
			moduleRow.set("EARFILE",earFile.getName());
			// MODULEINDEX keeps the order of module elements in the application descriptor,
			// starting at 0.
			moduleRow.set("MODULEINDEX",new Integer(i));
			modulesAndInstances.addRow(moduleRow);
			NodeList nl = module.getElementsByTagName("tiers");
			int tiersLength = nl.getLength();
			if(tiersLength==0)
			throw new InstallationException("No tiers tag present in "+xmlfileName+" does not exists");
			Element tiersElement = (Element)nl.item(0);
			NodeList tierElements= tiersElement.getElementsByTagName("tier");
			int len = tierElements.getLength();
			for(int j=0;j<len;j++)
			{
				Element tierEl = (Element)tierElements.item(j);
				String value = XMLUtil.getTextValue(tierEl);
				// Tier names are checked case-insensitively against BE, FE, Client and Mediation
				// and stored as written, so "fe" stays lowercase.
				if(!(value==null||value.equalsIgnoreCase("BE")||value.equalsIgnoreCase("FE")
											||value.equalsIgnoreCase("Client")||value.equalsIgnoreCase("Mediation")))
				throw new InstallationException("Invalid tier specified in "+xmlfileName);
				Row tierRow=new Row("ModuleTier");
				tierRow.set("MODULENAME",moduleName);
				tierRow.set("TIERNAME",value);
				modulesAndInstances.addRow(tierRow);
			}
			// Library names are registered under the module name in DeploymentObjectsHolder;
			// elements whose text is null are skipped.
			NodeList libElements = modulexml.getElementsByTagName("library");
			int liblen = libElements.getLength();
			for(int j=0;j<liblen;j++)
			{
				Element libElement = (Element)libElements.item(j);
				String value = XMLUtil.getTextValue(libElement);
				if(value != null)
					DeploymentObjectsHolder.addLibraryJar(moduleName,value);
			}
			Row instanceRow=new Row("ModuleInstance");
			instanceRow.set("MODULENAME",moduleName);
			// TCID is the JVM's tier-id system property, null when that property is unset.
			instanceRow.set("TCID",System.getProperty("tier-id"));
			instanceRow.set("STATUS","UNDEPLOYED");
			instanceRow.set("STARTUP","COLD");
			instanceRow.set("URL",earFile.toURL().toString());
			instanceRow.set("FILENAME",earFile.getName());
			modulesAndInstances.addRow(instanceRow);
		}
	}

	/**
	 * Returns the validated root of META-INF/module.xml, read from a directory when
	 * StartupParams.extractedMode is set and from the module archive otherwise.
	 */
	private Element validateModule(File earFile)throws Exception

	{
		String xmlfileName="META-INF/module.xml";
		if(StartupParams.extractedMode)
		{
			File moduleXml=new File(earFile,"META-INF/module.xml");
			if(!moduleXml.exists())
				throw new InstallationException("No META-INF/module.xml present in "+earFile);
			FileInputStream fis=new FileInputStream(moduleXml);
			try{
				Element el=XMLUtil.validateXML(fis);
				fis.close();
				return el;
			}catch(Exception ex)
			{
					fis.close();
					log.log(Level.SEVERE,"Error while validating file {0}",moduleXml);
					log.log(Level.SEVERE,ex.getMessage(),ex);
					throw ex;
			}
		}
		// Outside extracted mode the module file is read as a jar archive.
		JarFile jf=new JarFile(earFile);
		// Get the module.xml Entry from the jar
		ZipEntry entry = jf.getEntry(xmlfileName);
		if(entry==null)
		{
			// The jar is closed here because this exit comes before the try block whose finally
			// closes it.
			jf.close();
			String msg="Deployment Descriptor "+xmlfileName+" not found in "+earFile;
			throw new InstallationException(msg);
		}
		InputStream is = jf.getInputStream(entry);
		try{
			// validate module.xml
			Element el = XMLUtil.validateXML(is);
			is.close();
			return el;
		}catch(Exception ex)
		{
			log.log(Level.SEVERE,"Error while validating file {0}/{1}",new Object[]{earFile,xmlfileName});
			log.log(Level.SEVERE,ex.getMessage(),ex);
			throw ex;
		}finally
		{
			// also closes the entry stream when validation fails
			jf.close();
		}
	}
}

/*
 * Holds a file, its URL and a parsed XML root element, with a Dependable link and a
 * numberOfDependents value used for ordering. compareTo sorts ascending by numberOfDependents, so
 * in a sorted list the objects with fewer dependents come first, and equals agrees with it by
 * comparing only that count. Example: counts 2 and 0 compare as 1, placing the object with 0
 * first.
 */
package com.adventnet.j2ee.deployment.service.internal;

import java.io.File;
import java.net.URL;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class DeployableObject implements Comparable
{
	public int numberOfDependents;
	private URL eearURL;
	private File eearFile;
	private Element root;
	
	public Dependable dependable;

	private Logger logger = Logger.getLogger(getClass().toString());

	public Dependable getDependable() {
		return dependable;
	}
	public void setDependable(Dependable dependable) {
		this.dependable = dependable;
	}

	
	public DeployableObject(File eearFile,Element root) throws Exception
	{
			this.eearFile=eearFile;
			this.eearURL=eearFile.toURL();
			this.root=root;
	}
	
	public int compareTo(Object o)
	{
		DeployableObject dobj = (DeployableObject) o;
		if(numberOfDependents>dobj.numberOfDependents)
			return 1;
		else if( numberOfDependents<dobj.numberOfDependents)
			return -1;
		else
			return 0;
	}
	
	public boolean equals(Object o)
	{
		DeployableObject dobj = (DeployableObject) o;
		if(dobj.numberOfDependents==numberOfDependents)
			return true;
		return false;
	}
	
	public String toString()
	{
		return "DeployableObject:"+eearURL+" "+
		"No of Dependents:"+numberOfDependents+"\n";
	}

	public URL getURL()
	{
		return eearURL;
	}
	
	public File getFile()
	{
		return eearFile;
	}

	public Element getElement(){
	return root;
	}
}

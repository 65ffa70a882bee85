/*
 * Node of the dependency graph walked by DependencyWalker: a name, the Dependent entries listed
 * for it, a lock flag the walker sets along the current path to catch cycles, and a cached count.
 */
package com.adventnet.j2ee.deployment.service.internal;

import java.util.ArrayList;
import java.util.List;

public class Dependable
{
	private boolean locked=false;

	private String name;

	public List dependents;
	{
		dependents=new ArrayList();
	}

	/**
	 * -1 means not yet computed; DependencyWalker stores its result here and reuses it.
	 */
	public int numberOfDependents=-1;

	public Dependable(String name)
	{
		this.name=name;
	}

	public void lock()
	{
		locked=true;
	}

	public void unlock()
	{
		locked=false;
	}

	public boolean islocked()
	{
		return locked;
	}

	public void addDependent(Dependent d)
	{
		dependents.add(d);
	}

	public boolean areYouTheDependent(Dependent d)
	{
		if(name.equals(d.getName()))
			return true;

		return false;
	}

	public String toString()
	{
		return  "name="+name+" "+"dependents="+numberOfDependents+" dependends on --->"+dependents+"\n";
	}

	public String getName()
	{
		return name;
	}
}

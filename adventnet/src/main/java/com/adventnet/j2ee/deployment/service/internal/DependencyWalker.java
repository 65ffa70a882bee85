/*
 * For each Dependable in the list, counts the Dependent entries reachable through its dependents
 * and stores the count in numberOfDependents, reusing any value already set. A node stays locked
 * while the walk descends from it, so meeting a locked node means a cycle and raises an exception,
 * as does a dependent name with no matching Dependable. Example: A lists B and B lists C, so C
 * gets 0, B gets 1 and A gets 1 + 1 = 2.
 */
package com.adventnet.j2ee.deployment.service.internal;

import java.util.Iterator;
import java.util.List;

public class DependencyWalker
{
	private List dependables;

	private Dependable current;

	public DependencyWalker(List dep)
	{
		dependables=dep;
	}

	public void walk() throws Exception
	{
		Iterator it = dependables.iterator();
		while (it.hasNext())
		{
			Dependable dependable=(Dependable)it.next();
			dependable.lock();
			current=dependable;
			int num=getNumberOfDependents(dependable);
			dependable.unlock();
			dependable.numberOfDependents=num;
		}
	}

	private int getNumberOfDependents(Dependable dependable) throws Exception
	{
		if(dependable.numberOfDependents!=-1)
		{
			return dependable.numberOfDependents;
		}
		else
		{
			int number = dependable.dependents.size();
			Iterator it=dependable.dependents.iterator();
			while(it.hasNext())
			{
				Dependent dependent = (Dependent)it.next();
				Dependable dep = findDependable(dependent);
				if(dep==null)
				{
					String msg="Error while iterating the dependency tree for "+current.getName()+". ";
					msg+="The dependent {"+dependent.getName()+"} specified for {"+dependable.getName()+"} is not present";
					throw new Exception(msg);
				}
				if(dep.islocked())
				{
				String msg="Circular Dependency identified while iterating the dependency tree for "+current.getName();
				throw new Exception(msg);
				}
				dependable.lock();
				number=number+getNumberOfDependents(dep);
				dependable.unlock();
			}
			dependable.numberOfDependents=number;
			return number;
		}
	}

	/**
	 * Linear search by name; the first match in list order wins.
	 */
	private Dependable findDependable(Dependent d)
	{
		int size=dependables.size();
		for (int i=0;i<size;i++)
		{
		  Dependable dependable = (Dependable)dependables.get(i);
		  if(dependable.areYouTheDependent(d))
				return dependable;
		}
		return null;
	}
}

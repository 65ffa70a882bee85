package com.adventnet.j2ee.deployment.service.internal;

/**
 * A dependency edge: the name of the application a Dependable depends on.
 */
public class Dependent
{
	private String name;

	public Dependent(String name)
	{
		this.name=name;
	}

	public String getName()
	{
		return name;
	}

	public String toString()
	{
		return name;
	}
}

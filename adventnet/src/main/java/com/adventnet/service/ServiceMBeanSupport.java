/*
 * Routes the service lifecycle through the shared ServiceManager singleton, so create, start, stop
 * and destroy each pass this bean to the manager rather than running the inherited lifecycle. The
 * four empty service hooks are left for subclasses to fill in.
 */
package com.adventnet.service;

import com.adventnet.j2ee.deployment.service.internal.ServiceManager;

public class ServiceMBeanSupport extends org.jboss.system.ServiceMBeanSupport implements ServiceMBean 
{

	/**
	 * Default constructor
	 */
	public ServiceMBeanSupport() 
	{
		super();
	}

	public void create() throws Exception
	{
		ServiceManager manager = ServiceManager.getInstance();
		manager.handleCreate(this);
	}

	public void start() throws Exception
	{
		ServiceManager manager = ServiceManager.getInstance();
		manager.handleStart(this);
	}

	public void stop()
	{
		ServiceManager manager = ServiceManager.getInstance();
		manager.handleStop(this);
	}

	public void destroy()
	{
		ServiceManager manager = ServiceManager.getInstance();
		manager.handleDestroy(this);
	}

	public void createService( ) throws Exception
	{
	}

	public void startService() throws Exception
	{
	}

	public void stopService() throws Exception 
	{
	}

	public void destroyService() throws Exception
	{
	}

	/**
	 * Calls super.start() rather than start(), since start() here would hand control back to the
	 * manager instead of running the inherited start.
	 */
	public final void handleStart() throws Exception
	{
		super.start();
	}

	public final void handleStop() throws Exception
	{
		super.stop();
	}

	// The JBoss 4.0.2 kernel drives the lifecycle through this operation, not create/start/stop/destroy.
	public void jbossInternalLifecycle(String method) throws Exception
	{
		// Any other operation name falls through to the inherited handling unchanged.
		if ("create".equals(method)) create();
		else if ("start".equals(method)) start();
		else if ("stop".equals(method)) stop();
		else if ("destroy".equals(method)) destroy();
		else super.jbossInternalLifecycle(method);
	}

}

/* vim: set sw=4 ts=4 */

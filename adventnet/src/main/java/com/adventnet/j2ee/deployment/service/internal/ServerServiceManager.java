/*
 * Tracks, per module name, the services started while that module is current, and runs their
 * create, start, stop and destroy calls as a group. handleStart and handleStop register and
 * unregister services under the module held in DeploymentObjectsHolder.currentModule, and each
 * list keeps registration order. createService and startService walk a list forwards and rethrow
 * at the first failure. stopService and destroyService walk it backwards, record failures and
 * carry on. serviceStatus holds the last lifecycle step of each service and decides which services
 * stop and destroy act on.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.persistence.Row;
import com.adventnet.service.ServiceMBeanSupport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerServiceManager extends ServiceManager
{
    private Logger log = Logger.getLogger(this.getClass().getName());
    
    /**
     * Maps a module name to its services in the order handleStart received them; an entry is
     * dropped once its list empties.
     */
    private HashMap moduleNameToServices = new HashMap();
    /**
     * Maps a service to its last ServiceManager status constant; a service with no entry is
     * skipped by stopService and destroyService.
     */
    private HashMap serviceStatus = new HashMap();
    
    /**
     * Creation needs no bookkeeping, since services are registered only when started.
     */
    public void handleCreate(ServiceMBeanSupport service) throws Exception
    {
    }

    /**
     * Without a current module the service is not registered, so the module-level calls never
     * reach it.
     */
    public void handleStart(ServiceMBeanSupport service) throws Exception
    {
        Row current = DeploymentObjectsHolder.currentModule;
        if(current==null)
        {
            log.finer("Current module is null");
            return;
        }
        String moduleName = current.get("MODULENAME").toString();
        List services = (List)moduleNameToServices.get(moduleName);
        if(services==null)
        {
          services = new LinkedList();
          moduleNameToServices.put(moduleName,services);
          log.log(Level.FINER,"created list for {0}",moduleName);
        }
        services.add(service);
        log.log(Level.FINER,"Added service {0} for {1}",new Object[]{service.getClass().getName(),moduleName});
    }
    
    /**
     * Unregisters the service from the current module's list and from serviceStatus.
     */
    public void handleStop(ServiceMBeanSupport service)
    {
        Row current = DeploymentObjectsHolder.currentModule;
        if(current==null)
        {
            log.finer("Current module is null");
            return;
        }
        String moduleName = current.get("MODULENAME").toString();
        List services = (List)moduleNameToServices.get(moduleName);
        if(services==null)
        {
            log.finer("Service list is null");
            return;
        }
        services.remove(service);
        //Also remove this service from serviceStatus
        serviceStatus.remove(service);
        log.log(Level.FINER,"Removed service {0} for {1}",new Object[]{service.getClass().getName(),moduleName});
        if(services.size()==0)
        {
          moduleNameToServices.remove(moduleName);
          log.finer("Removed services list");
        }
    }
    
    public void handleDestroy(ServiceMBeanSupport service)
    {
    }
    
    /**
     * Calls createService on each service in registration order and marks it CREATED. On failure
     * the service is marked CREATE_FAILED and the exception propagates, so later services keep no
     * status. Example: services A, B, C with B failing leave A CREATED, B CREATE_FAILED and C
     * untracked; destroyService then skips C and destroys B and A.
     */
    public void createService(String moduleName) throws Exception
    {
      log.log(Level.INFO,"Creating services of Module: {0}",moduleName);
      List services = (List) moduleNameToServices.get(moduleName);
      Iterator it = null;
      if((services==null)||(services.size()==0))
      {
        log.log(Level.INFO,"No Services registered for {0}",moduleName);
        return;
      }
      it = services.iterator();
      while(it.hasNext())
      {
        ServiceMBeanSupport smb  = (ServiceMBeanSupport) it.next();
        try
        {
          log.log(Level.INFO,"Creating: {0}",smb.getClass().getName());
          smb.createService();
          log.log(Level.INFO,"Created: {0}",smb.getClass().getName());
          serviceStatus.put(smb,new Integer(CREATED));
        }
        catch(Exception ex)
        {
          log.log(Level.SEVERE,"Create failed for a service present in the module:{0} Reason:{1}",new Object[]{moduleName,ex.getMessage()});
          serviceStatus.put(smb,new Integer(CREATE_FAILED));
          throw ex;
        }
      }
      log.log(Level.INFO,"Created services of Module: {0}",moduleName);
    }
    
    /**
     * Works like createService with STARTED and START_FAILED; a failure leaves later services at
     * their earlier status.
     */
    public void startService(String moduleName) throws Exception
    {
      log.log(Level.INFO,"Starting services of Module: {0}",moduleName);
      List services = (List) moduleNameToServices.get(moduleName);
      if((services==null)||(services.size()==0))
      {
        log.log(Level.INFO,"No Services registered for {0}",moduleName);
        return;
      }
      Iterator it = services.iterator();
      while(it.hasNext())
      {
        ServiceMBeanSupport smb  = (ServiceMBeanSupport) it.next();
        try
        {
          log.log(Level.INFO,"Starting: {0}",smb.getClass().getName());
          smb.startService();
          log.log(Level.INFO,"Started: {0}",smb.getClass().getName());
          serviceStatus.put(smb,new Integer(STARTED));

        }
        catch(Exception ex)
        {
          log.log(Level.SEVERE,"Start failed for a service present in the module:{0} Reason:{1}",new Object[]{moduleName,ex.getMessage()});
          serviceStatus.put(smb,new Integer(START_FAILED));
          throw ex;
        }
      }
      log.log(Level.INFO,"Started services of Module: {0}",moduleName);
    }
    
    /**
     * Stops services in reverse registration order, so those registered later stop first. Only
     * STARTED or START_FAILED services get stopService, but each tracked service is then marked
     * STOPPED even if its stop threw, which makes it eligible for destroyService.
     */
    public void stopService(String moduleName)
    {
      log.log(Level.INFO,"Stopping services of Module: {0}",moduleName);
      List services = (List) moduleNameToServices.get(moduleName);
      ListIterator it = null;
      if((services==null)||(services.size()==0))
      {
        log.log(Level.INFO,"No Services registered for {0}",moduleName);
        return;
      }
      it = services.listIterator(services.size());
      while(it.hasPrevious())
      {
        ServiceMBeanSupport smb  = (ServiceMBeanSupport) it.previous();
        try
        {
          Integer status = (Integer)serviceStatus.get(smb);
          if(status==null)
          {
            log.finer("Service not configured.");
            continue;
          }
          int statusNumber = status.intValue();
          if((statusNumber==STARTED)||(statusNumber==START_FAILED))
          {
            log.log(Level.INFO,"Stopping: {0}",smb.getClass().getName());
            smb.stopService();
            log.log(Level.INFO,"Stopped: {0}",smb.getClass().getName());
          }
        }
        catch(Exception ex)
        {
          // The error is collected in DeploymentObjectsHolder instead of thrown, so the remaining
          // services still stop.
          DeploymentObjectsHolder.addError(ex);
          log.log(Level.SEVERE,"Stop failed for a service present in the module:{0}",moduleName);
          log.log(Level.SEVERE,ex.getMessage(),ex);
        }
        serviceStatus.put(smb,new Integer(STOPPED));
      }
      log.log(Level.INFO,"Stopped services of Module: {0}",moduleName);
    }
    
    /**
     * Destroys services in reverse order, acting only on those marked CREATED, CREATE_FAILED or
     * STOPPED, so a service still STARTED is not destroyed. Each tracked service ends up marked
     * DESTROYED.
     */
    public void destroyService(String moduleName)
    {
      log.log(Level.INFO,"Destroying services of Module: {0}",moduleName);
      List services = (List) moduleNameToServices.get(moduleName);
      ListIterator it = null;
      if((services==null)||(services.size()==0))
      {
        log.log(Level.INFO,"No Services registered for {0}",moduleName);
        return;
      }
      it = services.listIterator(services.size());
      while(it.hasPrevious())
      {
        ServiceMBeanSupport smb = (ServiceMBeanSupport) it.previous();
        try
        {
          Integer status = (Integer)serviceStatus.get(smb);
          if(status==null)
          {
            log.finer("Service not configured.");
            continue;
          }
          int statusNumber = status.intValue();
          if((statusNumber==CREATED)||(statusNumber==CREATE_FAILED)||(statusNumber==STOPPED))
          {
            log.log(Level.INFO,"Destroying: {0}",smb.getClass().getName());
            smb.destroyService();
            log.log(Level.INFO,"Destroyed: {0}",smb.getClass().getName());
          }
        }
        catch(Exception ex)
        {
          DeploymentObjectsHolder.addError(ex);
          log.log(Level.SEVERE,"Destroy failed for a service present in the module:{0}",moduleName);
          log.log(Level.SEVERE,ex.getMessage(),ex);
        }
        serviceStatus.put(smb,new Integer(DESTROYED));
      }
      log.log(Level.INFO,"Destroyed services of Module: {0}",moduleName);
     
    }
    
}

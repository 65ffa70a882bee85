package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.j2ee.deployment.util.DeploymentManagerUtil;
import com.adventnet.service.ServiceMBeanSupport;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared base for the client and server lifecycle managers. The status codes below are the values
 * stored per service.
 */
public abstract class ServiceManager
{
    public static final int CREATED=1;
    public static final int CREATE_FAILED = 2;
    public static final int STARTED = 3;
    public static final int START_FAILED = 4;
    public static final int STOPPED = 5;
    public static final int DESTROYED = 6;

    /**
     * Both are set by getInstance. In the client VM, TIER_ID stays null.
     */
    public static String TIER_ID = null;
    public static String TIER_TYPE = null;
    
    private static Logger log = Logger.getLogger(ServiceManager.class.getName());
    private static ServiceManager manager;
    
    
    /**
     * Use getInstance() to obtain an instance.
     **/
    protected ServiceManager()
    {
    }
    
    /**
     * This method returns an instance of ServiceManager.
     **/
    public static ServiceManager getInstance()
    {
        if(manager==null)
        {
            boolean clientVm = DeploymentManagerUtil.isClientVM();
            String className = null;
            if(clientVm)
            {
                // The implementation is loaded by name through the context class loader, so it
                // need only be visible to that loader at run time.
                className = "com.adventnet.j2ee.deployment.client.internal.ClientServiceManager";
                TIER_TYPE = "Client";
            }
            else
            {
                className = "com.adventnet.j2ee.deployment.service.internal.ServerServiceManager";
                TIER_ID = System.getProperty("tier-id");
                TIER_TYPE = System.getProperty("tier-type");
            }
            try
            {
                log.log(Level.FINER,"ServiceManager class = {0}",className);
                Class serviceManagerClass = Thread.currentThread()
                        .getContextClassLoader()
                        .loadClass(className);
                // Needs an accessible no-argument constructor. If loading fails, manager stays
                // null, null is returned, and the next call tries again.
                manager = (ServiceManager) serviceManagerClass.newInstance();
            }
            catch(Exception ex)
            {
                log.severe("Error while loading ServiceManager");
                log.log(Level.SEVERE,ex.getMessage(),ex);
            }
        }
        return manager;
    }
    
    
    /**
     * This method will be called internally when a new services is created.
     **/
    public abstract void handleCreate(ServiceMBeanSupport service) throws Exception;
    
    /**
     * This method will be called internally when a new services is started.
     **/    
    public abstract void handleStart(ServiceMBeanSupport service) throws Exception;
    
    /**
     * This method will be called internally when a new services is stopped.
     **/
    public abstract void handleStop(ServiceMBeanSupport service);

    /**
     * This method will be called internally when a new services is destroyed.
     **/
    public abstract void handleDestroy(ServiceMBeanSupport service);
    
    /**
     * The lifecycle methods default to doing nothing, so subclasses override only what they need.
     */
    public void createService(String moduleName) throws Exception
    {
    }
    
    public void startService(String moduleName) throws Exception
    {
    }
    
    public void stopService(String moduleName)
    {
    }
    
    public void destroyService(String moduleName)
    {
    }
    
}

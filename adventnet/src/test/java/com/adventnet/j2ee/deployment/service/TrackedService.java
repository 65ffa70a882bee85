package com.adventnet.j2ee.deployment.service;

import com.adventnet.service.ServiceMBeanSupport;

/**
 * The service of the test packages' .sar module. Its lifecycle calls are appended to the system
 * property tracked.events (seen from any class loader); with Fail set, startService throws.
 */
public class TrackedService extends ServiceMBeanSupport implements TrackedServiceMBean {

    private boolean fail;

    public void setFail(boolean fail) {
        this.fail = fail;
    }

    public boolean getFail() {
        return fail;
    }

    private static synchronized void event(String what) {
        System.setProperty("tracked.events", System.getProperty("tracked.events", "") + what + ",");
    }

    public void createService() {
        event("create");
    }

    public void startService() throws Exception {
        event("start");
        if (fail) {
            throw new Exception("startService failed as asked");
        }
    }

    public void stopService() {
        event("stop");
    }

    public void destroyService() {
        event("destroy");
    }
}

/*
 * Management interface giving TrackedService's Fail flag as an attribute.
 */
package com.adventnet.j2ee.deployment.service;

import com.adventnet.service.ServiceMBean;

public interface TrackedServiceMBean extends ServiceMBean {
    void setFail(boolean fail);

    boolean getFail();
}

package com.adventnet.service;

/**
 * Management interface of ServiceMBeanSupport; the MBean interfaces of services inside
 * deployed modules extend it.
 */
public interface ServiceMBean extends org.jboss.system.ServiceMBean {
}

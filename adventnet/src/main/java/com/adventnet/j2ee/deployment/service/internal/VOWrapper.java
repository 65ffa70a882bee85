/*
 * Bundles an application row with the DataObject of its modules and instances; the constructor
 * leaves the public dependon field unset, so only callers can assign it.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class VOWrapper {
    public Row appvo;
    public DataObject modulesAndInstances;
    public DataObject dependon;
    
    VOWrapper(Row appvo,DataObject modulesAndInstances)
    {
        this.appvo=appvo;
        this.modulesAndInstances=modulesAndInstances;
    }
    
    public String toString()
    {

        return "VOWrapper: appvo="+appvo.toString()+" modulesAndInstances:"+modulesAndInstances;
    }   
}

package com.adventnet.deploymentmanager;

/**
 * Column names and indexes of the TierComponent table.
 * The _IDX values are 1-based column positions in the order TCID, TCTYPE, HOST, STATUS.
 */

public final class TIERCOMPONENT {

	
    /**
     * Name of the table.
     */
    public static final String TABLE = "TierComponent";

    /**
     * Field constants for the field TCID
     */
    public static final String TCID = "TCID";
    
    /**
     * Field index for the field TCID
     */
    public static final int TCID_IDX = 1;
    

    /**
     * Field constants for the field TCTYPE
     */
    public static final String TCTYPE = "TCTYPE";
    
    /**
     * Field index for the field TCTYPE
     */
    public static final int TCTYPE_IDX = 2;
  
    /**
     * Field constants for the field HOST
     */
    public static final String HOST = "HOST";
    
    /**
     * Field index for the field HOST
     */
    public static final int HOST_IDX = 3;
 

    /**
     * Field constants for the field STATUS
     */
    public static final String STATUS = "STATUS";
    
    /**
     * Field index for the field STATUS
     */
    public static final int STATUS_IDX = 4;

  

    /**
     * Only holds constants, so it is never instantiated.
     */
    private TIERCOMPONENT (){

    }

    
    
}

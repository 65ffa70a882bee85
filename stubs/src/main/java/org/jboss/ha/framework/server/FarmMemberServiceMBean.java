// Stand-in, written for this project, for the MBean interface of JBoss 4.0.2's farm service
// (org.jboss.ha.framework.server.FarmMemberServiceMBean in jbossha.jar, which no registry serves).
package org.jboss.ha.framework.server;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import javax.management.ObjectName;

import org.jboss.deployment.scanner.URLDeploymentScannerMBean;

public interface FarmMemberServiceMBean extends URLDeploymentScannerMBean {

    ObjectName getClusterPartition();

    void setClusterPartition(ObjectName partition);

    /** A peer's deployment arriving: writes the file into the farm directory parentName. */
    void farmDeploy(String parentName, FileContent content, Date date) throws IOException;

    /** A peer's undeployment arriving: deletes the file from the farm directory parentName. */
    void farmUndeploy(String parentName, String fileName);

    /** A farmed file sent between nodes: its name and its bytes. */
    class FileContent implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String mFile;
        public final byte[] mContent;

        public FileContent(String file, byte[] content) {
            mFile = file;
            mContent = content;
        }
    }
}

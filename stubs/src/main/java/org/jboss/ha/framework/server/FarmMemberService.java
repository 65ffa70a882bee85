// Stand-in, written for this project, for JBoss 4.0.2's farm service
// (org.jboss.ha.framework.server.FarmMemberService in jbossha.jar, which no registry serves): the
// real URL deployment scanner plus the entry points a peer calls through the partition; files a peer
// sent or removed are marked so that the scanner's next deploy or undeploy of them knows it.
package org.jboss.ha.framework.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

import org.jboss.deployment.scanner.URLDeploymentScanner;

public class FarmMemberService extends URLDeploymentScanner implements FarmMemberServiceMBean {

    /** "farm dir name/file name" -> DeployedURL. */
    protected Map parentDUMap = new HashMap();
    /** "farm dir name/file name" of files written or deleted on a peer's call. */
    protected Set remotelyDeployed = new HashSet();
    protected Set remotelyUndeployed = new HashSet();
    protected ObjectName mClusterPartitionName;

    public ObjectName getClusterPartition() {
        return mClusterPartitionName;
    }

    public void setClusterPartition(ObjectName partition) {
        mClusterPartitionName = partition;
    }

    protected FileContent getFileContent(File file) throws IOException {
        return new FileContent(file.getName(), Files.readAllBytes(file.toPath()));
    }

    /** Synchronized with scan(), so the scanner never sees a half-written file. */
    public synchronized void farmDeploy(String parentName, FileContent content, Date date) throws IOException {
        File file = new File(getFarmDirectory(parentName), content.mFile);
        synchronized (remotelyDeployed) {
            remotelyDeployed.add(parentName + "/" + content.mFile);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(content.mContent);
        } finally {
            out.close();
        }
        file.setLastModified(date.getTime());
        log.info("Farm file " + file + " received from a peer");
    }

    public synchronized void farmUndeploy(String parentName, String fileName) {
        File file = new File(getFarmDirectory(parentName), fileName);
        if (!file.exists()) {
            return;
        }
        synchronized (remotelyUndeployed) {
            remotelyUndeployed.add(parentName + "/" + fileName);
        }
        file.delete();
        log.info("Farm file " + file + " removed on a peer's call");
    }

    /** The scanned directory named parentName, else the first scanned file URL. */
    private File getFarmDirectory(String parentName) {
        File first = null;
        for (Iterator it = getURLList().iterator(); it.hasNext();) {
            URL url = (URL) it.next();
            if (!"file".equals(url.getProtocol())) {
                continue;
            }
            File dir = new File(url.getFile());
            if (dir.getName().equals(parentName)) {
                return dir;
            }
            if (first == null) {
                first = dir;
            }
        }
        return first;
    }
}

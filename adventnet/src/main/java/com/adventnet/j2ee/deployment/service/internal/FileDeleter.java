/*
 * Deletes files and whole directory trees depth first, removing children before their directory.
 * The URL form takes the file part of the URL as a path.
 */
package com.adventnet.j2ee.deployment.service.internal;

import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deletes files and directory trees.
 */
public class FileDeleter {

    private static Logger log = Logger.getLogger(FileDeleter.class.getName());

    /** Deletes the file or directory tree the URL points at. */
    public void deleteAllFiles(URL url) {
        File f = new File(url.getFile());
        log.log(Level.FINER, "Deleting {0}", f);
        delete(f);
    }

    static void delete(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // children go first because a directory must be empty before it can be deleted.
        File[] files = f.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                delete(files[i]);
            }
        }
        // A failed delete is only logged, so deleting continues with the remaining files.
        if (f.exists() && !f.delete()) {
            log.log(Level.WARNING, "Could not delete {0}", f);
        }
    }
}

package com.adventnet.j2ee.deployment.service.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copying helpers.
 */
public class FileUtil {

    /** Writes the stream (closed afterwards) to the file at path. */
    public static void copyFile(InputStream in, String path) throws Exception {
        File f = new File(path);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(f);
        try {
            in.transferTo(out);
        } finally {
            out.close();
            in.close();
        }
    }

    /** Copies a file or a directory tree into destDir under its own name. */
    public static void copyFile(File src, File destDir) throws Exception {
        if (!src.exists()) {
            throw new Exception("The file " + src + " does not exist");
        }
        destDir.mkdirs();
        File dest = new File(destDir, src.getName());
        if (src.isDirectory()) {
            File[] files = src.listFiles();
            dest.mkdirs();
            for (int i = 0; i < files.length; i++) {
                copyFile(files[i], dest);
            }
        } else {
            copyFile(new FileInputStream(src), dest.getPath());
        }
    }
}

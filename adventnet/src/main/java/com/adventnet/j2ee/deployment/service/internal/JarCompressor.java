/*
 * Rebuilds an archive from a directory tree, writing entries in sorted name order. Ordinary
 * sub-directories become directory entries whose files are added under a path prefix. A
 * sub-directory whose name ends in .ear, .war or .sar is packed into memory as its own zip and
 * stored as a single file entry. compress owns and closes the output file, while pack only
 * finishes the zip stream it wraps.
 */
package com.adventnet.j2ee.deployment.service.internal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a directory back into an archive; sub-directories named *.ear, *.war or *.sar become
 * nested archives, so an extracted package compresses to an equivalent one.
 */
public class JarCompressor {

    public static void compress(File dir, File archive) throws Exception {
        if (!dir.isDirectory()) {
            throw new Exception(dir + " is not a directory");
        }
        OutputStream out = new FileOutputStream(archive);
        try {
            pack(dir, out);
        } finally {
            out.close();
        }
    }

    private static void pack(File dir, OutputStream out) throws Exception {
        ZipOutputStream zout = new ZipOutputStream(out);
        add(zout, dir, "");
        // finish writes the zip's closing data without closing out; compress closes the file
        // itself, and for a nested archive the bytes are still read afterwards.
        zout.finish();
    }

    private static void add(ZipOutputStream zout, File dir, String prefix) throws Exception {
        File[] files = dir.listFiles();
        // Sorted, so the order of entries does not depend on how the file system lists files.
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String name = prefix + f.getName();
            // For example, a directory web.war is packed recursively into memory and stored as one
            // entry named web.war that holds its own zip.
            if (f.isDirectory() && isArchiveName(f.getName())) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                pack(f, bytes);
                zout.putNextEntry(new ZipEntry(name));
                bytes.writeTo(zout);
                zout.closeEntry();
            } else if (f.isDirectory()) {
                // Directory entries end in "/", which marks them as directories within the zip.
                zout.putNextEntry(new ZipEntry(name + "/"));
                zout.closeEntry();
                add(zout, f, name + "/");
            } else {
                zout.putNextEntry(new ZipEntry(name));
                InputStream in = new FileInputStream(f);
                try {
                    in.transferTo(zout);
                } finally {
                    in.close();
                }
                zout.closeEntry();
            }
        }
    }

    private static boolean isArchiveName(String name) {
        // Compared in lower case, so App.EAR also counts as an archive name.
        name = name.toLowerCase();
        return name.endsWith(".ear") || name.endsWith(".war") || name.endsWith(".sar");
    }
}

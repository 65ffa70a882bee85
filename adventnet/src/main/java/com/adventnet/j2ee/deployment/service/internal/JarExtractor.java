package com.adventnet.j2ee.deployment.service.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts an application package into a directory named like the package. Nested module
 * archives (.ear entries of the package, .war/.sar entries of those) can be expanded into
 * directories of the same name.
 */
public class JarExtractor {

    private static Logger log = Logger.getLogger(JarExtractor.class.getName());

    /**
     * Extracts archive into destDir/&lt;archive name&gt; and returns that directory. Nested module
     * archives are expanded when StartupParams.extractedMode is set. An existing directory is
     * kept as is unless overwrite, in which case it is deleted first.
     */
    public static File extract(File archive, File destDir, boolean overwrite) throws Exception {
        return extract(archive, destDir, overwrite, StartupParams.extractedMode);
    }

    /** Extracts archive into destDir/&lt;archive name&gt;, nested module archives expanded too. */
    public static File extract(File archive, File destDir) throws Exception {
        return extract(archive, destDir, true, true);
    }

    private static File extract(File archive, File destDir, boolean overwrite, boolean nested) throws Exception {
        File target = new File(destDir, archive.getName());
        if (target.exists()) {
            if (!overwrite) {
                log.log(Level.FINER, "Keeping the extracted directory {0}", target);
                return target;
            }
            FileDeleter.delete(target);
        }
        log.log(Level.FINER, "Extracting {0} into {1}", new Object[]{archive, target});
        InputStream in = new FileInputStream(archive);
        try {
            unpack(new ZipInputStream(in), target, nested ? 0 : -1);
        } finally {
            in.close();
        }
        return target;
    }

    /**
     * Writes the entries of zin under dir. depth 0 is the package (its .ear entries are
     * expanded), depth 1 a module (its .war/.sar entries are expanded), -1 expands nothing.
     */
    private static void unpack(ZipInputStream zin, File dir, int depth) throws Exception {
        dir.mkdirs();
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            String name = entry.getName();
            File f = new File(dir, name);
            if (entry.isDirectory()) {
                f.mkdirs();
            } else if (isNested(name, depth)) {
                // the nested stream ends with the entry; it is not closed, as that closes zin
                unpack(new ZipInputStream(zin), f, depth + 1);
            } else {
                f.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(f);
                try {
                    zin.transferTo(out);
                } finally {
                    out.close();
                }
            }
        }
    }

    private static boolean isNested(String name, int depth) {
        name = name.toLowerCase();
        if (depth == 0) {
            return name.endsWith(".ear");
        }
        if (depth == 1) {
            return name.endsWith(".war") || name.endsWith(".sar");
        }
        return false;
    }
}

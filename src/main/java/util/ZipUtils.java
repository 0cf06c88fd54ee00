/*
 * Unpacks a zip stream entry by entry into a directory, creating folders as needed and copying
 * each file's bytes through an 8 KB buffer.
 */
package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtils {
    private ZipUtils() {
    }

    /** Unpacks the zip read from in into directory. */
    public static void unzip(InputStream in, File directory) throws IOException {
        directory.mkdirs();
        // The ZipInputStream is never closed, so the caller still owns in and must close it.
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            File file = new File(directory, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            // A zip may list a file without an entry for its folder, so the parent folder is
            // created first.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = zip.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }
}

package app.config;

import com.ralnoro.iwawadraw.application.BaseApplication;

import java.io.File;

/**
 * Picture files of the kid's folder on a storage volume.
 */
public class StorageUtils {

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** The kid's picture folder on the volume at storageRoot, ending in "/". */
    public static String getDirPath(String storageRoot) {
        return storageRoot + BaseApplication.picturesDir;
    }
}

package media;

import android.content.Context;
import android.os.Environment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The storage volumes that hold pictures: the external storage at init, then the volumes mounted
 * or removed while the album is open.
 */
public class MediaScanner {
    public static final List<String> storagePaths = new CopyOnWriteArrayList<>();

    public static void init(Context context) {
        storagePaths.clear();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            addPath(Environment.getExternalStorageDirectory().getPath());
        }
    }

    public static void addPath(String path) {
        if (!storagePaths.contains(path)) {
            storagePaths.add(path);
        }
    }

    public static void removePath(String path) {
        storagePaths.remove(path);
    }
}

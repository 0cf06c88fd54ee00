/*
 * Moves a folder tree of images one file at a time and deletes each source file once its copy has
 * succeeded. moveFiles walks the tree depth first. On API 29 and above each file goes into a new
 * MediaStore image entry through copyToUri; below that it is copied to a matching path with
 * copyFile. The successfully copied sources go to deleteMediaEntries, which removes their
 * MediaStore rows and the files, and then the folder itself is deleted.
 */
package app.config;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.ralnoro.iwawadraw.application.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileMover {

    /**
     * Streams a local file into a content URI. Returns 0 on success and -1 on any exception; both
     * streams are closed either way.
     */
    public static int copyToUri(ContentResolver resolver,String fromFile, Uri toFile) {
        System.out.println("fromFile:" + fromFile);
        System.out.println("toFile:" + toFile);
        try (InputStream fosfrom = new FileInputStream(fromFile);
             OutputStream fosto = resolver.openOutputStream(toFile)) {
            // try-with-resources closes both streams. Data moves in 1024-byte chunks: a 2500-byte
            // file is written as 1024, 1024 and 452 bytes, and the loop stops when read returns
            // -1.
            byte bt[] = new byte[1024];
            int c;
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }
            return 0;
        } catch (Exception ex) {
            System.out.println("ex：" + ex.getMessage());
            return -1;
        }

    }
    /**
     * Same loop as copyToUri but writes to a plain path, creating or overwriting the file; returns
     * 0 on success and -1 on any exception.
     */
    public static int copyFile(String fromFile, String toFile) {

        System.out.println("fromFile:" + fromFile);
        System.out.println("toFile:" + toFile);

        // open files
        try (InputStream fosfrom = new FileInputStream(fromFile);
             OutputStream fosto = new FileOutputStream(toFile)) {
            byte bt[] = new byte[1024];
            int c;
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }
            return 0;
        } catch (Exception ex) {
            System.out.println("ex：" + ex.getMessage());
            return -1;
        }
    }

    /**
     * Recurses through subfolders and then removes the source folder. Returns -1 if the source is
     * missing or cannot be listed. Results from child folders are not checked; a file whose copy
     * fails is kept where it is.
     */
    public static int moveFiles(String sourceFile, String destinationFile, String siteId) {
        if (Build.VERSION.SDK_INT >= 29) {
            File sourceFolder = new File(sourceFile);
            System.out.println("1fromFile:" + sourceFile);
            if (!sourceFolder.exists()) {
                System.out.println("!root.exists:");
                return -1;
            }
            File[] currentFiles;
            // listFiles returns null when the path is not a readable directory, which ends the
            // call with -1.
            currentFiles = sourceFolder.listFiles();
            System.out.println("currentFiles:" + currentFiles);
            System.out.println("toFile:" + destinationFile);
            if (currentFiles == null) {
                return -1;
            }
            File toFolder = new File(destinationFile);

            if (!toFolder.exists()) {
                // Created on both branches, although on API 29 and above no file is written into
                // it; there it only shapes the subfolder paths passed down.
                toFolder.mkdirs();
            }

            List<String> fileList = new ArrayList<>();
            for (int i = 0; i < currentFiles.length; i++) {
                if (currentFiles[i].isDirectory()) {
                    String sourceSubfolder = currentFiles[i].getPath() + "/";
                    // Paths are joined by plain concatenation, so destinationFile must end with a
                    // separator: /a/b/ plus photos gives /a/b/photos/.
                    String destinationSubfolder = destinationFile + currentFiles[i].getName() + "/";
                    moveFiles(sourceSubfolder, destinationSubfolder, siteId);

                } else {
                    String fileName = currentFiles[i].getName();
                    ContentValues values = new ContentValues();

                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    // Every file is registered as a PNG, and RELATIVE_PATH carries no subfolder
                    // names, so files from any depth end up under the same Pictures/Draw/siteId
                    // folder.
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                    values.put(MediaStore.MediaColumns.TITLE, fileName);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Draw/" + siteId);
                    Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                    ContentResolver resolver = BaseApplication.getInstance().getContentResolver();
                    Uri uri = resolver.insert(collection, values);
                    if (copyToUri(resolver,currentFiles[i].getPath(), uri) == 0) {
                        fileList.add(currentFiles[i].getPath());
                    }
                }
            }
            // Deletion waits until the whole listing has been processed, so no source is removed
            // while the loop is still copying.
            deleteMediaEntries(fileList);
            if (sourceFolder.isDirectory()) {
                // File.delete removes only an empty directory, so the folder stays if any file in
                // it was not copied.
                sourceFolder.delete();
            }

            return 0;

        } else {
            File sourceFolder = new File(sourceFile);
            System.out.println("1fromFile:" + sourceFile);
            if (!sourceFolder.exists()) {
                System.out.println("!root.exists:");
                return -1;
            }
            File[] currentFiles;
            currentFiles = sourceFolder.listFiles();
            System.out.println("currentFiles:" + currentFiles);

            System.out.println("toFile:" + destinationFile);
            if (currentFiles == null) {
                return -1;
            }
            File toFolder = new File(destinationFile);

            if (!toFolder.exists()) {
                toFolder.mkdirs();
            }

            List<String> fileList = new ArrayList<>();
            for (int i = 0; i < currentFiles.length; i++) {
                if (currentFiles[i].isDirectory()) {
                    String sourceSubfolder = currentFiles[i].getPath() + "/";
                    String destinationSubfolder = destinationFile + currentFiles[i].getName() + "/";
                    moveFiles(sourceSubfolder, destinationSubfolder, siteId);

                } else {
                    String destinationPath = destinationFile + currentFiles[i].getName();
                    if (copyFile(currentFiles[i].getPath(), destinationPath) == 0) {
                        fileList.add(currentFiles[i].getPath());
                    }
                }
            }
            deleteMediaEntries(fileList);

            if (sourceFolder.isDirectory()) {
                sourceFolder.delete();
            }

            return 0;
        }
    }

    /**
     * For each path that still exists, both the MediaStore row whose DATA column equals the path
     * and the file itself are removed; missing paths are skipped.
     */
    public static void deleteMediaEntries(List<String> filePaths) {

        ContentResolver resolver = BaseApplication.getInstance().getContentResolver();
        for (int i = 0; i < filePaths.size(); i++) {
            File file = new File(filePaths.get(i));
            if (file.exists()) {
                // The path goes in as a selection argument rather than being joined into the
                // query, so characters in file names need no escaping.
                resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATA + "=?",
                        new String[]{filePaths.get(i)});
                file.delete();
            }
        }

    }
}

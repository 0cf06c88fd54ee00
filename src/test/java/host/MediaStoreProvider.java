/*
 * Keeps image rows in memory, keyed by id, each tied to a file path on external storage. insert
 * assigns the id, settles the folder and a free name, and records that path. query, update,
 * delete, getType and openFile all find their rows through select, which filters by a numeric last
 * path segment and one equality condition. delete removes the file as well as the row.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric does not have.
 * Each image row is a file on external storage at RELATIVE_PATH/DISPLAY_NAME; as on a device, a name
 * already taken in that folder gets a number before its extension. A selection is one "column=?" condition.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * A TreeMap keeps rows in ascending id order, so query returns oldest first unless it reverses
     * them.
     */
    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String folder = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        // A missing folder becomes "Pictures/", and a trailing slash is added so folder + name
        // forms a path; the normalised folder is stored back into the row.
        folder = folder == null ? "Pictures/" : folder.endsWith("/") ? folder : folder + "/";
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        File file = new File(Environment.getExternalStorageDirectory(), folder + name);
        // The suffix goes before the last dot, or at the end if there is none: with "cat.png"
        // taken, the next is "cat (1).png", then "cat (2).png"; "notes" becomes "notes (1)".
        int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
        // Only files already on disk count as taken, not other rows.
        for (int n = 1; file.exists(); n++) {
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
            file = new File(file.getParentFile(), row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }
        // Only the folder is created; the file itself appears when a caller opens it for writing
        // through openFile.
        file.getParentFile().mkdirs();
        long id = nextId++;
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        // DATE_ADDED is in seconds, not milliseconds.
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        rows.put(id, row);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    private List<ContentValues> select(Uri uri, String selection, String[] args) {
        List<ContentValues> found = new ArrayList<>();
        String id = uri.getLastPathSegment();
        for (ContentValues row : rows.values()) {
            // A last segment that isn't all digits, such as that of the collection URI, matches
            // every row; ".../media/3" matches only row 3.
            boolean byId = id == null || !id.matches("\\d+") || id.equals(row.getAsString(MediaStore.MediaColumns._ID));
            // "is_pending=?" becomes column "is_pending", compared as a string with args[0]; any
            // further arguments are ignored.
            boolean bySelection = selection == null
                    || args[0].equals(row.getAsString(selection.replace("=?", "").trim()));
            if (byId && bySelection) {
                found.add(row);
            }
        }
        return found;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<ContentValues> found = select(uri, selection, args);
        // The sort column is ignored; a trailing "desc" just reverses id order, giving newest
        // first.
        if (sortOrder != null && sortOrder.toLowerCase().endsWith("desc")) {
            Collections.reverse(found);
        }
        String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.IS_PENDING};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // A requested column the row lacks yields null in the cursor.
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<ContentValues> found = select(uri, selection, args);
        for (ContentValues row : found) {
            // Values overwrite the row's, but a changed DISPLAY_NAME does not move the file at
            // DATA.
            row.putAll(values);
        }
        return found.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> found = select(uri, selection, args);
        for (ContentValues row : found) {
            // The loop walks the separate found list, so removing from rows here is allowed.
            new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
            rows.remove(row.getAsLong(MediaStore.MediaColumns._ID));
        }
        return found.size();
    }

    @Override
    public String getType(Uri uri) {
        List<ContentValues> found = select(uri, null, null);
        // On the collection URI this is the MIME type of the lowest-id row.
        return found.isEmpty() ? null : found.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Without an id in the URI, the lowest-id row's file is opened.
        List<ContentValues> found = select(uri, null, null);
        if (found.isEmpty()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(found.get(0).getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.parseMode(mode));
    }
}

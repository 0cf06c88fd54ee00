/*
 * Implements CameraEntityDao by hand against a RoomDatabase. One column list and one placeholder
 * string feed both insert statements, which differ only in the conflict verb. insert and save
 * share write(), which runs a single insert inside a transaction. getAll maps every row of
 * camera_config into a CameraEntity through the number and flag helpers.
 */
package dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ralnoro.iwawadraw.bean.CameraEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * CameraEntityDao over DrawDb, in the form Room generates for it.
 */
public final class DrawDaoImpl implements CameraEntityDao {
  /**
   * The fifteen columns, in the order bind() fills the placeholders. A column added here needs
   * another "?" in VALUES and a bind index, or the statement no longer matches.
   */
  private static final String COLUMNS = "`version`,`key_camera_enabled`,`key_camera_mirror`,"
      + "`key_camera_picture_rotation_back`,`key_camera_picture_rotation_front`,"
      + "`key_camera_preview_rotation_back`,`key_camera_preview_rotation_front`,"
      + "`key_camera_preview_aspect_ratio_front`,`key_camera_preview_aspect_ratio_back`,"
      + "`key_camera_picture_aspect_ratio_front`,`key_camera_picture_aspect_ratio_back`,"
      + "`key_camera_picture_mirror_horizontal_front`,`key_camera_picture_mirror_horizontal_back`,"
      + "`key_camera_picture_mirror_vertical_front`,`key_camera_picture_mirror_vertical_back`";
  private static final String VALUES = " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

  private final RoomDatabase __db;
  private final EntityInsertionAdapter<CameraEntity> __insertionAdapterOfCameraEntity;
  private final EntityInsertionAdapter<CameraEntity> __replaceAdapterOfCameraEntity;

  public DrawDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // With OR ABORT a constraint conflict fails the statement and insert throws. With OR REPLACE
    // the conflicting row is deleted and the new one written.
    this.__insertionAdapterOfCameraEntity = new CameraEntityAdapter(__db, "INSERT OR ABORT");
    this.__replaceAdapterOfCameraEntity = new CameraEntityAdapter(__db, "INSERT OR REPLACE");
  }

  private static final class CameraEntityAdapter extends EntityInsertionAdapter<CameraEntity> {
    private final String verb;

    CameraEntityAdapter(RoomDatabase db, String verb) {
      super(db);
      this.verb = verb;
    }

    @Override
    protected String createQuery() {
      // With verb "INSERT OR REPLACE" this gives INSERT OR REPLACE INTO `camera_config`
      // (`version`,…) VALUES (?,…).
      return verb + " INTO `camera_config` (" + COLUMNS + ")" + VALUES;
    }

    @Override
    protected void bind(SupportSQLiteStatement stmt, CameraEntity e) {
      // Indexes start at 1 and follow COLUMNS. Each boolean is bound as 1 or 0, since SQLite
      // stores no boolean type.
      stmt.bindLong(1, e.getVersion());
      stmt.bindLong(2, e.getKey_camera_enabled() ? 1 : 0);
      stmt.bindLong(3, e.getKey_camera_mirror() ? 1 : 0);
      stmt.bindLong(4, e.getKey_camera_picture_rotation_back());
      stmt.bindLong(5, e.getKey_camera_picture_rotation_front());
      stmt.bindLong(6, e.getKey_camera_preview_rotation_back());
      stmt.bindLong(7, e.getKey_camera_preview_rotation_front());
      // The aspect-ratio and mirror columns list front before back, unlike the rotations. Each
      // index must follow COLUMNS, not that naming pattern.
      stmt.bindLong(8, e.getKey_camera_preview_aspect_ratio_front());
      stmt.bindLong(9, e.getKey_camera_preview_aspect_ratio_back());
      stmt.bindLong(10, e.getKey_camera_picture_aspect_ratio_front());
      stmt.bindLong(11, e.getKey_camera_picture_aspect_ratio_back());
      stmt.bindLong(12, e.getKey_camera_picture_mirror_horizontal_front() ? 1 : 0);
      stmt.bindLong(13, e.getKey_camera_picture_mirror_horizontal_back() ? 1 : 0);
      stmt.bindLong(14, e.getKey_camera_picture_mirror_vertical_front() ? 1 : 0);
      stmt.bindLong(15, e.getKey_camera_picture_mirror_vertical_back() ? 1 : 0);
    }
  }

  @Override
  public void insert(final CameraEntity cameraEntity) {
    write(__insertionAdapterOfCameraEntity, cameraEntity);
  }

  @Override
  public void save(final CameraEntity cameraEntity) {
    write(__replaceAdapterOfCameraEntity, cameraEntity);
  }

  private void write(EntityInsertionAdapter<CameraEntity> adapter, CameraEntity cameraEntity) {
    // Throws if called from inside a coroutine (suspending) transaction, where this blocking call
    // is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      adapter.insert(cameraEntity);
      // Only a transaction marked successful commits at endTransaction. If adapter.insert throws,
      // this line is skipped and the finally rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<CameraEntity> getAll() {
    // The 0 means the query has no bind arguments. The statement comes from a pool and goes back
    // to it through release below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM camera_config", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sized to the row count; an empty table gives an empty list, never null.
      final List<CameraEntity> _result = new ArrayList<CameraEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // The arguments are passed by position, so their order must match the CameraEntity
        // constructor's parameters.
        _result.add(new CameraEntity(
            _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "version")),
            flag(_cursor, "key_camera_enabled"),
            flag(_cursor, "key_camera_mirror"),
            number(_cursor, "key_camera_picture_rotation_back"),
            number(_cursor, "key_camera_picture_rotation_front"),
            number(_cursor, "key_camera_preview_rotation_back"),
            number(_cursor, "key_camera_preview_rotation_front"),
            number(_cursor, "key_camera_preview_aspect_ratio_front"),
            number(_cursor, "key_camera_preview_aspect_ratio_back"),
            number(_cursor, "key_camera_picture_aspect_ratio_front"),
            number(_cursor, "key_camera_picture_aspect_ratio_back"),
            flag(_cursor, "key_camera_picture_mirror_horizontal_front"),
            flag(_cursor, "key_camera_picture_mirror_horizontal_back"),
            flag(_cursor, "key_camera_picture_mirror_vertical_front"),
            flag(_cursor, "key_camera_picture_mirror_vertical_back")));
      }
      return _result;
    } finally {
      // The finally runs even when a column lookup throws, so on every path the cursor is closed
      // and the pooled statement is returned.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * getColumnIndexOrThrow throws IllegalArgumentException for a column the result lacks. The index
   * is looked up again for each row and column.
   */
  private static int number(Cursor cursor, String column) {
    return cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, column));
  }

  private static boolean flag(Cursor cursor, String column) {
    // Any non-zero value reads as true, so both 1 and 2 give true and only 0 gives false.
    return number(cursor, column) != 0;
  }

  /** The type converters this DAO needs: none. */
  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }
}

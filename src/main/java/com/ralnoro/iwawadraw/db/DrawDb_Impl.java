/*
 * Describes the SQLite schema behind DrawDb, made of the tables camera_config, category_item,
 * category_title and draw_play, and plugs it into Room's open cycle. createOpenHelper hands Room a
 * delegate that creates, drops, validates and reacts to the opening of those tables, and the
 * helper itself is built by the factory carried in the DatabaseConfiguration. When the database
 * opens, onOpen starts the invalidation tracker over the same four tables that
 * createInvalidationTracker lists. Each DAO is created on first request and reused afterwards, and
 * clearAllTables empties all four tables in one transaction off the main thread.
 */
package com.ralnoro.iwawadraw.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomOpenHelper;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

import dao.CameraEntityDao;
import dao.GameDaoImpl;
import dao.DrawDaoImpl;

import androidx.room.InvalidationTracker;

import s8.GameDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The four table names recur in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so a table added or renamed in one place must
 * change in all of them, or validation fails or change notifications go missing.
 */
public final class DrawDb_Impl extends DrawDb {
  /**
   * Cached DAO for getDao; volatile so a thread reading it outside the lock sees a fully
   * constructed instance rather than a partly initialized one.
   */
  private volatile CameraEntityDao _drawDao;
  /**
   * Same lazy cache for gameDao, guarded by the same monitor (this) as _drawDao.
   */
  private volatile GameDao _gameDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 4 is the schema version. When the file on disk has another version, Room needs a migration
    // path from the configuration or a destructive fallback, and that fallback runs dropAllTables
    // and then createAllTables.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Every camera setting is an INTEGER NOT NULL column and version is the primary key, so
        // the table holds at most one row per version value.
        db.execSQL("CREATE TABLE IF NOT EXISTS `camera_config` (`version` INTEGER NOT NULL, `key_camera_enabled` INTEGER NOT NULL, `key_camera_mirror` INTEGER NOT NULL, `key_camera_picture_rotation_back` INTEGER NOT NULL, `key_camera_picture_rotation_front` INTEGER NOT NULL, `key_camera_preview_rotation_back` INTEGER NOT NULL, `key_camera_preview_rotation_front` INTEGER NOT NULL, `key_camera_preview_aspect_ratio_front` INTEGER NOT NULL, `key_camera_preview_aspect_ratio_back` INTEGER NOT NULL, `key_camera_picture_aspect_ratio_front` INTEGER NOT NULL, `key_camera_picture_aspect_ratio_back` INTEGER NOT NULL, `key_camera_picture_mirror_horizontal_front` INTEGER NOT NULL, `key_camera_picture_mirror_horizontal_back` INTEGER NOT NULL, `key_camera_picture_mirror_vertical_front` INTEGER NOT NULL, `key_camera_picture_mirror_vertical_back` INTEGER NOT NULL, PRIMARY KEY(`version`))");
        // Only lang may hold null here; every other column is NOT NULL, which is exactly what the
        // notNull flags in onValidateSchema expect.
        db.execSQL("CREATE TABLE IF NOT EXISTS `category_item` (`id` TEXT NOT NULL, `applistId` TEXT NOT NULL, `appId` TEXT NOT NULL, `packageName` TEXT NOT NULL, `title` TEXT NOT NULL, `icon` TEXT NOT NULL, `screenOrientation` TEXT NOT NULL, `accountAuth` TEXT NOT NULL, `lang` TEXT, `page` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `category_title` (`id` TEXT NOT NULL, `channelId` TEXT NOT NULL, `applistId` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `thumbnail` TEXT NOT NULL, `lang` TEXT, PRIMARY KEY(`id`))");
        // draw_play repeats the columns of category_item, with time in place of page.
        db.execSQL("CREATE TABLE IF NOT EXISTS `draw_play` (`id` TEXT NOT NULL, `applistId` TEXT NOT NULL, `appId` TEXT NOT NULL, `packageName` TEXT NOT NULL, `title` TEXT NOT NULL, `icon` TEXT NOT NULL, `screenOrientation` TEXT NOT NULL, `accountAuth` TEXT NOT NULL, `time` INTEGER NOT NULL, `lang` TEXT, PRIMARY KEY(`id`))");
        // room_master_table holds the identity hash Room checks on later opens; dropAllTables
        // leaves it in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The single row always uses id 42, and INSERT OR REPLACE overwrites it on each run. The
        // stored hash therefore equals the first hash passed to RoomOpenHelper below, and Room
        // compares the stored value with the hashes given there before it will open the file.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dcd7f94ccf546f90cf592ea812a731ea')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Only the four entity tables are dropped; room_master_table survives and is rewritten
        // when createAllTables runs next.
        db.execSQL("DROP TABLE IF EXISTS `camera_config`");
        db.execSQL("DROP TABLE IF EXISTS `category_item`");
        db.execSQL("DROP TABLE IF EXISTS `category_title`");
        db.execSQL("DROP TABLE IF EXISTS `draw_play`");
        // mCallbacks is null when no callbacks were registered, hence the guard; otherwise each
        // callback is told that the stored data was wiped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        // Runs once a new file has had its tables created, so registered callbacks act on empty
        // tables of this schema.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The handle is stored before the invalidation tracker starts, because the tracker works
        // on the open database; user onOpen callbacks run last and so see a working tracker.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
        // After any migration, Room's full-text-search sync triggers are removed; the shadow-table
        // map in createInvalidationTracker is empty, so no FTS tables take part here.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Compares the expected schema with what SQLite reports, one table at a time. It returns at
      // the first mismatch with a message holding both descriptions and reports success only when
      // all four tables match.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The Column arguments are name, type, notNull and primary-key position (1 for the key, 0
        // otherwise), followed by a null default. Example: if version were nullable on disk,
        // notNull would read false, equals would fail and the message would begin with
        // camera_config.
        final HashMap<String, TableInfo.Column> _columnsCameraConfig = new HashMap<String, TableInfo.Column>(15);
        _columnsCameraConfig.put("version", new TableInfo.Column("version", "INTEGER", true, 1, null, 1));
        _columnsCameraConfig.put("key_camera_enabled", new TableInfo.Column("key_camera_enabled", "INTEGER", true, 0, null, 1));
        _columnsCameraConfig.put("key_camera_mirror", new TableInfo.Column("key_camera_mirror", "INTEGER", true, 0, null, 1));
        _columnsCameraConfig.put("key_camera_picture_rotation_back", new TableInfo.Column("key_camera_picture_rotation_back", "INTEGER", true, 0, null, 1));
        _columnsCameraConfig.put("key_camera_picture_rotation_front", new TableInfo.Column("key_camera_picture_rotation_front", "INTEGER", true, 0, null, 1));
        _columnsCameraConfig.put("key_camera_preview_rotation_back", new TableInfo.Column("key_camera_preview_rotation_back", "INTEGER", true, 0, null, 1));
        _columnsCameraConfig.put("key_camera_preview_rotation_front", new TableInfo.Column("key_camera_preview_rotation_front", "INTEGER", true, 0, null, 1));
        _columnsCameraConfig.put("key_camera_preview_aspect_ratio_front", new TableInfo.Column("key_camera_preview_aspect_ratio_front", "INTEGER", true, 0, null, 1));
        _columnsCameraConfig.put("key_camera_preview_aspect_ratio_back", new TableInfo.Column("key_camera_preview_aspect_ratio_back", "INTEGER", true, 0, null, 1));
        _columnsCameraConfig.put("key_camera_picture_aspect_ratio_front", new TableInfo.Column("key_camera_picture_aspect_ratio_front", "INTEGER", true, 0, null, 1));
        _columnsCameraConfig.put("key_camera_picture_aspect_ratio_back", new TableInfo.Column("key_camera_picture_aspect_ratio_back", "INTEGER", true, 0, null, 1));
        _columnsCameraConfig.put("key_camera_picture_mirror_horizontal_front", new TableInfo.Column("key_camera_picture_mirror_horizontal_front", "INTEGER", true, 0, null, 1));
        _columnsCameraConfig.put("key_camera_picture_mirror_horizontal_back", new TableInfo.Column("key_camera_picture_mirror_horizontal_back", "INTEGER", true, 0, null, 1));
        _columnsCameraConfig.put("key_camera_picture_mirror_vertical_front", new TableInfo.Column("key_camera_picture_mirror_vertical_front", "INTEGER", true, 0, null, 1));
        _columnsCameraConfig.put("key_camera_picture_mirror_vertical_back", new TableInfo.Column("key_camera_picture_mirror_vertical_back", "INTEGER", true, 0, null, 1));
        // Empty sets mean the table must carry no foreign keys and no indices; an index added on
        // disk alone would make equals fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCameraConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCameraConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCameraConfig = new TableInfo("camera_config", _columnsCameraConfig, _foreignKeysCameraConfig, _indicesCameraConfig);
        // TableInfo.read builds the same structure from the live table's metadata, so equals
        // compares like with like.
        final TableInfo _existingCameraConfig = TableInfo.read(db, "camera_config");
        if (!_infoCameraConfig.equals(_existingCameraConfig)) {
          // The message names the table and the class mapped to it, so a failed open can be traced
          // to its source type.
          return new RoomOpenHelper.ValidationResult(false, "camera_config(com.ralnoro.iwawadraw.bean.CameraEntity).\n"
                  + " Expected:\n" + _infoCameraConfig + "\n"
                  + " Found:\n" + _existingCameraConfig);
        }
        final HashMap<String, TableInfo.Column> _columnsCategoryItem = new HashMap<String, TableInfo.Column>(10);
        _columnsCategoryItem.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsCategoryItem.put("applistId", new TableInfo.Column("applistId", "TEXT", true, 0, null, 1));
        _columnsCategoryItem.put("appId", new TableInfo.Column("appId", "TEXT", true, 0, null, 1));
        _columnsCategoryItem.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 0, null, 1));
        _columnsCategoryItem.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsCategoryItem.put("icon", new TableInfo.Column("icon", "TEXT", true, 0, null, 1));
        _columnsCategoryItem.put("screenOrientation", new TableInfo.Column("screenOrientation", "TEXT", true, 0, null, 1));
        _columnsCategoryItem.put("accountAuth", new TableInfo.Column("accountAuth", "TEXT", true, 0, null, 1));
        // notNull false matches the plain lang TEXT column in createAllTables; a NOT NULL added on
        // either side alone breaks validation.
        _columnsCategoryItem.put("lang", new TableInfo.Column("lang", "TEXT", false, 0, null, 1));
        _columnsCategoryItem.put("page", new TableInfo.Column("page", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCategoryItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCategoryItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCategoryItem = new TableInfo("category_item", _columnsCategoryItem, _foreignKeysCategoryItem, _indicesCategoryItem);
        final TableInfo _existingCategoryItem = TableInfo.read(db, "category_item");
        if (!_infoCategoryItem.equals(_existingCategoryItem)) {
          return new RoomOpenHelper.ValidationResult(false, "category_item(com.ralnoro.iwawadraw.data.AppBean).\n"
                  + " Expected:\n" + _infoCategoryItem + "\n"
                  + " Found:\n" + _existingCategoryItem);
        }
        // Capacity 7 matches the seven columns of category_title.
        final HashMap<String, TableInfo.Column> _columnsCategoryTitle = new HashMap<String, TableInfo.Column>(7);
        _columnsCategoryTitle.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsCategoryTitle.put("channelId", new TableInfo.Column("channelId", "TEXT", true, 0, null, 1));
        _columnsCategoryTitle.put("applistId", new TableInfo.Column("applistId", "TEXT", true, 0, null, 1));
        _columnsCategoryTitle.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsCategoryTitle.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, 1));
        _columnsCategoryTitle.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", true, 0, null, 1));
        _columnsCategoryTitle.put("lang", new TableInfo.Column("lang", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCategoryTitle = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCategoryTitle = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCategoryTitle = new TableInfo("category_title", _columnsCategoryTitle, _foreignKeysCategoryTitle, _indicesCategoryTitle);
        final TableInfo _existingCategoryTitle = TableInfo.read(db, "category_title");
        if (!_infoCategoryTitle.equals(_existingCategoryTitle)) {
          return new RoomOpenHelper.ValidationResult(false, "category_title(com.ralnoro.iwawadraw.data.AppListBean).\n"
                  + " Expected:\n" + _infoCategoryTitle + "\n"
                  + " Found:\n" + _existingCategoryTitle);
        }
        // Same checks for draw_play, where time replaces page.
        final HashMap<String, TableInfo.Column> _columnsDrawPlay = new HashMap<String, TableInfo.Column>(10);
        _columnsDrawPlay.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsDrawPlay.put("applistId", new TableInfo.Column("applistId", "TEXT", true, 0, null, 1));
        _columnsDrawPlay.put("appId", new TableInfo.Column("appId", "TEXT", true, 0, null, 1));
        _columnsDrawPlay.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 0, null, 1));
        _columnsDrawPlay.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsDrawPlay.put("icon", new TableInfo.Column("icon", "TEXT", true, 0, null, 1));
        _columnsDrawPlay.put("screenOrientation", new TableInfo.Column("screenOrientation", "TEXT", true, 0, null, 1));
        _columnsDrawPlay.put("accountAuth", new TableInfo.Column("accountAuth", "TEXT", true, 0, null, 1));
        _columnsDrawPlay.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
        _columnsDrawPlay.put("lang", new TableInfo.Column("lang", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDrawPlay = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDrawPlay = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDrawPlay = new TableInfo("draw_play", _columnsDrawPlay, _foreignKeysDrawPlay, _indicesDrawPlay);
        final TableInfo _existingDrawPlay = TableInfo.read(db, "draw_play");
        if (!_infoDrawPlay.equals(_existingDrawPlay)) {
          return new RoomOpenHelper.ValidationResult(false, "draw_play(com.ralnoro.iwawadraw.data.PlayBean).\n"
                  + " Expected:\n" + _infoDrawPlay + "\n"
                  + " Found:\n" + _existingDrawPlay);
        }
        // Reached only after all four tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "dcd7f94ccf546f90cf592ea812a731ea", "4010d072a70cfbc95de436ccbf05ed4e");
    // The SQLite configuration takes the file name from the Room configuration and sets
    // RoomOpenHelper as the callback, so SQLite's create, upgrade and open events reach the
    // delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openHelper)
        .build();
    // The concrete helper comes from the factory in the configuration, so this class does not
    // choose the SQLite implementation.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteBuilder);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are declared, so an empty list and no migration steps from this source.
    return new ArrayList<Migration>();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because, with no auto-migrations, no spec classes have to be supplied when the
    // database is built.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, so callers must run this on a background thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction. If any of them throws, setTransactionSuccessful is
      // skipped and endTransaction in finally rolls all of them back; only rows go, while the
      // tables and room_master_table remain.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `camera_config`");
      _db.execSQL("DELETE FROM `category_item`");
      _db.execSQL("DELETE FROM `category_title`");
      _db.execSQL("DELETE FROM `draw_play`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These are the tables whose writes notify observers; with no FTS shadow tables and no views,
    // both maps stay empty, and the names must match createAllTables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "camera_config","category_item","category_title","draw_play");
  }

  // Maps each DAO type to the classes its implementation depends on.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // CameraEntityDao is paired with the dependencies of DrawDaoImpl, the same class getDao
    // instantiates.
    final HashMap<Class<?>, List<Class<?>>> _daoDependencies = new HashMap<Class<?>, List<Class<?>>>();
    _daoDependencies.put(CameraEntityDao.class, DrawDaoImpl.getDependencies());
    _daoDependencies.put(GameDao.class, GameDaoImpl.getDependencies());
    return _daoDependencies;
  }

  @Override
  public CameraEntityDao getDao() {
    // Double-checked lazy creation: the fast path reads the volatile field without locking, and
    // otherwise the code locks this and checks again, so two threads racing on the first call
    // still build only one DrawDaoImpl.
    if (_drawDao != null) {
      return _drawDao;
    } else {
      synchronized(this) {
        if(_drawDao == null) {
          _drawDao = new DrawDaoImpl(this);
        }
        return _drawDao;
      }
    }
  }

  @Override
  public GameDao gameDao() {
    // Same pattern for GameDaoImpl; it shares the monitor with getDao, so first calls to either
    // method briefly wait on each other.
    if (_gameDao != null) {
      return _gameDao;
    } else {
      synchronized(this) {
        if(_gameDao == null) {
          _gameDao = new GameDaoImpl(this);
        }
        return _gameDao;
      }
    }
  }
}

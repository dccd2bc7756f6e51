/*
 * Concrete Room database behind AppDatabase. It supplies the SQLite open helper that creates,
 * checks and opens the Tether table, plus an invalidation tracker for that table, a full wipe and
 * a lazily built TetherDao. Room calls createOpenHelper when the database is first opened. The
 * RoomOpenHelper delegate then runs createAllTables for a new file, validateMigration after a
 * version change and onOpen on every open.
 */
package com.lorlerex.backgroundbeacontracker.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // volatile so that the double-checked creation in tetherDao publishes a fully built instance to
  // other threads.
  private volatile TetherDao _tetherDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 8 must match the @Database version. The two strings that close this call are the
    // identity hashes RoomOpenHelper checks against room_master_table, and a mismatch makes
    // opening fail.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Tether` (`uid` INTEGER NOT NULL, `expirationTime` INTEGER NOT NULL, `carrierFirstname` TEXT, `carrierLastname` TEXT, `beaconId` TEXT, `eddystoneInstance` TEXT, `lastUpdate` INTEGER NOT NULL, `lastWarn` INTEGER NOT NULL, `warningSent` INTEGER, `alertSent` INTEGER, `expiringSent` INTEGER, PRIMARY KEY(`uid`))");
        // Because the index is unique, a second row with the same eddystoneInstance conflicts, and
        // insertAll's REPLACE resolves that by deleting the older row. Rows whose instance is null
        // never conflict, since SQLite treats nulls as distinct in unique indexes.
        _db.execSQL("CREATE UNIQUE INDEX `index_Tether_eddystoneInstance` ON `Tether` (`eddystoneInstance`)");
        // room_master_table keeps the schema identity hash under id 42, so the next open can tell
        // whether the file matches this schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"920a4cd3f9e26cd4e047e3ed69a06d4f\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the Tether table needs dropping, since it is the only entity; Room uses this when
        // it recreates the schema instead of migrating.
        _db.execSQL("DROP TABLE IF EXISTS `Tether`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the RoomDatabase.Callback objects registered on the builder; they run
        // only after the tables exist.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored and the invalidation tracker is set up on it before user
        // callbacks run, so those callbacks see a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Rebuilds the expected Tether schema. In each Column the boolean is NOT NULL and the last
        // number is the primary-key position, 1 for uid and 0 for the rest. Any difference from
        // what TableInfo.read finds, the unique index included, makes opening fail with both
        // descriptions in the message.
        final HashMap<String, TableInfo.Column> _columnsTether = new HashMap<String, TableInfo.Column>(11);
        _columnsTether.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsTether.put("expirationTime", new TableInfo.Column("expirationTime", "INTEGER", true, 0));
        _columnsTether.put("carrierFirstname", new TableInfo.Column("carrierFirstname", "TEXT", false, 0));
        _columnsTether.put("carrierLastname", new TableInfo.Column("carrierLastname", "TEXT", false, 0));
        _columnsTether.put("beaconId", new TableInfo.Column("beaconId", "TEXT", false, 0));
        _columnsTether.put("eddystoneInstance", new TableInfo.Column("eddystoneInstance", "TEXT", false, 0));
        _columnsTether.put("lastUpdate", new TableInfo.Column("lastUpdate", "INTEGER", true, 0));
        _columnsTether.put("lastWarn", new TableInfo.Column("lastWarn", "INTEGER", true, 0));
        _columnsTether.put("warningSent", new TableInfo.Column("warningSent", "INTEGER", false, 0));
        _columnsTether.put("alertSent", new TableInfo.Column("alertSent", "INTEGER", false, 0));
        _columnsTether.put("expiringSent", new TableInfo.Column("expiringSent", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTether = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTether = new HashSet<TableInfo.Index>(1);
        _indicesTether.add(new TableInfo.Index("index_Tether_eddystoneInstance", true, Arrays.asList("eddystoneInstance")));
        final TableInfo _infoTether = new TableInfo("Tether", _columnsTether, _foreignKeysTether, _indicesTether);
        final TableInfo _existingTether = TableInfo.read(_db, "Tether");
        if (! _infoTether.equals(_existingTether)) {
          throw new IllegalStateException("Migration didn't properly handle Tether(com.lorlerex.backgroundbeacontracker.database.Tether).\n"
                  + " Expected:\n" + _infoTether + "\n"
                  + " Found:\n" + _existingTether);
        }
      }
    }, "920a4cd3f9e26cd4e047e3ed69a06d4f", "3c6b8a66f764aefc28bdc386e4916cc1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only Tether is tracked, so observers are notified after writes to that table alone.
    return new InvalidationTracker(this, "Tether");
  }

  @Override
  public void clearAllTables() {
    // Must run off the main thread. The DELETE commits in its own transaction. A full WAL
    // checkpoint then folds the change into the main file, and VACUUM shrinks the file only when
    // no outer transaction is open, since SQLite refuses VACUUM inside one.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Tether`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public TetherDao tetherDao() {
    // The unsynchronised read serves the common case; the synchronized re-check ensures at most
    // one TetherDao_Impl is built.
    if (_tetherDao != null) {
      return _tetherDao;
    } else {
      synchronized(this) {
        if(_tetherDao == null) {
          _tetherDao = new TetherDao_Impl(this);
        }
        return _tetherDao;
      }
    }
  }
}

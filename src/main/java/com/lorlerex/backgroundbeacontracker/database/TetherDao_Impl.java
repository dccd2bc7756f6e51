/*
 * Implements TetherDao against the Tether table. Inserts go through a reusable INSERT OR REPLACE
 * adapter that binds each field by position, and deletes run through a shared prepared statement.
 * The read returns a Maybe that runs the query and maps rows only when subscribed. The Boolean
 * flags travel as nullable integers, 1 or 0, in both directions.
 */
package com.lorlerex.backgroundbeacontracker.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TetherDao_Impl implements TetherDao {
  private final RoomDatabase __db;

  // Holds the compiled insert statement, reused across calls.
  private final EntityInsertionAdapter __insertionAdapterOfTether;

  // Hands out one compiled DELETE, which deleteOldTetherList must release after each use.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOldTetherList;

  public TetherDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTether = new EntityInsertionAdapter<Tether>(__db) {
      @Override
      public String createQuery() {
        // This column order fixes the bind positions 1 to 11 used in bind below, so adding or
        // moving a column means changing both.
        return "INSERT OR REPLACE INTO `Tether`(`uid`,`expirationTime`,`carrierFirstname`,`carrierLastname`,`beaconId`,`eddystoneInstance`,`lastUpdate`,`lastWarn`,`warningSent`,`alertSent`,`expiringSent`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Tether value) {
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.expirationTime);
        // Nulls go through bindNull because bindString rejects a null argument.
        if (value.carrierFirstname == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.carrierFirstname);
        }
        if (value.carrierLastname == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.carrierLastname);
        }
        if (value.beaconId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.beaconId);
        }
        if (value.eddystoneInstance == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.eddystoneInstance);
        }
        stmt.bindLong(7, value.lastUpdate);
        stmt.bindLong(8, value.lastWarn);
        // Three-state mapping: null stays NULL, true becomes 1 and false becomes 0; for example,
        // warningSent set to false binds 0 at position 9.
        final Integer _tmp;
        if (value.warningSent == null) {
          _tmp = null;
        } else {
          _tmp = value.warningSent ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp);
        }
        final Integer _tmp_1;
        if (value.alertSent == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.alertSent ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_1);
        }
        final Integer _tmp_2;
        if (value.expiringSent == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.expiringSent ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_2);
        }
      }
    };
    this.__preparedStmtOfDeleteOldTetherList = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tether";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<Tether> tetherList) {
    // The whole list goes in one transaction, so a failure partway leaves none of it inserted.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTether.insert(tetherList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteOldTetherList() {
    // Acquired before the transaction and released in finally, so the shared statement is returned
    // even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldTetherList.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOldTetherList.release(_stmt);
    }
  }

  @Override
  public Maybe<List<Tether>> getCurrentTetherList() {
    final String _sql = "SELECT * FROM tether";
    // No bind arguments. The statement is prepared now but runs only when the Maybe is subscribed,
    // on whatever thread the subscriber uses.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<Tether>>() {
      @Override
      public List<Tether> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Indices are looked up by name, so the mapping does not depend on the column order of
          // SELECT *; a missing column throws IllegalArgumentException.
          final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
          final int _cursorIndexOfExpirationTime = _cursor.getColumnIndexOrThrow("expirationTime");
          final int _cursorIndexOfCarrierFirstname = _cursor.getColumnIndexOrThrow("carrierFirstname");
          final int _cursorIndexOfCarrierLastname = _cursor.getColumnIndexOrThrow("carrierLastname");
          final int _cursorIndexOfBeaconId = _cursor.getColumnIndexOrThrow("beaconId");
          final int _cursorIndexOfEddystoneInstance = _cursor.getColumnIndexOrThrow("eddystoneInstance");
          final int _cursorIndexOfLastUpdate = _cursor.getColumnIndexOrThrow("lastUpdate");
          final int _cursorIndexOfLastWarn = _cursor.getColumnIndexOrThrow("lastWarn");
          final int _cursorIndexOfWarningSent = _cursor.getColumnIndexOrThrow("warningSent");
          final int _cursorIndexOfAlertSent = _cursor.getColumnIndexOrThrow("alertSent");
          final int _cursorIndexOfExpiringSent = _cursor.getColumnIndexOrThrow("expiringSent");
          // An empty table yields an empty list, not null, so Maybe.fromCallable emits it as a
          // success rather than completing empty.
          final List<Tether> _result = new ArrayList<Tether>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Tether _item;
            _item = new Tether();
            _item.uid = _cursor.getInt(_cursorIndexOfUid);
            _item.expirationTime = _cursor.getLong(_cursorIndexOfExpirationTime);
            _item.carrierFirstname = _cursor.getString(_cursorIndexOfCarrierFirstname);
            _item.carrierLastname = _cursor.getString(_cursorIndexOfCarrierLastname);
            _item.beaconId = _cursor.getString(_cursorIndexOfBeaconId);
            _item.eddystoneInstance = _cursor.getString(_cursorIndexOfEddystoneInstance);
            _item.lastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
            _item.lastWarn = _cursor.getLong(_cursorIndexOfLastWarn);
            final Integer _tmp;
            // isNull is checked first because getInt returns 0 for NULL, which would turn an unset
            // flag into false.
            if (_cursor.isNull(_cursorIndexOfWarningSent)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfWarningSent);
            }
            // Any non-zero value reads back as true: a stored 1 gives true, 0 gives false and NULL
            // gives null.
            _item.warningSent = _tmp == null ? null : _tmp != 0;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfAlertSent)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfAlertSent);
            }
            _item.alertSent = _tmp_1 == null ? null : _tmp_1 != 0;
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfExpiringSent)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfExpiringSent);
            }
            _item.expiringSent = _tmp_2 == null ? null : _tmp_2 != 0;
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed even when mapping throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query object is returned to Room's pool only when this callable is
        // garbage-collected, because the Maybe may be subscribed more than once and each
        // subscription reuses it.
        _statement.release();
      }
    });
  }
}

/*
 * Room-backed implementation of SafePlaceDogDao over one RoomDatabase. Insert and update go
 * through entity adapters that compile their SQL once and bind entity fields. The two deletes
 * reuse SharedSQLiteStatement objects, acquired and released on each call. The lookup builds a
 * pooled RoomSQLiteQuery and maps the first cursor row back to a SafePlaceDogEntity. Every write
 * runs inside its own transaction.
 */
package tordevik.com.android.db.daos;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import tordevik.com.android.db.entities.SafePlaceDogEntity;

import java.util.Collections;
import java.util.List;

public final class SafePlaceDogDao_Impl implements SafePlaceDogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SafePlaceDogEntity> __insertionAdapterOfSafePlaceDogEntity;

  private final EntityDeletionOrUpdateAdapter<SafePlaceDogEntity> __updateAdapterOfSafePlaceDogEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAssociation;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllAssociationOfSafePlace;

  public SafePlaceDogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSafePlaceDogEntity = new EntityInsertionAdapter<SafePlaceDogEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new rowid: an entity from
        // the constructor (id 0) gets a fresh key, while id 7 replaces row 7.
        return "INSERT OR REPLACE INTO `safe_places_dogs` (`id`,`dog_slug`,`safe_place_slug`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SafePlaceDogEntity value) {
        // Binding indices must follow the column list in createQuery: 1 id, 2 dog_slug, 3
        // safe_place_slug.
        stmt.bindLong(1, value.id);
        if (value.dogSlug == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.dogSlug);
        }
        if (value.safePlaceSlug == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.safePlaceSlug);
        }
      }
    };
    this.__updateAdapterOfSafePlaceDogEntity = new EntityDeletionOrUpdateAdapter<SafePlaceDogEntity>(__db) {
      @Override
      public String createQuery() {
        // The row is located by its id, so parameter 4 repeats the id, and an entity whose id
        // matches no row changes nothing.
        return "UPDATE OR ABORT `safe_places_dogs` SET `id` = ?,`dog_slug` = ?,`safe_place_slug` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SafePlaceDogEntity value) {
        stmt.bindLong(1, value.id);
        if (value.dogSlug == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.dogSlug);
        }
        if (value.safePlaceSlug == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.safePlaceSlug);
        }
        stmt.bindLong(4, value.id);
      }
    };
    // Shared statements are compiled once and reused; each acquire must be paired with a release
    // so the next call can take the cached statement.
    this.__preparedStmtOfDeleteAssociation = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM safe_places_dogs WHERE safe_place_slug = ? AND dog_slug = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllAssociationOfSafePlace = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM safe_places_dogs WHERE safe_place_slug = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final SafePlaceDogEntity item) {
    // Fails fast when called from inside a suspending transaction, where this blocking call is not
    // allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSafePlaceDogEntity.insert(item);
      // If insert throws, this line is skipped and endTransaction rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<SafePlaceDogEntity> safeplacesDogs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so a failure partway through leaves none of
      // it inserted.
      __insertionAdapterOfSafePlaceDogEntity.insert(safeplacesDogs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final SafePlaceDogEntity item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the UPDATE; the count of changed rows it returns is dropped.
      __updateAdapterOfSafePlaceDogEntity.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAssociation(final String safePlaceSlug, final String dogSlug) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAssociation.acquire();
    // The parameter order follows this SQL, with the safe-place slug first and then the dog slug,
    // which is the reverse of findByDogSlugAndSafePlaceSlug.
    int _argIndex = 1;
    // A null slug binds NULL, and "= NULL" is never true in SQL, so no row is deleted.
    if (safePlaceSlug == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, safePlaceSlug);
    }
    _argIndex = 2;
    if (dogSlug == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, dogSlug);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The release runs after the transaction ends, even on failure, so the statement can be
      // reused.
      __preparedStmtOfDeleteAssociation.release(_stmt);
    }
  }

  @Override
  public void deleteAllAssociationOfSafePlace(final String safePlaceSlug) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllAssociationOfSafePlace.acquire();
    int _argIndex = 1;
    if (safePlaceSlug == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, safePlaceSlug);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllAssociationOfSafePlace.release(_stmt);
    }
  }

  @Override
  public SafePlaceDogEntity findByDogSlugAndSafePlaceSlug(final String dogslug,
      final String safePlaceSlug) {
    final String _sql = "SELECT * FROM safe_places_dogs WHERE dog_slug = ? AND safe_place_slug = ? LIMIT 1";
    // acquire takes the SQL and its argument count (2) and may hand back a pooled object, which is
    // why release must run in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (dogslug == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, dogslug);
    }
    _argIndex = 2;
    if (safePlaceSlug == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, safePlaceSlug);
    }
    __db.assertNotSuspendingTransaction();
    // The third argument asks for no cursor copy, and no cancellation signal is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are resolved by name once; a missing column throws instead of reading the
      // wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDogSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "dog_slug");
      final int _cursorIndexOfSafePlaceSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "safe_place_slug");
      final SafePlaceDogEntity _result;
      // Only the first row is read, and when nothing matches the method returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpDogSlug;
        if (_cursor.isNull(_cursorIndexOfDogSlug)) {
          _tmpDogSlug = null;
        } else {
          _tmpDogSlug = _cursor.getString(_cursorIndexOfDogSlug);
        }
        final String _tmpSafePlaceSlug;
        if (_cursor.isNull(_cursorIndexOfSafePlaceSlug)) {
          _tmpSafePlaceSlug = null;
        } else {
          _tmpSafePlaceSlug = _cursor.getString(_cursorIndexOfSafePlaceSlug);
        }
        // The constructor takes only the slugs, so id is assigned afterwards from the row.
        _result = new SafePlaceDogEntity(_tmpDogSlug,_tmpSafePlaceSlug);
        _result.id = _cursor.getInt(_cursorIndexOfId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed because every column is an int or a String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

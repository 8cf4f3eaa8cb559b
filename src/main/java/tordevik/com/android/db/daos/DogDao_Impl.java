/*
 * Stores and reads DogEntity rows in the SQLite table dogs through a RoomDatabase, implementing
 * DogDao. The constructor builds three statement adapters once: insert-or-replace, delete by id,
 * and full-row update. Each write method runs one of these adapters inside its own transaction.
 * Every read takes a pooled RoomSQLiteQuery, binds its arguments and maps each cursor row to a
 * DogEntity with the same column-by-column routine, joining the two location columns into one
 * Coordinate and turning the integer flag into a boolean. Blocking reads run and release their
 * statement at once, while the Maybe and LiveData reads keep the bound statement inside a Callable
 * that runs later, on each subscription or each change to the dogs table.
 */
package tordevik.com.android.db.daos;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import tordevik.com.android.db.entities.Coordinate;
import tordevik.com.android.db.entities.DogEntity;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Writes address columns by position and reads address them by name. The placeholder order in each
 * adapter query and the bind indexes must therefore change together, while the read side fails at
 * once if a named column is missing from a result.
 */
@SuppressWarnings("unchecked")
public final class DogDao_Impl implements DogDao {
  /**
   * The one database behind every adapter and query. It owns the connection, the transactions and
   * the invalidation tracker that findBySlugLive relies on.
   */
  private final RoomDatabase __db;

  /**
   * Built once and reused for every insert. It binds all 17 columns of a DogEntity into an INSERT
   * OR REPLACE statement, so an entity whose id is already stored replaces that row instead of
   * failing with a conflict.
   */
  private final EntityInsertionAdapter<DogEntity> __insertionAdapterOfDogEntity;

  /**
   * Deletes by primary key alone; no other field of the entity passed in takes part in matching.
   */
  private final EntityDeletionOrUpdateAdapter<DogEntity> __deletionAdapterOfDogEntity;

  /**
   * Overwrites all 17 columns of the row whose id equals the entity's id, using UPDATE OR ABORT
   * semantics.
   */
  private final EntityDeletionOrUpdateAdapter<DogEntity> __updateAdapterOfDogEntity;

  /**
   * Only stores the database and creates the three adapters; no SQL runs until a DAO method is
   * called, so building this object is cheap and has no side effects on the data.
   */
  public DogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter compiles the text from createQuery and reuses that statement for later inserts,
    // so createQuery and bind must always describe the same 17 columns in the same order.
    this.__insertionAdapterOfDogEntity = new EntityInsertionAdapter<DogEntity>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 is stored as NULL so SQLite assigns a new row id
        return "INSERT OR REPLACE INTO `dogs` (`id`,`name`,`slug`,`bluetooth_id`,`status`,`hardware_version`,`firmware_version`,`target_firmware_version`,`safe_place_updated_at`,`iccid`,`imei`,`serial_number`,`associated_partner`,`complementary_available`,`complementary_duration_months`,`last_location_lat`,`last_location_lng`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Positions follow the column list in createQuery. 1 is id, 2 to 4 are name, slug and
      // bluetooth_id, and 5 is status. 6 to 13 are the version, iccid, imei, serial and partner
      // strings, 14 and 15 the complementary pair, and 16 and 17 the location. Each nullable
      // String goes through bindNull when it is null and through bindString otherwise.
      @Override
      public void bind(SupportSQLiteStatement stmt, DogEntity value) {
        // A non-zero id names the row to write, so inserting an entity with a stored id such as 7
        // overwrites row 7 in place rather than adding a second row.
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.slug == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.slug);
        }
        if (value.bluetoothId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.bluetoothId);
        }
        // status and the two complementary fields are primitives and cannot be null, so they are
        // bound directly with no null branch.
        stmt.bindLong(5, value.status);
        if (value.hardwareVersion == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.hardwareVersion);
        }
        if (value.firmwareVersion == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.firmwareVersion);
        }
        if (value.targetFirmwareVersion == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.targetFirmwareVersion);
        }
        if (value.safePlaceUpdateAt == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.safePlaceUpdateAt);
        }
        if (value.iccid == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.iccid);
        }
        if (value.imei == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.imei);
        }
        if (value.serial_number == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.serial_number);
        }
        if (value.associated_partner == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.associated_partner);
        }
        final int _tmp;
        // SQLite has no boolean type, so the flag is stored as an integer, true as 1 and false as
        // 0; the reads turn any non-zero value back into true.
        _tmp = value.complementary_available ? 1 : 0;
        stmt.bindLong(14, _tmp);
        stmt.bindLong(15, value.complementary_duration_months);
        // Reading the field once into a local keeps the null check and both getter calls on the
        // same Coordinate object.
        final Coordinate _tmpLastLocation = value.lastLocation;
        // One Coordinate is spread over two columns. A missing location writes NULL to both, which
        // is exactly the case the reads turn back into a null lastLocation.
        if (_tmpLastLocation != null) {
          stmt.bindDouble(16, _tmpLastLocation.getLat());
          stmt.bindDouble(17, _tmpLastLocation.getLng());
        } else {
          stmt.bindNull(16);
          stmt.bindNull(17);
        }
      }
    };
    // Deletion needs only the key, so its statement has a single placeholder and bind writes a
    // single value.
    this.__deletionAdapterOfDogEntity = new EntityDeletionOrUpdateAdapter<DogEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `dogs` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DogEntity value) {
        // An id with no matching row deletes nothing and raises no error; the caller gets no
        // signal either way because delete drops the count.
        stmt.bindLong(1, value.id);
      }
    };
    // UPDATE OR ABORT makes a constraint violation undo this statement and throw. In update that
    // skips setTransactionSuccessful, so the whole transaction rolls back.
    this.__updateAdapterOfDogEntity = new EntityDeletionOrUpdateAdapter<DogEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `dogs` SET `id` = ?,`name` = ?,`slug` = ?,`bluetooth_id` = ?,`status` = ?,`hardware_version` = ?,`firmware_version` = ?,`target_firmware_version` = ?,`safe_place_updated_at` = ?,`iccid` = ?,`imei` = ?,`serial_number` = ?,`associated_partner` = ?,`complementary_available` = ?,`complementary_duration_months` = ?,`last_location_lat` = ?,`last_location_lng` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DogEntity value) {
        // Positions 1 to 17 mirror the insert binding exactly. Only position 18, the key for the
        // WHERE clause, is extra.
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.slug == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.slug);
        }
        if (value.bluetoothId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.bluetoothId);
        }
        stmt.bindLong(5, value.status);
        if (value.hardwareVersion == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.hardwareVersion);
        }
        if (value.firmwareVersion == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.firmwareVersion);
        }
        if (value.targetFirmwareVersion == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.targetFirmwareVersion);
        }
        if (value.safePlaceUpdateAt == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.safePlaceUpdateAt);
        }
        if (value.iccid == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.iccid);
        }
        if (value.imei == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.imei);
        }
        if (value.serial_number == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.serial_number);
        }
        if (value.associated_partner == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.associated_partner);
        }
        final int _tmp;
        _tmp = value.complementary_available ? 1 : 0;
        stmt.bindLong(14, _tmp);
        stmt.bindLong(15, value.complementary_duration_months);
        final Coordinate _tmpLastLocation = value.lastLocation;
        if (_tmpLastLocation != null) {
          stmt.bindDouble(16, _tmpLastLocation.getLat());
          stmt.bindDouble(17, _tmpLastLocation.getLng());
        } else {
          stmt.bindNull(16);
          stmt.bindNull(17);
        }
        // The same id is bound for the WHERE clause, so the SET of id at position 1 rewrites the
        // value the row already has; an update can never move a row to another key. If no row has
        // this id, nothing changes and no error is raised.
        stmt.bindLong(18, value.id);
      }
    };
  }

  /**
   * Writes one dog in its own transaction and returns the row id SQLite reports for the written
   * row. The entity's own id field is not set from that result, so a caller that needs the
   * assigned id must use the return value.
   */
  @Override
  public long insert(final DogEntity dog) {
    // Fails if called while a suspending Room transaction is open, instead of letting this
    // blocking call wait on a connection that transaction holds.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the statement throws, setTransactionSuccessful is skipped and the endTransaction in
      // finally rolls the insert back before the exception reaches the caller.
      final long _result = __insertionAdapterOfDogEntity.insertAndReturnId(dog);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Always ends the transaction, committing only when it was marked successful just above.
      __db.endTransaction();
    }
  }

  /**
   * Writes all entities in one transaction, so if any row fails, the rows written earlier in the
   * same call roll back with it. An empty array simply commits an empty transaction.
   */
  @Override
  public void insertAll(final DogEntity... dogs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Entities are bound and executed in array order, so when two entries share a non-zero id,
      // the later one replaces the earlier.
      __insertionAdapterOfDogEntity.insert(dogs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes the row whose id equals dog.id inside a transaction; the affected-row count that
   * handle returns is dropped, so a missing row goes unnoticed.
   */
  @Override
  public void delete(final DogEntity dog) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Only dog.id is read from the entity, so an instance with stale or empty other fields still
      // deletes the right row.
      __deletionAdapterOfDogEntity.handle(dog);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Writes every column of dog over the stored row with the same id. A dog that was never inserted
   * updates nothing and reports nothing, because handle's count is dropped.
   */
  @Override
  public void update(final DogEntity dog) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Any exception from UPDATE OR ABORT leaves the transaction unmarked, so the finally block
      // rolls it back.
      __updateAdapterOfDogEntity.handle(dog);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Reads the whole table on the calling thread and returns a new list. The list is empty for an
   * empty table and never null, in whatever order SQLite yields rows, since the query has no ORDER
   * BY.
   */
  @Override
  public List<DogEntity> getAll() {
    final String _sql = "SELECT * FROM dogs";
    // Takes a pooled statement with zero arguments; the finally block releases it so the pool can
    // hand it out again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false flag asks DBUtil for the cursor as returned, without copying it, so this method
    // owns the cursor and must close it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before the loop, not per row. A column missing
      // from the result throws here rather than producing misplaced data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
      final int _cursorIndexOfBluetoothId = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetooth_id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_version");
      final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware_version");
      final int _cursorIndexOfTargetFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "target_firmware_version");
      final int _cursorIndexOfSafePlaceUpdateAt = CursorUtil.getColumnIndexOrThrow(_cursor, "safe_place_updated_at");
      final int _cursorIndexOfIccid = CursorUtil.getColumnIndexOrThrow(_cursor, "iccid");
      final int _cursorIndexOfImei = CursorUtil.getColumnIndexOrThrow(_cursor, "imei");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
      final int _cursorIndexOfAssociatedPartner = CursorUtil.getColumnIndexOrThrow(_cursor, "associated_partner");
      final int _cursorIndexOfComplementaryAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "complementary_available");
      final int _cursorIndexOfComplementaryDurationMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "complementary_duration_months");
      final int _cursorIndexOfLastLocationLat = CursorUtil.getColumnIndexOrThrow(_cursor, "last_location_lat");
      final int _cursorIndexOfLastLocationLng = CursorUtil.getColumnIndexOrThrow(_cursor, "last_location_lng");
      // Sizing the list to getCount avoids regrowth while filling it; an empty table gives a
      // capacity of 0.
      final List<DogEntity> _result = new ArrayList<DogEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DogEntity _item;
        final String _tmpName;
        // Each nullable text column is checked with isNull first, so SQL NULL maps to a Java null
        // explicitly.
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpSlug;
        if (_cursor.isNull(_cursorIndexOfSlug)) {
          _tmpSlug = null;
        } else {
          _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
        }
        final String _tmpBluetoothId;
        if (_cursor.isNull(_cursorIndexOfBluetoothId)) {
          _tmpBluetoothId = null;
        } else {
          _tmpBluetoothId = _cursor.getString(_cursorIndexOfBluetoothId);
        }
        final int _tmpStatus;
        // status has no NULL check. The adapters always bind it from a primitive, so rows they
        // write always hold a number here.
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        final String _tmpHardwareVersion;
        if (_cursor.isNull(_cursorIndexOfHardwareVersion)) {
          _tmpHardwareVersion = null;
        } else {
          _tmpHardwareVersion = _cursor.getString(_cursorIndexOfHardwareVersion);
        }
        final String _tmpFirmwareVersion;
        if (_cursor.isNull(_cursorIndexOfFirmwareVersion)) {
          _tmpFirmwareVersion = null;
        } else {
          _tmpFirmwareVersion = _cursor.getString(_cursorIndexOfFirmwareVersion);
        }
        final String _tmpTargetFirmwareVersion;
        if (_cursor.isNull(_cursorIndexOfTargetFirmwareVersion)) {
          _tmpTargetFirmwareVersion = null;
        } else {
          _tmpTargetFirmwareVersion = _cursor.getString(_cursorIndexOfTargetFirmwareVersion);
        }
        final String _tmpSafePlaceUpdateAt;
        if (_cursor.isNull(_cursorIndexOfSafePlaceUpdateAt)) {
          _tmpSafePlaceUpdateAt = null;
        } else {
          _tmpSafePlaceUpdateAt = _cursor.getString(_cursorIndexOfSafePlaceUpdateAt);
        }
        final String _tmpIccid;
        if (_cursor.isNull(_cursorIndexOfIccid)) {
          _tmpIccid = null;
        } else {
          _tmpIccid = _cursor.getString(_cursorIndexOfIccid);
        }
        final String _tmpImei;
        if (_cursor.isNull(_cursorIndexOfImei)) {
          _tmpImei = null;
        } else {
          _tmpImei = _cursor.getString(_cursorIndexOfImei);
        }
        final String _tmpSerial_number;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerial_number = null;
        } else {
          _tmpSerial_number = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        final String _tmpAssociated_partner;
        if (_cursor.isNull(_cursorIndexOfAssociatedPartner)) {
          _tmpAssociated_partner = null;
        } else {
          _tmpAssociated_partner = _cursor.getString(_cursorIndexOfAssociatedPartner);
        }
        final boolean _tmpComplementary_available;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfComplementaryAvailable);
        // Any non-zero integer counts as true: a stored 1 gives true, 0 gives false, and a stored
        // 2 would also give true.
        _tmpComplementary_available = _tmp != 0;
        final int _tmpComplementary_duration_months;
        _tmpComplementary_duration_months = _cursor.getInt(_cursorIndexOfComplementaryDurationMonths);
        final Coordinate _tmpLastLocation;
        // lastLocation is null only when both coordinate columns are NULL. If just one is NULL, a
        // Coordinate is still built from the two reads. Rows written by the adapters always have
        // both or neither, so they take one of the two intended paths.
        if (_cursor.isNull(_cursorIndexOfLastLocationLat) && _cursor.isNull(_cursorIndexOfLastLocationLng)) {
          _tmpLastLocation = null;
        } else {
          final double _tmpLastLocationLat;
          _tmpLastLocationLat = _cursor.getDouble(_cursorIndexOfLastLocationLat);
          final double _tmpLastLocationLng;
          _tmpLastLocationLng = _cursor.getDouble(_cursorIndexOfLastLocationLng);
          _tmpLastLocation = new Coordinate(_tmpLastLocationLat,_tmpLastLocationLng);
        }
        // The constructor takes fields in its own order, not the column order: the safe place
        // timestamp and lastLocation come fourth and fifth, before status. Swapping two String
        // arguments here would still compile and quietly misplace data.
        _item = new DogEntity(_tmpName,_tmpSlug,_tmpBluetoothId,_tmpSafePlaceUpdateAt,_tmpLastLocation,_tmpStatus,_tmpHardwareVersion,_tmpFirmwareVersion,_tmpTargetFirmwareVersion,_tmpIccid,_tmpImei,_tmpSerial_number,_tmpAssociated_partner,_tmpComplementary_available,_tmpComplementary_duration_months);
        // id is not a constructor argument, so it is assigned after construction, with the column
        // read as an int.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released on success and on failure alike. After
      // release the statement may serve another query, so nothing here may touch it again.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Blocking lookup by exact slug that returns null when no row matches. With LIMIT 1 and no ORDER
   * BY, if several rows share a slug the one returned is whichever SQLite yields first.
   */
  @Override
  public DogEntity findBySlug(final String slug) {
    final String _sql = "SELECT * FROM dogs WHERE slug = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null slug is bound as NULL, and slug = NULL is never true in SQL, so findBySlug(null)
    // always returns null.
    if (slug == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, slug);
    }
    __db.assertNotSuspendingTransaction();
    // The same uncopied cursor as in getAll; this method closes it in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Looked up by name, so the select-all result may list columns in any order without breaking
      // the mapping.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
      final int _cursorIndexOfBluetoothId = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetooth_id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_version");
      final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware_version");
      final int _cursorIndexOfTargetFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "target_firmware_version");
      final int _cursorIndexOfSafePlaceUpdateAt = CursorUtil.getColumnIndexOrThrow(_cursor, "safe_place_updated_at");
      final int _cursorIndexOfIccid = CursorUtil.getColumnIndexOrThrow(_cursor, "iccid");
      final int _cursorIndexOfImei = CursorUtil.getColumnIndexOrThrow(_cursor, "imei");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
      final int _cursorIndexOfAssociatedPartner = CursorUtil.getColumnIndexOrThrow(_cursor, "associated_partner");
      final int _cursorIndexOfComplementaryAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "complementary_available");
      final int _cursorIndexOfComplementaryDurationMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "complementary_duration_months");
      final int _cursorIndexOfLastLocationLat = CursorUtil.getColumnIndexOrThrow(_cursor, "last_location_lat");
      final int _cursorIndexOfLastLocationLng = CursorUtil.getColumnIndexOrThrow(_cursor, "last_location_lng");
      final DogEntity _result;
      // moveToFirst is false for an empty result, which sends control to the null branch below;
      // only the first row is ever read.
      if(_cursor.moveToFirst()) {
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpSlug;
        if (_cursor.isNull(_cursorIndexOfSlug)) {
          _tmpSlug = null;
        } else {
          _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
        }
        final String _tmpBluetoothId;
        if (_cursor.isNull(_cursorIndexOfBluetoothId)) {
          _tmpBluetoothId = null;
        } else {
          _tmpBluetoothId = _cursor.getString(_cursorIndexOfBluetoothId);
        }
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        final String _tmpHardwareVersion;
        if (_cursor.isNull(_cursorIndexOfHardwareVersion)) {
          _tmpHardwareVersion = null;
        } else {
          _tmpHardwareVersion = _cursor.getString(_cursorIndexOfHardwareVersion);
        }
        final String _tmpFirmwareVersion;
        if (_cursor.isNull(_cursorIndexOfFirmwareVersion)) {
          _tmpFirmwareVersion = null;
        } else {
          _tmpFirmwareVersion = _cursor.getString(_cursorIndexOfFirmwareVersion);
        }
        final String _tmpTargetFirmwareVersion;
        if (_cursor.isNull(_cursorIndexOfTargetFirmwareVersion)) {
          _tmpTargetFirmwareVersion = null;
        } else {
          _tmpTargetFirmwareVersion = _cursor.getString(_cursorIndexOfTargetFirmwareVersion);
        }
        final String _tmpSafePlaceUpdateAt;
        if (_cursor.isNull(_cursorIndexOfSafePlaceUpdateAt)) {
          _tmpSafePlaceUpdateAt = null;
        } else {
          _tmpSafePlaceUpdateAt = _cursor.getString(_cursorIndexOfSafePlaceUpdateAt);
        }
        final String _tmpIccid;
        if (_cursor.isNull(_cursorIndexOfIccid)) {
          _tmpIccid = null;
        } else {
          _tmpIccid = _cursor.getString(_cursorIndexOfIccid);
        }
        final String _tmpImei;
        if (_cursor.isNull(_cursorIndexOfImei)) {
          _tmpImei = null;
        } else {
          _tmpImei = _cursor.getString(_cursorIndexOfImei);
        }
        final String _tmpSerial_number;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerial_number = null;
        } else {
          _tmpSerial_number = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        final String _tmpAssociated_partner;
        if (_cursor.isNull(_cursorIndexOfAssociatedPartner)) {
          _tmpAssociated_partner = null;
        } else {
          _tmpAssociated_partner = _cursor.getString(_cursorIndexOfAssociatedPartner);
        }
        final boolean _tmpComplementary_available;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfComplementaryAvailable);
        // Same integer-to-boolean rule as in getAll: any non-zero value reads as true.
        _tmpComplementary_available = _tmp != 0;
        final int _tmpComplementary_duration_months;
        _tmpComplementary_duration_months = _cursor.getInt(_cursorIndexOfComplementaryDurationMonths);
        final Coordinate _tmpLastLocation;
        // Same rule as getAll: only both columns NULL give a null location.
        if (_cursor.isNull(_cursorIndexOfLastLocationLat) && _cursor.isNull(_cursorIndexOfLastLocationLng)) {
          _tmpLastLocation = null;
        } else {
          final double _tmpLastLocationLat;
          _tmpLastLocationLat = _cursor.getDouble(_cursorIndexOfLastLocationLat);
          final double _tmpLastLocationLng;
          _tmpLastLocationLng = _cursor.getDouble(_cursorIndexOfLastLocationLng);
          _tmpLastLocation = new Coordinate(_tmpLastLocationLat,_tmpLastLocationLng);
        }
        // Argument order matches the other reads exactly; the constructor's order, not the column
        // order, decides where each value lands.
        _result = new DogEntity(_tmpName,_tmpSlug,_tmpBluetoothId,_tmpSafePlaceUpdateAt,_tmpLastLocation,_tmpStatus,_tmpHardwareVersion,_tmpFirmwareVersion,_tmpTargetFirmwareVersion,_tmpIccid,_tmpImei,_tmpSerial_number,_tmpAssociated_partner,_tmpComplementary_available,_tmpComplementary_duration_months);
        // As in getAll, id is set after construction because the constructor does not take it.
        _result.id = _cursor.getInt(_cursorIndexOfId);
      } else {
        // No matching slug gives null rather than an exception, so callers must check the result.
        _result = null;
      }
      return _result;
    } finally {
      // Closing and releasing here means the returned entity holds no reference to the cursor or
      // the pooled statement.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same query as findBySlug, but deferred: nothing touches the database until the Maybe is
   * subscribed, and the query runs again on every subscription. A match emits one DogEntity. No
   * match makes the callable return null, which Maybe.fromCallable turns into completion without a
   * value.
   */
  @Override
  public Maybe<DogEntity> getDogBySlug(final String slug) {
    final String _sql = "SELECT * FROM dogs WHERE slug = ? LIMIT 1";
    // The statement is acquired and bound now, on the caller's thread, and kept by the Callable,
    // so every later run searches for this same slug.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // As in findBySlug, a null slug binds NULL and makes every run complete empty.
    if (slug == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, slug);
    }
    // The query runs on whichever thread subscribes, which the caller chooses through its Rx
    // schedulers; this class picks none.
    return Maybe.fromCallable(new Callable<DogEntity>() {
      @Override
      public DogEntity call() throws Exception {
        // Only the cursor is closed per run. The statement outlives the run because a later
        // subscription must execute it again.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up again on every run, since each run gets a fresh cursor.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
          final int _cursorIndexOfBluetoothId = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetooth_id");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_version");
          final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware_version");
          final int _cursorIndexOfTargetFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "target_firmware_version");
          final int _cursorIndexOfSafePlaceUpdateAt = CursorUtil.getColumnIndexOrThrow(_cursor, "safe_place_updated_at");
          final int _cursorIndexOfIccid = CursorUtil.getColumnIndexOrThrow(_cursor, "iccid");
          final int _cursorIndexOfImei = CursorUtil.getColumnIndexOrThrow(_cursor, "imei");
          final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
          final int _cursorIndexOfAssociatedPartner = CursorUtil.getColumnIndexOrThrow(_cursor, "associated_partner");
          final int _cursorIndexOfComplementaryAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "complementary_available");
          final int _cursorIndexOfComplementaryDurationMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "complementary_duration_months");
          final int _cursorIndexOfLastLocationLat = CursorUtil.getColumnIndexOrThrow(_cursor, "last_location_lat");
          final int _cursorIndexOfLastLocationLng = CursorUtil.getColumnIndexOrThrow(_cursor, "last_location_lng");
          final DogEntity _result;
          // moveToFirst decides between emitting a value and completing empty.
          if(_cursor.moveToFirst()) {
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpSlug;
            if (_cursor.isNull(_cursorIndexOfSlug)) {
              _tmpSlug = null;
            } else {
              _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
            }
            final String _tmpBluetoothId;
            if (_cursor.isNull(_cursorIndexOfBluetoothId)) {
              _tmpBluetoothId = null;
            } else {
              _tmpBluetoothId = _cursor.getString(_cursorIndexOfBluetoothId);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpHardwareVersion;
            if (_cursor.isNull(_cursorIndexOfHardwareVersion)) {
              _tmpHardwareVersion = null;
            } else {
              _tmpHardwareVersion = _cursor.getString(_cursorIndexOfHardwareVersion);
            }
            final String _tmpFirmwareVersion;
            if (_cursor.isNull(_cursorIndexOfFirmwareVersion)) {
              _tmpFirmwareVersion = null;
            } else {
              _tmpFirmwareVersion = _cursor.getString(_cursorIndexOfFirmwareVersion);
            }
            final String _tmpTargetFirmwareVersion;
            if (_cursor.isNull(_cursorIndexOfTargetFirmwareVersion)) {
              _tmpTargetFirmwareVersion = null;
            } else {
              _tmpTargetFirmwareVersion = _cursor.getString(_cursorIndexOfTargetFirmwareVersion);
            }
            final String _tmpSafePlaceUpdateAt;
            if (_cursor.isNull(_cursorIndexOfSafePlaceUpdateAt)) {
              _tmpSafePlaceUpdateAt = null;
            } else {
              _tmpSafePlaceUpdateAt = _cursor.getString(_cursorIndexOfSafePlaceUpdateAt);
            }
            final String _tmpIccid;
            if (_cursor.isNull(_cursorIndexOfIccid)) {
              _tmpIccid = null;
            } else {
              _tmpIccid = _cursor.getString(_cursorIndexOfIccid);
            }
            final String _tmpImei;
            if (_cursor.isNull(_cursorIndexOfImei)) {
              _tmpImei = null;
            } else {
              _tmpImei = _cursor.getString(_cursorIndexOfImei);
            }
            final String _tmpSerial_number;
            if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
              _tmpSerial_number = null;
            } else {
              _tmpSerial_number = _cursor.getString(_cursorIndexOfSerialNumber);
            }
            final String _tmpAssociated_partner;
            if (_cursor.isNull(_cursorIndexOfAssociatedPartner)) {
              _tmpAssociated_partner = null;
            } else {
              _tmpAssociated_partner = _cursor.getString(_cursorIndexOfAssociatedPartner);
            }
            final boolean _tmpComplementary_available;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfComplementaryAvailable);
            _tmpComplementary_available = _tmp != 0;
            final int _tmpComplementary_duration_months;
            _tmpComplementary_duration_months = _cursor.getInt(_cursorIndexOfComplementaryDurationMonths);
            final Coordinate _tmpLastLocation;
            if (_cursor.isNull(_cursorIndexOfLastLocationLat) && _cursor.isNull(_cursorIndexOfLastLocationLng)) {
              _tmpLastLocation = null;
            } else {
              final double _tmpLastLocationLat;
              _tmpLastLocationLat = _cursor.getDouble(_cursorIndexOfLastLocationLat);
              final double _tmpLastLocationLng;
              _tmpLastLocationLng = _cursor.getDouble(_cursorIndexOfLastLocationLng);
              _tmpLastLocation = new Coordinate(_tmpLastLocationLat,_tmpLastLocationLng);
            }
            _result = new DogEntity(_tmpName,_tmpSlug,_tmpBluetoothId,_tmpSafePlaceUpdateAt,_tmpLastLocation,_tmpStatus,_tmpHardwareVersion,_tmpFirmwareVersion,_tmpTargetFirmwareVersion,_tmpIccid,_tmpImei,_tmpSerial_number,_tmpAssociated_partner,_tmpComplementary_available,_tmpComplementary_duration_months);
            // Assigned after construction, as in the blocking reads.
            _result.id = _cursor.getInt(_cursorIndexOfId);
          } else {
            // This null becomes an empty Maybe: subscribers see onComplete and never onSuccess.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed even when mapping throws; the exception then reaches the
          // subscriber as onError.
          _cursor.close();
        }
      }

      // The pooled statement goes back to the pool only when this Callable is garbage-collected,
      // because any number of subscriptions may still need it before then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Blocking lookup of one dog by bluetooth_id using LIKE, so the argument acts as a pattern. %
   * and _ inside deviceId are wildcards, and SQLite's default LIKE ignores ASCII case, so 'ab12'
   * matches a stored 'AB12'. Returns null when nothing matches, including for a null deviceId,
   * since LIKE NULL matches no row.
   */
  @Override
  public DogEntity getDogByDeviceId(final String deviceId) {
    // A pattern with wildcards may match several rows; LIMIT 1 keeps only the first one SQLite
    // yields, in no defined order.
    final String _sql = "SELECT * FROM dogs WHERE bluetooth_id LIKE ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    // Same guard as the write methods: a blocking read may not run while a suspending transaction
    // is open.
    __db.assertNotSuspendingTransaction();
    // The cursor is owned here and closed in the finally block below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
      final int _cursorIndexOfBluetoothId = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetooth_id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_version");
      final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware_version");
      final int _cursorIndexOfTargetFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "target_firmware_version");
      final int _cursorIndexOfSafePlaceUpdateAt = CursorUtil.getColumnIndexOrThrow(_cursor, "safe_place_updated_at");
      final int _cursorIndexOfIccid = CursorUtil.getColumnIndexOrThrow(_cursor, "iccid");
      final int _cursorIndexOfImei = CursorUtil.getColumnIndexOrThrow(_cursor, "imei");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
      final int _cursorIndexOfAssociatedPartner = CursorUtil.getColumnIndexOrThrow(_cursor, "associated_partner");
      final int _cursorIndexOfComplementaryAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "complementary_available");
      final int _cursorIndexOfComplementaryDurationMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "complementary_duration_months");
      final int _cursorIndexOfLastLocationLat = CursorUtil.getColumnIndexOrThrow(_cursor, "last_location_lat");
      final int _cursorIndexOfLastLocationLng = CursorUtil.getColumnIndexOrThrow(_cursor, "last_location_lng");
      final DogEntity _result;
      // An empty result skips the mapping and leads to the null return.
      if(_cursor.moveToFirst()) {
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpSlug;
        if (_cursor.isNull(_cursorIndexOfSlug)) {
          _tmpSlug = null;
        } else {
          _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
        }
        final String _tmpBluetoothId;
        if (_cursor.isNull(_cursorIndexOfBluetoothId)) {
          _tmpBluetoothId = null;
        } else {
          _tmpBluetoothId = _cursor.getString(_cursorIndexOfBluetoothId);
        }
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        final String _tmpHardwareVersion;
        if (_cursor.isNull(_cursorIndexOfHardwareVersion)) {
          _tmpHardwareVersion = null;
        } else {
          _tmpHardwareVersion = _cursor.getString(_cursorIndexOfHardwareVersion);
        }
        final String _tmpFirmwareVersion;
        if (_cursor.isNull(_cursorIndexOfFirmwareVersion)) {
          _tmpFirmwareVersion = null;
        } else {
          _tmpFirmwareVersion = _cursor.getString(_cursorIndexOfFirmwareVersion);
        }
        final String _tmpTargetFirmwareVersion;
        if (_cursor.isNull(_cursorIndexOfTargetFirmwareVersion)) {
          _tmpTargetFirmwareVersion = null;
        } else {
          _tmpTargetFirmwareVersion = _cursor.getString(_cursorIndexOfTargetFirmwareVersion);
        }
        final String _tmpSafePlaceUpdateAt;
        if (_cursor.isNull(_cursorIndexOfSafePlaceUpdateAt)) {
          _tmpSafePlaceUpdateAt = null;
        } else {
          _tmpSafePlaceUpdateAt = _cursor.getString(_cursorIndexOfSafePlaceUpdateAt);
        }
        final String _tmpIccid;
        if (_cursor.isNull(_cursorIndexOfIccid)) {
          _tmpIccid = null;
        } else {
          _tmpIccid = _cursor.getString(_cursorIndexOfIccid);
        }
        final String _tmpImei;
        if (_cursor.isNull(_cursorIndexOfImei)) {
          _tmpImei = null;
        } else {
          _tmpImei = _cursor.getString(_cursorIndexOfImei);
        }
        final String _tmpSerial_number;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerial_number = null;
        } else {
          _tmpSerial_number = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        final String _tmpAssociated_partner;
        if (_cursor.isNull(_cursorIndexOfAssociatedPartner)) {
          _tmpAssociated_partner = null;
        } else {
          _tmpAssociated_partner = _cursor.getString(_cursorIndexOfAssociatedPartner);
        }
        final boolean _tmpComplementary_available;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfComplementaryAvailable);
        _tmpComplementary_available = _tmp != 0;
        final int _tmpComplementary_duration_months;
        _tmpComplementary_duration_months = _cursor.getInt(_cursorIndexOfComplementaryDurationMonths);
        final Coordinate _tmpLastLocation;
        // Both coordinate columns must be NULL for a null location; one NULL alone still yields a
        // Coordinate.
        if (_cursor.isNull(_cursorIndexOfLastLocationLat) && _cursor.isNull(_cursorIndexOfLastLocationLng)) {
          _tmpLastLocation = null;
        } else {
          final double _tmpLastLocationLat;
          _tmpLastLocationLat = _cursor.getDouble(_cursorIndexOfLastLocationLat);
          final double _tmpLastLocationLng;
          _tmpLastLocationLng = _cursor.getDouble(_cursorIndexOfLastLocationLng);
          _tmpLastLocation = new Coordinate(_tmpLastLocationLat,_tmpLastLocationLng);
        }
        // Constructor order again differs from column order; keep it in step with the other reads
        // when DogEntity changes.
        _result = new DogEntity(_tmpName,_tmpSlug,_tmpBluetoothId,_tmpSafePlaceUpdateAt,_tmpLastLocation,_tmpStatus,_tmpHardwareVersion,_tmpFirmwareVersion,_tmpTargetFirmwareVersion,_tmpIccid,_tmpImei,_tmpSerial_number,_tmpAssociated_partner,_tmpComplementary_available,_tmpComplementary_duration_months);
        _result.id = _cursor.getInt(_cursorIndexOfId);
      } else {
        // No match, or a null deviceId, ends here with null.
        _result = null;
      }
      return _result;
    } finally {
      // Cursor closed and statement released on every path, as in the other blocking reads.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Deferred list of dogs linked through safe_places_dogs to safe places whose slug matches a LIKE
   * pattern. The join keys on slug, not on id, so a link row whose dog_slug names no stored dog
   * adds nothing. Each subscription emits a list, empty when nothing matches. The callable never
   * returns null, so this Maybe never completes empty.
   */
  @Override
  public Maybe<List<DogEntity>> getDogsBySafePlaceSlug(final String safePlaceSlug) {
    // dogs.* limits the result to the columns of dogs, so the name lookups below find exactly
    // those. A dog linked to two safe places that both match the pattern, for example 'home%',
    // appears twice.
    final String _sql = "SELECT dogs.* FROM dogs INNER JOIN safe_places_dogs ON dogs.slug = dog_slug WHERE safe_places_dogs.safe_place_slug LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL, which LIKE never matches, so the emitted list is empty.
    if (safePlaceSlug == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, safePlaceSlug);
    }
    // The statement is bound now and reused by every run of this Callable until it is collected.
    return Maybe.fromCallable(new Callable<List<DogEntity>>() {
      @Override
      public List<DogEntity> call() throws Exception {
        // Reads both tables through the join, but the table-level invalidation of findBySlugLive
        // is not involved here; each subscription simply queries again.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
          final int _cursorIndexOfBluetoothId = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetooth_id");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_version");
          final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware_version");
          final int _cursorIndexOfTargetFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "target_firmware_version");
          final int _cursorIndexOfSafePlaceUpdateAt = CursorUtil.getColumnIndexOrThrow(_cursor, "safe_place_updated_at");
          final int _cursorIndexOfIccid = CursorUtil.getColumnIndexOrThrow(_cursor, "iccid");
          final int _cursorIndexOfImei = CursorUtil.getColumnIndexOrThrow(_cursor, "imei");
          final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
          final int _cursorIndexOfAssociatedPartner = CursorUtil.getColumnIndexOrThrow(_cursor, "associated_partner");
          final int _cursorIndexOfComplementaryAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "complementary_available");
          final int _cursorIndexOfComplementaryDurationMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "complementary_duration_months");
          final int _cursorIndexOfLastLocationLat = CursorUtil.getColumnIndexOrThrow(_cursor, "last_location_lat");
          final int _cursorIndexOfLastLocationLng = CursorUtil.getColumnIndexOrThrow(_cursor, "last_location_lng");
          // Capacity taken from the row count of the join, duplicates included.
          final List<DogEntity> _result = new ArrayList<DogEntity>(_cursor.getCount());
          // Each joined row becomes a separate DogEntity; rows for the same dog are not merged.
          while (_cursor.moveToNext()) {
            final DogEntity _item;
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpSlug;
            if (_cursor.isNull(_cursorIndexOfSlug)) {
              _tmpSlug = null;
            } else {
              _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
            }
            final String _tmpBluetoothId;
            if (_cursor.isNull(_cursorIndexOfBluetoothId)) {
              _tmpBluetoothId = null;
            } else {
              _tmpBluetoothId = _cursor.getString(_cursorIndexOfBluetoothId);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpHardwareVersion;
            if (_cursor.isNull(_cursorIndexOfHardwareVersion)) {
              _tmpHardwareVersion = null;
            } else {
              _tmpHardwareVersion = _cursor.getString(_cursorIndexOfHardwareVersion);
            }
            final String _tmpFirmwareVersion;
            if (_cursor.isNull(_cursorIndexOfFirmwareVersion)) {
              _tmpFirmwareVersion = null;
            } else {
              _tmpFirmwareVersion = _cursor.getString(_cursorIndexOfFirmwareVersion);
            }
            final String _tmpTargetFirmwareVersion;
            if (_cursor.isNull(_cursorIndexOfTargetFirmwareVersion)) {
              _tmpTargetFirmwareVersion = null;
            } else {
              _tmpTargetFirmwareVersion = _cursor.getString(_cursorIndexOfTargetFirmwareVersion);
            }
            final String _tmpSafePlaceUpdateAt;
            if (_cursor.isNull(_cursorIndexOfSafePlaceUpdateAt)) {
              _tmpSafePlaceUpdateAt = null;
            } else {
              _tmpSafePlaceUpdateAt = _cursor.getString(_cursorIndexOfSafePlaceUpdateAt);
            }
            final String _tmpIccid;
            if (_cursor.isNull(_cursorIndexOfIccid)) {
              _tmpIccid = null;
            } else {
              _tmpIccid = _cursor.getString(_cursorIndexOfIccid);
            }
            final String _tmpImei;
            if (_cursor.isNull(_cursorIndexOfImei)) {
              _tmpImei = null;
            } else {
              _tmpImei = _cursor.getString(_cursorIndexOfImei);
            }
            final String _tmpSerial_number;
            if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
              _tmpSerial_number = null;
            } else {
              _tmpSerial_number = _cursor.getString(_cursorIndexOfSerialNumber);
            }
            final String _tmpAssociated_partner;
            if (_cursor.isNull(_cursorIndexOfAssociatedPartner)) {
              _tmpAssociated_partner = null;
            } else {
              _tmpAssociated_partner = _cursor.getString(_cursorIndexOfAssociatedPartner);
            }
            final boolean _tmpComplementary_available;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfComplementaryAvailable);
            // Non-zero counts as true, as in every other read.
            _tmpComplementary_available = _tmp != 0;
            final int _tmpComplementary_duration_months;
            _tmpComplementary_duration_months = _cursor.getInt(_cursorIndexOfComplementaryDurationMonths);
            final Coordinate _tmpLastLocation;
            // Only both coordinate columns NULL give a null lastLocation.
            if (_cursor.isNull(_cursorIndexOfLastLocationLat) && _cursor.isNull(_cursorIndexOfLastLocationLng)) {
              _tmpLastLocation = null;
            } else {
              final double _tmpLastLocationLat;
              _tmpLastLocationLat = _cursor.getDouble(_cursorIndexOfLastLocationLat);
              final double _tmpLastLocationLng;
              _tmpLastLocationLng = _cursor.getDouble(_cursorIndexOfLastLocationLng);
              _tmpLastLocation = new Coordinate(_tmpLastLocationLat,_tmpLastLocationLng);
            }
            _item = new DogEntity(_tmpName,_tmpSlug,_tmpBluetoothId,_tmpSafePlaceUpdateAt,_tmpLastLocation,_tmpStatus,_tmpHardwareVersion,_tmpFirmwareVersion,_tmpTargetFirmwareVersion,_tmpIccid,_tmpImei,_tmpSerial_number,_tmpAssociated_partner,_tmpComplementary_available,_tmpComplementary_duration_months);
            // id assigned after construction, as elsewhere.
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _result.add(_item);
          }
          // An empty list is still a value, so subscribers get onSuccess with it rather than
          // onComplete.
          return _result;
        } finally {
          // Only the cursor is closed per run; the statement stays bound for later subscriptions.
          _cursor.close();
        }
      }

      // Returns the statement to the pool once this Callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Deferred list of rows whose hardware_version matches a LIKE pattern and whose status column is
   * 0. The value may be an exact version or a pattern, such as a prefix followed by %, and ASCII
   * case is ignored.
   */
  @Override
  public Maybe<List<DogEntity>> getOwnedDogsByHw(final String hardwareVersion) {
    // status = 0 is fixed in the SQL, so rows with any other status never appear, whatever
    // hardwareVersion is.
    final String _sql = "SELECT * FROM dogs WHERE hardware_version LIKE ? AND status = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument matches no row, because LIKE NULL is never true, and the Maybe then emits an
    // empty list.
    if (hardwareVersion == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, hardwareVersion);
    }
    // Nothing runs until subscription; each subscription reruns the query with the value bound
    // above.
    return Maybe.fromCallable(new Callable<List<DogEntity>>() {
      @Override
      public List<DogEntity> call() throws Exception {
        // A fresh cursor per run, closed in the finally block below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
          final int _cursorIndexOfBluetoothId = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetooth_id");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_version");
          final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware_version");
          final int _cursorIndexOfTargetFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "target_firmware_version");
          final int _cursorIndexOfSafePlaceUpdateAt = CursorUtil.getColumnIndexOrThrow(_cursor, "safe_place_updated_at");
          final int _cursorIndexOfIccid = CursorUtil.getColumnIndexOrThrow(_cursor, "iccid");
          final int _cursorIndexOfImei = CursorUtil.getColumnIndexOrThrow(_cursor, "imei");
          final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
          final int _cursorIndexOfAssociatedPartner = CursorUtil.getColumnIndexOrThrow(_cursor, "associated_partner");
          final int _cursorIndexOfComplementaryAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "complementary_available");
          final int _cursorIndexOfComplementaryDurationMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "complementary_duration_months");
          final int _cursorIndexOfLastLocationLat = CursorUtil.getColumnIndexOrThrow(_cursor, "last_location_lat");
          final int _cursorIndexOfLastLocationLng = CursorUtil.getColumnIndexOrThrow(_cursor, "last_location_lng");
          // The list starts at the exact number of matching rows.
          final List<DogEntity> _result = new ArrayList<DogEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DogEntity _item;
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpSlug;
            if (_cursor.isNull(_cursorIndexOfSlug)) {
              _tmpSlug = null;
            } else {
              _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
            }
            final String _tmpBluetoothId;
            if (_cursor.isNull(_cursorIndexOfBluetoothId)) {
              _tmpBluetoothId = null;
            } else {
              _tmpBluetoothId = _cursor.getString(_cursorIndexOfBluetoothId);
            }
            final int _tmpStatus;
            // status is still read even though the query fixes it at 0, because the shared mapping
            // fills every field.
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpHardwareVersion;
            if (_cursor.isNull(_cursorIndexOfHardwareVersion)) {
              _tmpHardwareVersion = null;
            } else {
              _tmpHardwareVersion = _cursor.getString(_cursorIndexOfHardwareVersion);
            }
            final String _tmpFirmwareVersion;
            if (_cursor.isNull(_cursorIndexOfFirmwareVersion)) {
              _tmpFirmwareVersion = null;
            } else {
              _tmpFirmwareVersion = _cursor.getString(_cursorIndexOfFirmwareVersion);
            }
            final String _tmpTargetFirmwareVersion;
            if (_cursor.isNull(_cursorIndexOfTargetFirmwareVersion)) {
              _tmpTargetFirmwareVersion = null;
            } else {
              _tmpTargetFirmwareVersion = _cursor.getString(_cursorIndexOfTargetFirmwareVersion);
            }
            final String _tmpSafePlaceUpdateAt;
            if (_cursor.isNull(_cursorIndexOfSafePlaceUpdateAt)) {
              _tmpSafePlaceUpdateAt = null;
            } else {
              _tmpSafePlaceUpdateAt = _cursor.getString(_cursorIndexOfSafePlaceUpdateAt);
            }
            final String _tmpIccid;
            if (_cursor.isNull(_cursorIndexOfIccid)) {
              _tmpIccid = null;
            } else {
              _tmpIccid = _cursor.getString(_cursorIndexOfIccid);
            }
            final String _tmpImei;
            if (_cursor.isNull(_cursorIndexOfImei)) {
              _tmpImei = null;
            } else {
              _tmpImei = _cursor.getString(_cursorIndexOfImei);
            }
            final String _tmpSerial_number;
            if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
              _tmpSerial_number = null;
            } else {
              _tmpSerial_number = _cursor.getString(_cursorIndexOfSerialNumber);
            }
            final String _tmpAssociated_partner;
            if (_cursor.isNull(_cursorIndexOfAssociatedPartner)) {
              _tmpAssociated_partner = null;
            } else {
              _tmpAssociated_partner = _cursor.getString(_cursorIndexOfAssociatedPartner);
            }
            final boolean _tmpComplementary_available;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfComplementaryAvailable);
            // Any non-zero stored value reads as true.
            _tmpComplementary_available = _tmp != 0;
            final int _tmpComplementary_duration_months;
            _tmpComplementary_duration_months = _cursor.getInt(_cursorIndexOfComplementaryDurationMonths);
            final Coordinate _tmpLastLocation;
            // lastLocation becomes null only when both coordinate columns are NULL.
            if (_cursor.isNull(_cursorIndexOfLastLocationLat) && _cursor.isNull(_cursorIndexOfLastLocationLng)) {
              _tmpLastLocation = null;
            } else {
              final double _tmpLastLocationLat;
              _tmpLastLocationLat = _cursor.getDouble(_cursorIndexOfLastLocationLat);
              final double _tmpLastLocationLng;
              _tmpLastLocationLng = _cursor.getDouble(_cursorIndexOfLastLocationLng);
              _tmpLastLocation = new Coordinate(_tmpLastLocationLat,_tmpLastLocationLng);
            }
            _item = new DogEntity(_tmpName,_tmpSlug,_tmpBluetoothId,_tmpSafePlaceUpdateAt,_tmpLastLocation,_tmpStatus,_tmpHardwareVersion,_tmpFirmwareVersion,_tmpTargetFirmwareVersion,_tmpIccid,_tmpImei,_tmpSerial_number,_tmpAssociated_partner,_tmpComplementary_available,_tmpComplementary_duration_months);
            // id assigned after construction, as in the other reads.
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _result.add(_item);
          }
          // Always a list, possibly empty, so this Maybe emits onSuccess and never completes
          // empty.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the statement to the pool when this Callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Like getOwnedDogsByHw but matching any of several exact versions instead of one pattern. The
   * SQL text is built on each call, because the number of placeholders depends on the array
   * length.
   */
  @Override
  public Maybe<List<DogEntity>> getOwnedDogsByHws(final String[] hardwareVersions) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The list goes inside IN, so each element is compared with = and wildcards in it have no
    // special meaning.
    _stringBuilder.append("SELECT * FROM dogs WHERE hardware_version IN (");
    final int _inputSize = hardwareVersions.length;
    // appendPlaceholders writes one ? per element, separated by commas. For {"A","B"} the SQL
    // becomes SELECT * FROM dogs WHERE hardware_version IN (?,?) AND status = 0.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND status = 0");
    final String _sql = _stringBuilder.toString();
    // No fixed arguments come before the list, so the argument count is just the array length;
    // acquire uses it to size its bindings.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // Binding positions start at 1 and follow array order, matching the placeholders from left to
    // right.
    int _argIndex = 1;
    for (String _item : hardwareVersions) {
      // A null element binds NULL, and NULL inside an IN list equals nothing, so it adds no
      // matches. Duplicate elements do not duplicate rows.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The statement, built for this exact array length, is kept by the Callable and reused by
    // every subscription.
    return Maybe.fromCallable(new Callable<List<DogEntity>>() {
      @Override
      public List<DogEntity> call() throws Exception {
        // Each run opens a fresh cursor, which the finally block closes.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
          final int _cursorIndexOfBluetoothId = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetooth_id");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_version");
          final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware_version");
          final int _cursorIndexOfTargetFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "target_firmware_version");
          final int _cursorIndexOfSafePlaceUpdateAt = CursorUtil.getColumnIndexOrThrow(_cursor, "safe_place_updated_at");
          final int _cursorIndexOfIccid = CursorUtil.getColumnIndexOrThrow(_cursor, "iccid");
          final int _cursorIndexOfImei = CursorUtil.getColumnIndexOrThrow(_cursor, "imei");
          final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
          final int _cursorIndexOfAssociatedPartner = CursorUtil.getColumnIndexOrThrow(_cursor, "associated_partner");
          final int _cursorIndexOfComplementaryAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "complementary_available");
          final int _cursorIndexOfComplementaryDurationMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "complementary_duration_months");
          final int _cursorIndexOfLastLocationLat = CursorUtil.getColumnIndexOrThrow(_cursor, "last_location_lat");
          final int _cursorIndexOfLastLocationLng = CursorUtil.getColumnIndexOrThrow(_cursor, "last_location_lng");
          // Capacity from the row count of this run's cursor.
          final List<DogEntity> _result = new ArrayList<DogEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DogEntity _item_1;
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpSlug;
            if (_cursor.isNull(_cursorIndexOfSlug)) {
              _tmpSlug = null;
            } else {
              _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
            }
            final String _tmpBluetoothId;
            if (_cursor.isNull(_cursorIndexOfBluetoothId)) {
              _tmpBluetoothId = null;
            } else {
              _tmpBluetoothId = _cursor.getString(_cursorIndexOfBluetoothId);
            }
            final int _tmpStatus;
            // Always 0 here because of the SQL filter, but read anyway by the shared mapping.
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpHardwareVersion;
            if (_cursor.isNull(_cursorIndexOfHardwareVersion)) {
              _tmpHardwareVersion = null;
            } else {
              _tmpHardwareVersion = _cursor.getString(_cursorIndexOfHardwareVersion);
            }
            final String _tmpFirmwareVersion;
            if (_cursor.isNull(_cursorIndexOfFirmwareVersion)) {
              _tmpFirmwareVersion = null;
            } else {
              _tmpFirmwareVersion = _cursor.getString(_cursorIndexOfFirmwareVersion);
            }
            final String _tmpTargetFirmwareVersion;
            if (_cursor.isNull(_cursorIndexOfTargetFirmwareVersion)) {
              _tmpTargetFirmwareVersion = null;
            } else {
              _tmpTargetFirmwareVersion = _cursor.getString(_cursorIndexOfTargetFirmwareVersion);
            }
            final String _tmpSafePlaceUpdateAt;
            if (_cursor.isNull(_cursorIndexOfSafePlaceUpdateAt)) {
              _tmpSafePlaceUpdateAt = null;
            } else {
              _tmpSafePlaceUpdateAt = _cursor.getString(_cursorIndexOfSafePlaceUpdateAt);
            }
            final String _tmpIccid;
            if (_cursor.isNull(_cursorIndexOfIccid)) {
              _tmpIccid = null;
            } else {
              _tmpIccid = _cursor.getString(_cursorIndexOfIccid);
            }
            final String _tmpImei;
            if (_cursor.isNull(_cursorIndexOfImei)) {
              _tmpImei = null;
            } else {
              _tmpImei = _cursor.getString(_cursorIndexOfImei);
            }
            final String _tmpSerial_number;
            if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
              _tmpSerial_number = null;
            } else {
              _tmpSerial_number = _cursor.getString(_cursorIndexOfSerialNumber);
            }
            final String _tmpAssociated_partner;
            if (_cursor.isNull(_cursorIndexOfAssociatedPartner)) {
              _tmpAssociated_partner = null;
            } else {
              _tmpAssociated_partner = _cursor.getString(_cursorIndexOfAssociatedPartner);
            }
            final boolean _tmpComplementary_available;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfComplementaryAvailable);
            // Non-zero reads as true.
            _tmpComplementary_available = _tmp != 0;
            final int _tmpComplementary_duration_months;
            _tmpComplementary_duration_months = _cursor.getInt(_cursorIndexOfComplementaryDurationMonths);
            final Coordinate _tmpLastLocation;
            // Only both coordinate columns NULL give a null lastLocation.
            if (_cursor.isNull(_cursorIndexOfLastLocationLat) && _cursor.isNull(_cursorIndexOfLastLocationLng)) {
              _tmpLastLocation = null;
            } else {
              final double _tmpLastLocationLat;
              _tmpLastLocationLat = _cursor.getDouble(_cursorIndexOfLastLocationLat);
              final double _tmpLastLocationLng;
              _tmpLastLocationLng = _cursor.getDouble(_cursorIndexOfLastLocationLng);
              _tmpLastLocation = new Coordinate(_tmpLastLocationLat,_tmpLastLocationLng);
            }
            _item_1 = new DogEntity(_tmpName,_tmpSlug,_tmpBluetoothId,_tmpSafePlaceUpdateAt,_tmpLastLocation,_tmpStatus,_tmpHardwareVersion,_tmpFirmwareVersion,_tmpTargetFirmwareVersion,_tmpIccid,_tmpImei,_tmpSerial_number,_tmpAssociated_partner,_tmpComplementary_available,_tmpComplementary_duration_months);
            // id set after construction, as elsewhere.
            _item_1.id = _cursor.getInt(_cursorIndexOfId);
            _result.add(_item_1);
          }
          // Emits the list, empty when no version matched.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the statement to the pool once the Callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Observable version of findBySlug. The invalidation tracker reruns the callable on Room's query
   * executor whenever the dogs table is reported changed while the LiveData is active, and posts
   * the new result, or null when no row matches. The false argument runs each query outside a
   * transaction.
   */
  @Override
  public LiveData<DogEntity> findBySlugLive(final String slug) {
    final String _sql = "SELECT * FROM dogs WHERE slug = ? LIMIT 1";
    // Bound once here; every rerun looks up this same slug.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (slug == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, slug);
    }
    // Only dogs is watched, so changes to other tables never refresh this value. Any write to dogs
    // triggers a rerun, even one that touched a different row.
    return __db.getInvalidationTracker().createLiveData(new String[]{"dogs"}, false, new Callable<DogEntity>() {
      @Override
      public DogEntity call() throws Exception {
        // Each rerun gets its own cursor and closes it in the finally block below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
          final int _cursorIndexOfBluetoothId = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetooth_id");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_version");
          final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware_version");
          final int _cursorIndexOfTargetFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "target_firmware_version");
          final int _cursorIndexOfSafePlaceUpdateAt = CursorUtil.getColumnIndexOrThrow(_cursor, "safe_place_updated_at");
          final int _cursorIndexOfIccid = CursorUtil.getColumnIndexOrThrow(_cursor, "iccid");
          final int _cursorIndexOfImei = CursorUtil.getColumnIndexOrThrow(_cursor, "imei");
          final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
          final int _cursorIndexOfAssociatedPartner = CursorUtil.getColumnIndexOrThrow(_cursor, "associated_partner");
          final int _cursorIndexOfComplementaryAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "complementary_available");
          final int _cursorIndexOfComplementaryDurationMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "complementary_duration_months");
          final int _cursorIndexOfLastLocationLat = CursorUtil.getColumnIndexOrThrow(_cursor, "last_location_lat");
          final int _cursorIndexOfLastLocationLng = CursorUtil.getColumnIndexOrThrow(_cursor, "last_location_lng");
          final DogEntity _result;
          // An empty result leads to a null value being posted.
          if(_cursor.moveToFirst()) {
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpSlug;
            if (_cursor.isNull(_cursorIndexOfSlug)) {
              _tmpSlug = null;
            } else {
              _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
            }
            final String _tmpBluetoothId;
            if (_cursor.isNull(_cursorIndexOfBluetoothId)) {
              _tmpBluetoothId = null;
            } else {
              _tmpBluetoothId = _cursor.getString(_cursorIndexOfBluetoothId);
            }
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpHardwareVersion;
            if (_cursor.isNull(_cursorIndexOfHardwareVersion)) {
              _tmpHardwareVersion = null;
            } else {
              _tmpHardwareVersion = _cursor.getString(_cursorIndexOfHardwareVersion);
            }
            final String _tmpFirmwareVersion;
            if (_cursor.isNull(_cursorIndexOfFirmwareVersion)) {
              _tmpFirmwareVersion = null;
            } else {
              _tmpFirmwareVersion = _cursor.getString(_cursorIndexOfFirmwareVersion);
            }
            final String _tmpTargetFirmwareVersion;
            if (_cursor.isNull(_cursorIndexOfTargetFirmwareVersion)) {
              _tmpTargetFirmwareVersion = null;
            } else {
              _tmpTargetFirmwareVersion = _cursor.getString(_cursorIndexOfTargetFirmwareVersion);
            }
            final String _tmpSafePlaceUpdateAt;
            if (_cursor.isNull(_cursorIndexOfSafePlaceUpdateAt)) {
              _tmpSafePlaceUpdateAt = null;
            } else {
              _tmpSafePlaceUpdateAt = _cursor.getString(_cursorIndexOfSafePlaceUpdateAt);
            }
            final String _tmpIccid;
            if (_cursor.isNull(_cursorIndexOfIccid)) {
              _tmpIccid = null;
            } else {
              _tmpIccid = _cursor.getString(_cursorIndexOfIccid);
            }
            final String _tmpImei;
            if (_cursor.isNull(_cursorIndexOfImei)) {
              _tmpImei = null;
            } else {
              _tmpImei = _cursor.getString(_cursorIndexOfImei);
            }
            final String _tmpSerial_number;
            if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
              _tmpSerial_number = null;
            } else {
              _tmpSerial_number = _cursor.getString(_cursorIndexOfSerialNumber);
            }
            final String _tmpAssociated_partner;
            if (_cursor.isNull(_cursorIndexOfAssociatedPartner)) {
              _tmpAssociated_partner = null;
            } else {
              _tmpAssociated_partner = _cursor.getString(_cursorIndexOfAssociatedPartner);
            }
            final boolean _tmpComplementary_available;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfComplementaryAvailable);
            // Non-zero reads as true, as in the other reads.
            _tmpComplementary_available = _tmp != 0;
            final int _tmpComplementary_duration_months;
            _tmpComplementary_duration_months = _cursor.getInt(_cursorIndexOfComplementaryDurationMonths);
            final Coordinate _tmpLastLocation;
            // Only both coordinate columns NULL give a null location.
            if (_cursor.isNull(_cursorIndexOfLastLocationLat) && _cursor.isNull(_cursorIndexOfLastLocationLng)) {
              _tmpLastLocation = null;
            } else {
              final double _tmpLastLocationLat;
              _tmpLastLocationLat = _cursor.getDouble(_cursorIndexOfLastLocationLat);
              final double _tmpLastLocationLng;
              _tmpLastLocationLng = _cursor.getDouble(_cursorIndexOfLastLocationLng);
              _tmpLastLocation = new Coordinate(_tmpLastLocationLat,_tmpLastLocationLng);
            }
            _result = new DogEntity(_tmpName,_tmpSlug,_tmpBluetoothId,_tmpSafePlaceUpdateAt,_tmpLastLocation,_tmpStatus,_tmpHardwareVersion,_tmpFirmwareVersion,_tmpTargetFirmwareVersion,_tmpIccid,_tmpImei,_tmpSerial_number,_tmpAssociated_partner,_tmpComplementary_available,_tmpComplementary_duration_months);
            // id assigned after construction, as in every read.
            _result.id = _cursor.getInt(_cursorIndexOfId);
          } else {
            // null is posted as the LiveData value, so observers must handle a missing dog, for
            // example after it is deleted.
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed; the statement must survive for the next rerun.
          _cursor.close();
        }
      }

      // Releases the statement to the pool when the Callable is garbage-collected, which happens
      // only after the LiveData stops referencing it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Reports that this DAO needs no TypeConverter classes: every column maps to a String, int,
   * long, double, the boolean stored as an integer, or the two parts of a Coordinate, so the list
   * is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

/*
 * Stores cards, their signatures and their sectors in a Room database, and reads them back by
 * serial number and timestamp. The constructor builds one insertion adapter per table plus a
 * shared delete statement. Each write method wraps its adapter call in a transaction that commits
 * only if the insert returns without throwing. Each read acquires a pooled RoomSQLiteQuery, binds
 * its arguments, maps cursor columns by name into entity constructors, and closes the cursor and
 * releases the query in a finally block.
 */
package dice.ccddroidble.repository.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import dice.ccddroidble.data.Carte;
import dice.ccddroidble.data.Sector;
import dice.ccddroidble.data.Signature;
import dice.ccddroidble.utility.Converters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The adapter fields below are raw EntityInsertionAdapter types, so passing entities to their
 * insert calls is unchecked; this annotation silences those warnings.
 */
@SuppressWarnings("unchecked")
public class CarteDao_Impl implements CarteDao {
  /**
   * Every adapter, the shared delete statement and every query method run against this database.
   */
  private final RoomDatabase __db;

  /**
   * Each adapter is built in the constructor around an INSERT OR REPLACE for one table and is
   * reused by the matching insertOrUpdate method.
   */
  private final EntityInsertionAdapter __insertionAdapterOfCarte;

  private final EntityInsertionAdapter __insertionAdapterOfSignature;

  private final EntityInsertionAdapter __insertionAdapterOfSector;

  /**
   * Backs clear(); each acquire of it must be matched by a release, which clear() does in its
   * finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;

  /**
   * Turns a Date into a Long for storage and back again on read; Signature and Sector rows use it
   * for their date column.
   */
  private final Converters __converters = new Converters();

  public CarteDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCarte = new EntityInsertionAdapter<Carte>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: a row with the same key replaces the stored one, so the insertOrUpdate
        // methods here update an existing row (a replaced card's signatures and sectors cascade).
        return "INSERT OR REPLACE INTO `Carte`(`serialNumber`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Carte value) {
        // A missing serial number is written as SQL NULL rather than passed to bindString.
        if (value.getSerialNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSerialNumber());
        }
      }
    };
    this.__insertionAdapterOfSignature = new EntityInsertionAdapter<Signature>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Signature`(`serialNumber`,`date`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Signature value) {
        if (value.getSerialNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSerialNumber());
        }
        final Long _tmp;
        // The converter may return null, and the branch below then stores NULL in the date column.
        // Otherwise the Long it returns is what getSignature and getSectors must later match
        // exactly.
        _tmp = __converters.dateToTimestamp(value.getDate());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
      }
    };
    this.__insertionAdapterOfSector = new EntityInsertionAdapter<Sector>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Sector`(`serialNumber`,`date`,`number`,`id`,`data`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sector value) {
        if (value.getSerialNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSerialNumber());
        }
        final Long _tmp;
        _tmp = __converters.dateToTimestamp(value.getDate());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        // number and id are primitives, so these two columns are always bound and never NULL.
        stmt.bindLong(3, value.getNumber());
        stmt.bindLong(4, value.getId());
        if (value.getData() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getData());
        }
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row of the carte table; this statement names no other table.
        final String _query = "DELETE FROM carte";
        return _query;
      }
    };
  }

  @Override
  public void insertOrUpdateCarte(Carte carte) {
    // setTransactionSuccessful marks the work for commit. If insert throws, that call is skipped,
    // and endTransaction in finally rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCarte.insert(carte);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOrUpdateSignature(Signature signature) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfSignature.insert(signature);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOrUpdateSectors(List<Sector> sectors) {
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so one failing row rolls back the batch. An
      // empty list inserts nothing and commits an empty transaction.
      __insertionAdapterOfSector.insert(sectors);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    // The statement is taken before the transaction opens and released after it ends, in finally,
    // so it goes back to the shared slot even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public Carte get(String serialNumber) {
    // SQLite matches table names regardless of case, so carte here is the same table as `Carte` in
    // the insert.
    final String _sql = "SELECT * FROM carte WHERE serialNumber = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // Binding NULL makes the filter serialNumber = NULL, which SQL never evaluates as true. So
    // get(null) finds no row and returns null.
    if (serialNumber == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, serialNumber);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSerialNumber = _cursor.getColumnIndexOrThrow("serialNumber");
      final Carte _result;
      // Only the first matching row is read; an empty cursor yields null.
      if(_cursor.moveToFirst()) {
        final String _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        _result = new Carte(_tmpSerialNumber);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Signature getSignature(String serialNumber, long date) {
    final String _sql = "SELECT * FROM signature WHERE serialNumber = ? AND date = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (serialNumber == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, serialNumber);
    }
    // The date is compared by exact equality, so the caller must pass the same Long the converter
    // produced when the signature was stored.
    _statement.bindLong(2, date);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSerialNumber = _cursor.getColumnIndexOrThrow("serialNumber");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final Signature _result;
      if(_cursor.moveToFirst()) {
        final String _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        final Date _tmpDate;
        final Long _tmp;
        // getLong would read a NULL column as 0, so NULL is checked first and handed to the
        // converter as a null Long.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = __converters.timestampToDate(_tmp);
        _result = new Signature(_tmpSerialNumber,_tmpDate);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Sector> getSectors(String serialNumber, long date) {
    final String _sql = "SELECT * FROM sector WHERE serialNumber = ? AND date = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (serialNumber == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, serialNumber);
    }
    _statement.bindLong(2, date);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSerialNumber = _cursor.getColumnIndexOrThrow("serialNumber");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
      // The list is sized from the row count. With no match the method returns an empty list, not
      // null.
      final List<Sector> _result = new ArrayList<Sector>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Sector _item;
        final String _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        final Date _tmpDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = __converters.timestampToDate(_tmp);
        final int _tmpNumber;
        _tmpNumber = _cursor.getInt(_cursorIndexOfNumber);
        final short _tmpId;
        // The id column is read back as a short, narrowing the value bound with bindLong on
        // insert.
        _tmpId = _cursor.getShort(_cursorIndexOfId);
        final String _tmpData;
        _tmpData = _cursor.getString(_cursorIndexOfData);
        _item = new Sector(_tmpSerialNumber,_tmpDate,_tmpNumber,_tmpId,_tmpData);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}

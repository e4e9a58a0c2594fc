/*
 * Stores one terminal-configuration row in Room and reads it back. insertOrUpdate binds each
 * TerminalInfo field into an INSERT OR REPLACE inside a transaction, and the shared Converters
 * turns the cartes list into a single string. get selects the whole table and rebuilds the object
 * from the first row, converting that string back into a list. It sets the id after construction
 * because the constructor does not take it.
 */
package dice.ccddroidble.repository.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import dice.ccddroidble.data.TerminalInfo;
import dice.ccddroidble.utility.Converters;

import java.util.List;

/**
 * The adapter field is a raw type, so inserting a TerminalInfo through it is unchecked; this
 * annotation silences that warning.
 */
@SuppressWarnings("unchecked")
public class TerminalInfoDao_Impl implements TerminalInfoDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfTerminalInfo;

  private final Converters __converters = new Converters();

  public TerminalInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTerminalInfo = new EntityInsertionAdapter<TerminalInfo>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `TerminalInfo`(`id`,`cartes`,`keyB`,`motDePasse`,`nBJourDroits`,`url1`,`url2`,`versionApp`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TerminalInfo value) {
        // The id is a primitive and always bound, so saving an object that carries an existing id
        // replaces that row instead of adding one.
        stmt.bindLong(1, value.getId());
        final String _tmp;
        // The string list is flattened into one TEXT column; if the converter returns null, the
        // column is stored as NULL.
        _tmp = __converters.stringFromStringList(value.getCartes());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getKeyB() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getKeyB());
        }
        if (value.getMotDePasse() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMotDePasse());
        }
        // nBJourDroits is a primitive int, so this column is never NULL.
        stmt.bindLong(5, value.getNBJourDroits());
        if (value.getUrl1() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUrl1());
        }
        if (value.getUrl2() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUrl2());
        }
        if (value.getVersionApp() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getVersionApp());
        }
      }
    };
  }

  @Override
  public void insertOrUpdate(TerminalInfo terminalInfo) {
    // The insert commits only if it returns normally; otherwise endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTerminalInfo.insert(terminalInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public TerminalInfo get() {
    // There is no WHERE clause, so if the table holds several rows, only the first the cursor
    // yields is returned.
    final String _sql = "SELECT * FROM terminalinfo";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCartes = _cursor.getColumnIndexOrThrow("cartes");
      final int _cursorIndexOfKeyB = _cursor.getColumnIndexOrThrow("keyB");
      final int _cursorIndexOfMotDePasse = _cursor.getColumnIndexOrThrow("motDePasse");
      final int _cursorIndexOfNBJourDroits = _cursor.getColumnIndexOrThrow("nBJourDroits");
      final int _cursorIndexOfUrl1 = _cursor.getColumnIndexOrThrow("url1");
      final int _cursorIndexOfUrl2 = _cursor.getColumnIndexOrThrow("url2");
      final int _cursorIndexOfVersionApp = _cursor.getColumnIndexOrThrow("versionApp");
      final TerminalInfo _result;
      if(_cursor.moveToFirst()) {
        final List<String> _tmpCartes;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfCartes);
        // getString returns null for a NULL column, and that null goes to the converter unchanged.
        _tmpCartes = __converters.stringListFromString(_tmp);
        final String _tmpKeyB;
        _tmpKeyB = _cursor.getString(_cursorIndexOfKeyB);
        final String _tmpMotDePasse;
        _tmpMotDePasse = _cursor.getString(_cursorIndexOfMotDePasse);
        final int _tmpNBJourDroits;
        _tmpNBJourDroits = _cursor.getInt(_cursorIndexOfNBJourDroits);
        final String _tmpUrl1;
        _tmpUrl1 = _cursor.getString(_cursorIndexOfUrl1);
        final String _tmpUrl2;
        _tmpUrl2 = _cursor.getString(_cursorIndexOfUrl2);
        final String _tmpVersionApp;
        _tmpVersionApp = _cursor.getString(_cursorIndexOfVersionApp);
        _result = new TerminalInfo(_tmpCartes,_tmpKeyB,_tmpMotDePasse,_tmpNBJourDroits,_tmpUrl1,_tmpUrl2,_tmpVersionApp);
        // The constructor has no id parameter, so the stored key is copied in afterwards; without
        // this line the returned object would not carry its row's id.
        _result.setId(_cursor.getInt(_cursorIndexOfId));
      } else {
        // An empty table makes get() return null, so callers must handle a missing configuration.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}

/*
 * Implements AppDatabase on SQLite through Room's open helper. createOpenHelper supplies a
 * delegate that creates four tables, where Carte, Signature and Sector form a chain of cascading
 * deletes. The delegate also stores the schema's identity hash and turns foreign keys on at every
 * open. On migration, validateMigration compares each table's on-disk schema against the expected
 * one. The invalidation tracker watches all four tables, and clearAllTables empties them in one
 * transaction. Each DAO getter creates its DAO lazily, once, under double-checked locking.
 */
package dice.ccddroidble.repository.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import android.os.Build;

import dice.ccddroidble.repository.db.dao.CarteDao;
import dice.ccddroidble.repository.db.dao.CarteDao_Impl;
import dice.ccddroidble.repository.db.dao.TerminalInfoDao;
import dice.ccddroidble.repository.db.dao.TerminalInfoDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  /**
   * volatile lets the unsynchronized first read in the getters see a fully built DAO published by
   * another thread.
   */
  private volatile TerminalInfoDao _terminalInfoDao;

  private volatile CarteDao _carteDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) declares schema version 1. The first hash string passed at the end is the same
    // value createAllTables writes into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TerminalInfo` (`id` INTEGER NOT NULL, `cartes` TEXT NOT NULL, `keyB` TEXT NOT NULL, `motDePasse` TEXT NOT NULL, `nBJourDroits` INTEGER NOT NULL, `url1` TEXT NOT NULL, `url2` TEXT NOT NULL, `versionApp` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Carte` (`serialNumber` TEXT NOT NULL, PRIMARY KEY(`serialNumber`))");
        // Signature is keyed by (serialNumber, date). Deleting a Carte cascades to its signatures,
        // and updates to the parent key take no action.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Signature` (`serialNumber` TEXT NOT NULL, `date` INTEGER NOT NULL, PRIMARY KEY(`serialNumber`, `date`), FOREIGN KEY(`serialNumber`) REFERENCES `Carte`(`serialNumber`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Sector is keyed by (serialNumber, date, number) and points at one Signature. Deleting a
        // Carte therefore removes its Signatures and then their Sectors, as long as foreign_keys
        // is on.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Sector` (`serialNumber` TEXT NOT NULL, `date` INTEGER NOT NULL, `number` INTEGER NOT NULL, `id` INTEGER NOT NULL, `data` TEXT NOT NULL, PRIMARY KEY(`serialNumber`, `date`, `number`), FOREIGN KEY(`serialNumber`, `date`) REFERENCES `Signature`(`serialNumber`, `date`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps a single row, overwritten on each create.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"3ce13a0ce020f27ad91a190ac1c66617\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `TerminalInfo`");
        _db.execSQL("DROP TABLE IF EXISTS `Carte`");
        _db.execSQL("DROP TABLE IF EXISTS `Signature`");
        _db.execSQL("DROP TABLE IF EXISTS `Sector`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered, so the loop is guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before the tracker and the callbacks run, so they can use it.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Column arguments are name, type, notNull and position in the primary key, where 0 means
        // not part of the key. For Sector, for example, serialNumber is 1, date is 2, number is 3
        // and id is 0.
        final HashMap<String, TableInfo.Column> _columnsTerminalInfo = new HashMap<String, TableInfo.Column>(8);
        _columnsTerminalInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTerminalInfo.put("cartes", new TableInfo.Column("cartes", "TEXT", true, 0));
        _columnsTerminalInfo.put("keyB", new TableInfo.Column("keyB", "TEXT", true, 0));
        _columnsTerminalInfo.put("motDePasse", new TableInfo.Column("motDePasse", "TEXT", true, 0));
        _columnsTerminalInfo.put("nBJourDroits", new TableInfo.Column("nBJourDroits", "INTEGER", true, 0));
        _columnsTerminalInfo.put("url1", new TableInfo.Column("url1", "TEXT", true, 0));
        _columnsTerminalInfo.put("url2", new TableInfo.Column("url2", "TEXT", true, 0));
        _columnsTerminalInfo.put("versionApp", new TableInfo.Column("versionApp", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTerminalInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTerminalInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTerminalInfo = new TableInfo("TerminalInfo", _columnsTerminalInfo, _foreignKeysTerminalInfo, _indicesTerminalInfo);
        final TableInfo _existingTerminalInfo = TableInfo.read(_db, "TerminalInfo");
        // Compares the columns, foreign keys and indices. Any difference throws, with the expected
        // and found descriptions in the message.
        if (! _infoTerminalInfo.equals(_existingTerminalInfo)) {
          throw new IllegalStateException("Migration didn't properly handle TerminalInfo(dice.ccddroidble.data.TerminalInfo).\n"
                  + " Expected:\n" + _infoTerminalInfo + "\n"
                  + " Found:\n" + _existingTerminalInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsCarte = new HashMap<String, TableInfo.Column>(1);
        _columnsCarte.put("serialNumber", new TableInfo.Column("serialNumber", "TEXT", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCarte = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCarte = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCarte = new TableInfo("Carte", _columnsCarte, _foreignKeysCarte, _indicesCarte);
        final TableInfo _existingCarte = TableInfo.read(_db, "Carte");
        if (! _infoCarte.equals(_existingCarte)) {
          throw new IllegalStateException("Migration didn't properly handle Carte(dice.ccddroidble.data.Carte).\n"
                  + " Expected:\n" + _infoCarte + "\n"
                  + " Found:\n" + _existingCarte);
        }
        final HashMap<String, TableInfo.Column> _columnsSignature = new HashMap<String, TableInfo.Column>(2);
        _columnsSignature.put("serialNumber", new TableInfo.Column("serialNumber", "TEXT", true, 1));
        _columnsSignature.put("date", new TableInfo.Column("date", "INTEGER", true, 2));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSignature = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, onDelete, onUpdate, the local columns and the
        // referenced columns, and they must match the CREATE statement.
        _foreignKeysSignature.add(new TableInfo.ForeignKey("Carte", "CASCADE", "NO ACTION",Arrays.asList("serialNumber"), Arrays.asList("serialNumber")));
        final HashSet<TableInfo.Index> _indicesSignature = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSignature = new TableInfo("Signature", _columnsSignature, _foreignKeysSignature, _indicesSignature);
        final TableInfo _existingSignature = TableInfo.read(_db, "Signature");
        if (! _infoSignature.equals(_existingSignature)) {
          throw new IllegalStateException("Migration didn't properly handle Signature(dice.ccddroidble.data.Signature).\n"
                  + " Expected:\n" + _infoSignature + "\n"
                  + " Found:\n" + _existingSignature);
        }
        final HashMap<String, TableInfo.Column> _columnsSector = new HashMap<String, TableInfo.Column>(5);
        _columnsSector.put("serialNumber", new TableInfo.Column("serialNumber", "TEXT", true, 1));
        _columnsSector.put("date", new TableInfo.Column("date", "INTEGER", true, 2));
        _columnsSector.put("number", new TableInfo.Column("number", "INTEGER", true, 3));
        _columnsSector.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        _columnsSector.put("data", new TableInfo.Column("data", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSector = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSector.add(new TableInfo.ForeignKey("Signature", "CASCADE", "NO ACTION",Arrays.asList("serialNumber", "date"), Arrays.asList("serialNumber", "date")));
        final HashSet<TableInfo.Index> _indicesSector = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSector = new TableInfo("Sector", _columnsSector, _foreignKeysSector, _indicesSector);
        final TableInfo _existingSector = TableInfo.read(_db, "Sector");
        if (! _infoSector.equals(_existingSector)) {
          throw new IllegalStateException("Migration didn't properly handle Sector(dice.ccddroidble.data.Sector).\n"
                  + " Expected:\n" + _infoSector + "\n"
                  + " Found:\n" + _existingSector);
        }
      }
    }, "3ce13a0ce020f27ad91a190ac1c66617", "7a48604081228ebad489d11fe4b3a145");
    // The database file name comes from the Room configuration, and the delegate above becomes the
    // helper's callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Names the four tables whose writes the tracker reports to observers.
    return new InvalidationTracker(this, "TerminalInfo","Carte","Signature","Sector");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Checks wait until commit, when all four tables are empty, so the delete order cannot
        // trip a constraint partway through.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `TerminalInfo`");
      _db.execSQL("DELETE FROM `Carte`");
      _db.execSQL("DELETE FROM `Signature`");
      _db.execSQL("DELETE FROM `Sector`");
      // Without this mark, endTransaction rolls the deletes back.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // Checkpoints the write-ahead log first. VACUUM runs only when no outer transaction is open,
      // because it cannot run inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public TerminalInfoDao terminalInfoDao() {
    // Fast path with no lock once the DAO exists.
    if (_terminalInfoDao != null) {
      return _terminalInfoDao;
    } else {
      synchronized(this) {
        // Checks again inside the lock so two racing threads still create only one instance.
        if(_terminalInfoDao == null) {
          _terminalInfoDao = new TerminalInfoDao_Impl(this);
        }
        return _terminalInfoDao;
      }
    }
  }

  @Override
  public CarteDao carteDao() {
    if (_carteDao != null) {
      return _carteDao;
    } else {
      synchronized(this) {
        // Same check under the lock as for the TerminalInfo DAO, so only one CarteDao_Impl is
        // created.
        if(_carteDao == null) {
          _carteDao = new CarteDao_Impl(this);
        }
        return _carteDao;
      }
    }
  }
}

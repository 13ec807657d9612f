/*
 * Supplies Room with the apks schema at version 2. It creates the table, checks an opened database
 * against the expected columns, ties the invalidation tracker to the table and hands out a single
 * ApkDaoImpl. createOpenHelper packs these callbacks into a RoomOpenHelper that the configured
 * factory opens, and onOpen stores the opened database. clearAllTables empties the table off the
 * main thread.
 */
package com.jallevia.myapk.fwa.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class MyAPKDb_Impl extends MyAPKDb {
    /**
     * volatile so that a DAO published inside the synchronized block is seen by threads that read
     * it without the lock.
     */
    private volatile ApkDao _apkDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(2) is the schema version. With fallbackToDestructiveMigration set in
        // MyAPKDbHolder, a database at another version with no migration is dropped through
        // dropAllTables and rebuilt by createAllTables.
        RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Column names, types and NOT NULL flags here must match the expectations built in
                // onValidateSchema below, or that check returns false.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `apks` (`data1` TEXT NOT NULL, `data2` TEXT NOT NULL, `data3` TEXT NOT NULL, `data4` TEXT NOT NULL, `data5` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `pkgName` TEXT NOT NULL, `versionCode` INTEGER NOT NULL, `versionName` TEXT NOT NULL, `minSdk` INTEGER NOT NULL, `targetSdk` INTEGER NOT NULL, `filePath` TEXT NOT NULL, `buildType` INTEGER NOT NULL, `size` INTEGER NOT NULL, `lastModify` INTEGER NOT NULL, `fileSource` INTEGER NOT NULL)");
                // Row 42 of room_master_table holds the identity hash, which equals the first hash
                // string passed to RoomOpenHelper below; the two must agree for an opened file to
                // be accepted.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single row 42 however often the tables are created.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '183b02877ca5359826524f1e7ff3aecb')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the apks table is dropped; room_master_table stays.
                _db.execSQL("DROP TABLE IF EXISTS `apks`");
                // mCallbacks may be null, so each listener loop is guarded.
                if (MyAPKDb_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = MyAPKDb_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        MyAPKDb_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            // Only forwards to the registered callbacks; the tables themselves come from
            // createAllTables.
            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (MyAPKDb_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = MyAPKDb_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        MyAPKDb_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The field is assigned before internalInitInvalidationTracker(_db) and the listener loop run, so both see the
                // database already stored.
                MyAPKDb_Impl.this.mDatabase = _db;
                MyAPKDb_Impl.this.internalInitInvalidationTracker(_db);
                if (MyAPKDb_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = MyAPKDb_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        MyAPKDb_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Expected shape of apks. Each Column is (name, type, notNull, primary key
                // position, default, created-from), so only id has key position 1 and all
                // seventeen columns are NOT NULL.
                HashMap<String, TableInfo.Column> _columnsApks = new HashMap<>(17);
                _columnsApks.put("data1", new TableInfo.Column("data1", "TEXT", true, 0, null, 1));
                _columnsApks.put("data2", new TableInfo.Column("data2", "TEXT", true, 0, null, 1));
                _columnsApks.put("data3", new TableInfo.Column("data3", "TEXT", true, 0, null, 1));
                _columnsApks.put("data4", new TableInfo.Column("data4", "TEXT", true, 0, null, 1));
                _columnsApks.put("data5", new TableInfo.Column("data5", "TEXT", true, 0, null, 1));
                _columnsApks.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsApks.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsApks.put("pkgName", new TableInfo.Column("pkgName", "TEXT", true, 0, null, 1));
                _columnsApks.put("versionCode", new TableInfo.Column("versionCode", "INTEGER", true, 0, null, 1));
                _columnsApks.put("versionName", new TableInfo.Column("versionName", "TEXT", true, 0, null, 1));
                _columnsApks.put("minSdk", new TableInfo.Column("minSdk", "INTEGER", true, 0, null, 1));
                _columnsApks.put("targetSdk", new TableInfo.Column("targetSdk", "INTEGER", true, 0, null, 1));
                _columnsApks.put("filePath", new TableInfo.Column("filePath", "TEXT", true, 0, null, 1));
                _columnsApks.put("buildType", new TableInfo.Column("buildType", "INTEGER", true, 0, null, 1));
                _columnsApks.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, 1));
                _columnsApks.put("lastModify", new TableInfo.Column("lastModify", "INTEGER", true, 0, null, 1));
                _columnsApks.put("fileSource", new TableInfo.Column("fileSource", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysApks = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesApks = new HashSet<>(0);
                final TableInfo _infoApks = new TableInfo("apks", _columnsApks, _foreignKeysApks, _indicesApks);
                // Reads the live table's columns, foreign keys and indices, so the comparison
                // covers what is actually on disk.
                final TableInfo _existingApks = TableInfo.read(_db, "apks");
                // Any difference, such as a column that allows NULL, fails validation, and the
                // message lists both shapes.
                if (!_infoApks.equals(_existingApks)) {
                    return new RoomOpenHelper.ValidationResult(false, "apks(com.jallevia.myapk.fwa.db.ApkEntity).\n"
                            + " Expected:\n" + _infoApks + "\n"
                            + " Found:\n" + _existingApks);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "183b02877ca5359826524f1e7ff3aecb", "1705e32df7e88b7af49cfbcab1d5e2d0");
        final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        _sqliteConfigBuilder.name(configuration.name);
        _sqliteConfigBuilder.callback(_openCallback);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
        // The factory from the Room configuration opens the file with this callback, so the schema
        // steps above run when the database is first accessed.
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables or views, so only changes to apks are tracked.
        final HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "apks");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `apks`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction sits in finally, so the transaction closes even when the DELETE
            // fails; the checkpoint and VACUUM come after it.
            super.endTransaction();
            // A FULL checkpoint writes the WAL content back into the main file before VACUUM
            // compacts it.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM can't run inside a transaction, so it is skipped while an outer transaction
            // is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public ApkDao getApkDao() {
        // Fast path without locking once the DAO exists; the second check inside synchronized
        // stops two threads from each building one.
        if (_apkDao != null) {
            return _apkDao;
        } else {
            synchronized(this) {
                if(_apkDao == null) {
                    _apkDao = new ApkDaoImpl(this);
                }
                return _apkDao;
            }
        }
    }
}

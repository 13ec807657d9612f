package com.jallevia.myapk.fwa.db;

import androidx.room.g;
import androidx.room.j;
import androidx.room.l;
import androidx.room.s.e;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete database for the apks table: it creates and checks the table and hands out one shared
 * ApkDao.
 */
public final class MyAPKDb_Impl extends MyAPKDb {
    /**
     * volatile so the unlocked read in getApkDao never sees a partly built instance.
     */
    private volatile ApkDao _apkDao;

    @Override
    protected a.q.a.c_2 a(androidx.room.a_2 configuration) {
        l _openCallback = new l(configuration, new l.a_2(2) {
            @Override
            public void a(a.q.a.b_2 _db) {
                // Column names, types and NOT NULL flags here must match the expectations built in
                // g below, or that check returns false.
                _db.a("CREATE TABLE IF NOT EXISTS `apks` (`data1` TEXT NOT NULL, `data2` TEXT NOT NULL, `data3` TEXT NOT NULL, `data4` TEXT NOT NULL, `data5` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `pkgName` TEXT NOT NULL, `versionCode` INTEGER NOT NULL, `versionName` TEXT NOT NULL, `minSdk` INTEGER NOT NULL, `targetSdk` INTEGER NOT NULL, `filePath` TEXT NOT NULL, `buildType` INTEGER NOT NULL, `size` INTEGER NOT NULL, `lastModify` INTEGER NOT NULL, `fileSource` INTEGER NOT NULL)");
                _db.a("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must stay identical to the first hash string passed to the callback
                // constructor below.
                _db.a("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '183b02877ca5359826524f1e7ff3aecb')");
            }

            @Override
            public void b(a.q.a.b_2 _db) {
                _db.a("DROP TABLE IF EXISTS `apks`");
                // g may be null, so each listener loop is guarded.
                if (MyAPKDb_Impl.this.g != null) {
                    for (int _i = 0, _size = MyAPKDb_Impl.this.g.size(); _i < _size; _i++) {
                        ((j.b_2) MyAPKDb_Impl.this.g.get(_i)).b(_db);
                    }
                }
            }

            @Override
            protected void c(a.q.a.b_2 _db) {
                if (MyAPKDb_Impl.this.g != null) {
                    for (int _i = 0, _size = MyAPKDb_Impl.this.g.size(); _i < _size; _i++) {
                        ((j.b_2) MyAPKDb_Impl.this.g.get(_i)).a(_db);
                    }
                }
            }

            @Override
            public void d(a.q.a.b_2 _db) {
                // The field is assigned before a(_db) and the listener loop run, so both see the
                // database already stored.
                MyAPKDb_Impl.this.a_5 = _db;
                MyAPKDb_Impl.this.a(_db);
                if (MyAPKDb_Impl.this.g != null) {
                    for (int _i = 0, _size = MyAPKDb_Impl.this.g.size(); _i < _size; _i++) {
                        ((j.b_2) MyAPKDb_Impl.this.g.get(_i)).c(_db);
                    }
                }
            }

            @Override
            public void e(a.q.a.b_2 _db) {
            }

            @Override
            public void f(a.q.a.b_2 _db) {
                androidx.room.s.c_2.a(_db);
            }

            @Override
            protected l.b_2 g(a.q.a.b_2 _db) {
                // Seventeen entries, one per column of the CREATE TABLE text; all are NOT NULL and
                // only id carries key position 1.
                HashMap<String, e.a_2> _columnsApks = new HashMap<>(17);
                _columnsApks.put("data1", new e.a_2("data1", "TEXT", true, 0, null, 1));
                _columnsApks.put("data2", new e.a_2("data2", "TEXT", true, 0, null, 1));
                _columnsApks.put("data3", new e.a_2("data3", "TEXT", true, 0, null, 1));
                _columnsApks.put("data4", new e.a_2("data4", "TEXT", true, 0, null, 1));
                _columnsApks.put("data5", new e.a_2("data5", "TEXT", true, 0, null, 1));
                _columnsApks.put("id", new e.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsApks.put("name", new e.a_2("name", "TEXT", true, 0, null, 1));
                _columnsApks.put("pkgName", new e.a_2("pkgName", "TEXT", true, 0, null, 1));
                _columnsApks.put("versionCode", new e.a_2("versionCode", "INTEGER", true, 0, null, 1));
                _columnsApks.put("versionName", new e.a_2("versionName", "TEXT", true, 0, null, 1));
                _columnsApks.put("minSdk", new e.a_2("minSdk", "INTEGER", true, 0, null, 1));
                _columnsApks.put("targetSdk", new e.a_2("targetSdk", "INTEGER", true, 0, null, 1));
                _columnsApks.put("filePath", new e.a_2("filePath", "TEXT", true, 0, null, 1));
                _columnsApks.put("buildType", new e.a_2("buildType", "INTEGER", true, 0, null, 1));
                _columnsApks.put("size", new e.a_2("size", "INTEGER", true, 0, null, 1));
                _columnsApks.put("lastModify", new e.a_2("lastModify", "INTEGER", true, 0, null, 1));
                _columnsApks.put("fileSource", new e.a_2("fileSource", "INTEGER", true, 0, null, 1));
                // Both sets are empty, so the table is expected to have no foreign keys and no
                // indices.
                final HashSet<e.b_2> _foreignKeysApks = new HashSet<>(0);
                final HashSet<e.d> _indicesApks = new HashSet<>(0);
                final e _infoApks = new e("apks", _columnsApks, _foreignKeysApks, _indicesApks);
                final e _existingApks = e.a(_db, "apks");
                // Any difference yields a false result whose message holds both the expected and
                // the found description.
                if (!_infoApks.equals(_existingApks)) {
                    return new l.b_2(false, "apks(com.jallevia.myapk.fwa.db.ApkEntity).\n"
                            + " Expected:\n" + _infoApks + "\n"
                            + " Found:\n" + _existingApks);
                }
                return new l.b_2(true, null);
            }
        }, "183b02877ca5359826524f1e7ff3aecb", "1705e32df7e88b7af49cfbcab1d5e2d0");
        final a.q.a.c_2.b_2.a_2 _sqliteConfigBuilder = a.q.a.c_2.b_2.a(configuration.b);
        _sqliteConfigBuilder.a(configuration.c);
        _sqliteConfigBuilder.a(_openCallback);
        final a.q.a.c_2.b_2 _sqliteConfig = _sqliteConfigBuilder.a();
        return configuration.a.a(_sqliteConfig);
    }

    @Override
    protected g d() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new g(this, _shadowTablesMap, _viewTables, "apks");
    }

    @Override
    public ApkDao getApkDao() {
        // Double-checked: the usual path skips the lock, and the second null test under it stops
        // two threads from each building an ApkDaoImpl.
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

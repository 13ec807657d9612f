package com.jallevia.myapk.fwa.db;

import a.q.a.f;

import android.database.Cursor;

import androidx.room.j;
import androidx.room.m;
import androidx.room.p;

import java.util.ArrayList;
import java.util.List;

/**
 * Statements for the apks table. Column names and bind positions here must follow the table layout
 * created in MyAPKDb_Impl.
 */
public final class ApkDaoImpl implements ApkDao {
    private final j __db;

    private final androidx.room.c_2<ApkEntity> __insertionAdapterOfApkEntity;

    private final androidx.room.b_2<ApkEntity> __deletionAdapterOfApkEntity;

    public ApkDaoImpl(j __db) {
        this.__db = __db;
        this.__insertionAdapterOfApkEntity = new androidx.room.c_2<ApkEntity>(__db) {
            @Override
            public String c() {
                // OR IGNORE skips a row that breaks a constraint instead of failing the statement.
                // nullif(?, 0) turns an id of 0 into NULL, so AUTOINCREMENT picks a fresh id; any
                // other id is stored as given, and one already present is skipped.
                return "INSERT OR IGNORE INTO `apks` (`data1`,`data2`,`data3`,`data4`,`data5`,`id`,`name`,`pkgName`,`versionCode`,`versionName`,`minSdk`,`targetSdk`,`filePath`,`buildType`,`size`,`lastModify`,`fileSource`) VALUES (?,?,?,?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void a(f statement,
                                           ApkEntity value) {
                // Positions follow the column order in the INSERT text: data1 to data5 take 1 to
                // 5, id takes 6, fileSource takes 17. A null string field takes the call with only
                // the position; every such column is declared NOT NULL.
                if (value.getData1() == null) {
                    statement.a(1);
                } else {
                    statement.a(1, value.getData1());
                }
                if (value.getData2() == null) {
                    statement.a(2);
                } else {
                    statement.a(2, value.getData2());
                }
                if (value.getData3() == null) {
                    statement.a(3);
                } else {
                    statement.a(3, value.getData3());
                }
                if (value.getData4() == null) {
                    statement.a(4);
                } else {
                    statement.a(4, value.getData4());
                }
                if (value.getData5() == null) {
                    statement.a(5);
                } else {
                    statement.a(5, value.getData5());
                }
                // Position 6 is the nullif slot, so an entity with id 0 becomes a new row.
                statement.a(6, value.getId());
                if (value.getName() == null) {
                    statement.a(7);
                } else {
                    statement.a(7, value.getName());
                }
                if (value.getPkgName() == null) {
                    statement.a(8);
                } else {
                    statement.a(8, value.getPkgName());
                }
                statement.a(9, value.getVersionCode());
                if (value.getVersionName() == null) {
                    statement.a(10);
                } else {
                    statement.a(10, value.getVersionName());
                }
                statement.a(11, value.getMinSdk());
                statement.a(12, value.getTargetSdk());
                if (value.getFilePath() == null) {
                    statement.a(13);
                } else {
                    statement.a(13, value.getFilePath());
                }
                statement.a(14, value.getBuildType());
                statement.a(15, value.getSize());
                statement.a(16, value.getLastModify());
                statement.a(17, value.getFileSource());
            }
        };
        this.__deletionAdapterOfApkEntity = new androidx.room.b_2<ApkEntity>(__db) {
            @Override
            public String c() {
                // Rows are matched on id alone; every other field of the passed entity is ignored.
                return "DELETE FROM `apks` WHERE `id` = ?";
            }

            @Override
            public void a(f statement,
                                           ApkEntity value) {
                statement.a(1, value.getId());
            }
        };
        // Statement for clearing the table; created but not kept.
        new p(__db) {
            @Override
            public String c() {
                return "Delete from apks";
            }
        };
    }

    @Override
    public ApkEntity findByFilePath(String filePath) {
        // No index is declared on filePath and it is not unique, so several rows may share a path.
        final String _sql = "SELECT * FROM apks where filePath = ?";
        final m _statement = m.b(_sql, 1);
        if (filePath == null) {
            _statement.a(1);
        } else {
            _statement.a(1, filePath);
        }
        __db.b();
        final Cursor _cursor = androidx.room.s.c_2.a(__db, _statement, false, null);
        try {
            final int _cursorIndexOfData1 = androidx.room.s.b_2.a(_cursor, "data1");
            final int _cursorIndexOfData2 = androidx.room.s.b_2.a(_cursor, "data2");
            final int _cursorIndexOfData3 = androidx.room.s.b_2.a(_cursor, "data3");
            final int _cursorIndexOfData4 = androidx.room.s.b_2.a(_cursor, "data4");
            final int _cursorIndexOfData5 = androidx.room.s.b_2.a(_cursor, "data5");
            final int _cursorIndexOfId = androidx.room.s.b_2.a(_cursor, "id");
            final int _cursorIndexOfName = androidx.room.s.b_2.a(_cursor, "name");
            final int _cursorIndexOfPkgName = androidx.room.s.b_2.a(_cursor, "pkgName");
            final int _cursorIndexOfVersionCode = androidx.room.s.b_2.a(_cursor, "versionCode");
            final int _cursorIndexOfVersionName = androidx.room.s.b_2.a(_cursor, "versionName");
            final int _cursorIndexOfMinSdk = androidx.room.s.b_2.a(_cursor, "minSdk");
            final int _cursorIndexOfTargetSdk = androidx.room.s.b_2.a(_cursor, "targetSdk");
            final int _cursorIndexOfFilePath = androidx.room.s.b_2.a(_cursor, "filePath");
            final int _cursorIndexOfBuildType = androidx.room.s.b_2.a(_cursor, "buildType");
            final int _cursorIndexOfSize = androidx.room.s.b_2.a(_cursor, "size");
            final int _cursorIndexOfLastModify = androidx.room.s.b_2.a(_cursor, "lastModify");
            final int _cursorIndexOfFileSource = androidx.room.s.b_2.a(_cursor, "fileSource");
            final ApkEntity _result;
            // Only the first row is read; further rows with the same path are dropped, and no row
            // at all gives null.
            if(_cursor.moveToFirst()) {
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpPkgName;
                _tmpPkgName = _cursor.getString(_cursorIndexOfPkgName);
                final int _tmpVersionCode;
                _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
                final String _tmpVersionName;
                _tmpVersionName = _cursor.getString(_cursorIndexOfVersionName);
                final int _tmpMinSdk;
                _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
                final int _tmpTargetSdk;
                _tmpTargetSdk = _cursor.getInt(_cursorIndexOfTargetSdk);
                final String _tmpFilePath;
                _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                final int _tmpBuildType;
                _tmpBuildType = _cursor.getInt(_cursorIndexOfBuildType);
                final long _tmpSize;
                _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                final long _tmpLastModify;
                _tmpLastModify = _cursor.getLong(_cursorIndexOfLastModify);
                final int _tmpFileSource;
                _tmpFileSource = _cursor.getInt(_cursorIndexOfFileSource);
                // The constructor sets data1 to data5 to empty strings; the setters below then
                // replace them with the stored values.
                _result = new ApkEntity(_tmpId,_tmpName,_tmpPkgName,_tmpVersionCode,_tmpVersionName,_tmpMinSdk,_tmpTargetSdk,_tmpFilePath,_tmpBuildType,_tmpSize,_tmpLastModify,_tmpFileSource);
                final String _tmpData1;
                _tmpData1 = _cursor.getString(_cursorIndexOfData1);
                _result.setData1(_tmpData1);
                final String _tmpData2;
                _tmpData2 = _cursor.getString(_cursorIndexOfData2);
                _result.setData2(_tmpData2);
                final String _tmpData3;
                _tmpData3 = _cursor.getString(_cursorIndexOfData3);
                _result.setData3(_tmpData3);
                final String _tmpData4;
                _tmpData4 = _cursor.getString(_cursorIndexOfData4);
                _result.setData4(_tmpData4);
                final String _tmpData5;
                _tmpData5 = _cursor.getString(_cursorIndexOfData5);
                _result.setData5(_tmpData5);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Runs in finally, so the cursor is closed and _statement.b() is reached even when
            // reading a column throws.
            _cursor.close();
            _statement.b();
        }
    }

    @Override
    public List<ApkEntity> getAll() {
        // Newest first by lastModify; rows with equal lastModify come back in no fixed order.
        final String _sql = "SELECT * FROM apks order by lastModify desc";
        final m _statement = m.b(_sql, 0);
        __db.b();
        final Cursor _cursor = androidx.room.s.c_2.a(__db, _statement, false, null);
        try {
            final int _cursorIndexOfData1 = androidx.room.s.b_2.a(_cursor, "data1");
            final int _cursorIndexOfData2 = androidx.room.s.b_2.a(_cursor, "data2");
            final int _cursorIndexOfData3 = androidx.room.s.b_2.a(_cursor, "data3");
            final int _cursorIndexOfData4 = androidx.room.s.b_2.a(_cursor, "data4");
            final int _cursorIndexOfData5 = androidx.room.s.b_2.a(_cursor, "data5");
            final int _cursorIndexOfId = androidx.room.s.b_2.a(_cursor, "id");
            final int _cursorIndexOfName = androidx.room.s.b_2.a(_cursor, "name");
            final int _cursorIndexOfPkgName = androidx.room.s.b_2.a(_cursor, "pkgName");
            final int _cursorIndexOfVersionCode = androidx.room.s.b_2.a(_cursor, "versionCode");
            final int _cursorIndexOfVersionName = androidx.room.s.b_2.a(_cursor, "versionName");
            final int _cursorIndexOfMinSdk = androidx.room.s.b_2.a(_cursor, "minSdk");
            final int _cursorIndexOfTargetSdk = androidx.room.s.b_2.a(_cursor, "targetSdk");
            final int _cursorIndexOfFilePath = androidx.room.s.b_2.a(_cursor, "filePath");
            final int _cursorIndexOfBuildType = androidx.room.s.b_2.a(_cursor, "buildType");
            final int _cursorIndexOfSize = androidx.room.s.b_2.a(_cursor, "size");
            final int _cursorIndexOfLastModify = androidx.room.s.b_2.a(_cursor, "lastModify");
            final int _cursorIndexOfFileSource = androidx.room.s.b_2.a(_cursor, "fileSource");
            // Sized from the row count, so the list does not regrow; an empty table gives an empty
            // list, never null.
            final List<ApkEntity> _result = new ArrayList<ApkEntity>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits every row, the first
            // included.
            while(_cursor.moveToNext()) {
                final ApkEntity _item;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpPkgName;
                _tmpPkgName = _cursor.getString(_cursorIndexOfPkgName);
                final int _tmpVersionCode;
                _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
                final String _tmpVersionName;
                _tmpVersionName = _cursor.getString(_cursorIndexOfVersionName);
                final int _tmpMinSdk;
                _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
                final int _tmpTargetSdk;
                _tmpTargetSdk = _cursor.getInt(_cursorIndexOfTargetSdk);
                final String _tmpFilePath;
                _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                final int _tmpBuildType;
                _tmpBuildType = _cursor.getInt(_cursorIndexOfBuildType);
                final long _tmpSize;
                _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                final long _tmpLastModify;
                _tmpLastModify = _cursor.getLong(_cursorIndexOfLastModify);
                final int _tmpFileSource;
                _tmpFileSource = _cursor.getInt(_cursorIndexOfFileSource);
                // Fields are read and set in the same order as in findByFilePath.
                _item = new ApkEntity(_tmpId,_tmpName,_tmpPkgName,_tmpVersionCode,_tmpVersionName,_tmpMinSdk,_tmpTargetSdk,_tmpFilePath,_tmpBuildType,_tmpSize,_tmpLastModify,_tmpFileSource);
                final String _tmpData1;
                _tmpData1 = _cursor.getString(_cursorIndexOfData1);
                _item.setData1(_tmpData1);
                final String _tmpData2;
                _tmpData2 = _cursor.getString(_cursorIndexOfData2);
                _item.setData2(_tmpData2);
                final String _tmpData3;
                _tmpData3 = _cursor.getString(_cursorIndexOfData3);
                _item.setData3(_tmpData3);
                final String _tmpData4;
                _tmpData4 = _cursor.getString(_cursorIndexOfData4);
                _item.setData4(_tmpData4);
                final String _tmpData5;
                _tmpData5 = _cursor.getString(_cursorIndexOfData5);
                _item.setData5(_tmpData5);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.b();
        }
    }

    @Override
    public long insert(ApkEntity entity) {
        __db.b();
        // The adapter call sits between c() and e(); k() runs only if the call returns, and e() is
        // in finally so it runs on success and on an exception.
        __db.c();
        try {
            // The value from the adapter is returned unchanged.
            final long _result = __insertionAdapterOfApkEntity.a(entity);
            __db.k();
            return _result;
        } finally {
            __db.e();
        }
    }

    @Override
    public void delete(ApkEntity entity) {
        __db.b();
        __db.c();
        try {
            // Same sequence as insert. Nothing is returned, so deleting an id that is not stored
            // gives no sign.
            __deletionAdapterOfApkEntity.a(entity);
            __db.k();
        } finally {
            __db.e();
        }
    }

}

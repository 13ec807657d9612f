/*
 * Runs each ApkDao operation against the `apks` table through one RoomDatabase. The constructor
 * builds an insert adapter and a delete-by-id adapter once. insert and delete each use one of them
 * inside a transaction, and save runs the delete and then the insert in the same transaction. The
 * two reads turn each cursor row into an ApkEntity by column name: twelve columns go to the
 * constructor, then data1 to data5 are set. Every method first asserts it is not inside a
 * suspending transaction.
 */
package com.jallevia.myapk.fwa.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class ApkDaoImpl implements ApkDao {
    /**
     * Database that every statement and transaction in this class runs on; the two adapters are
     * built against it too.
     */
    private final RoomDatabase __db;

    /**
     * Built once and reused by insert and save; it writes all seventeen columns.
     */
    private final EntityInsertionAdapter<ApkEntity> __insertionAdapterOfApkEntity;

    /**
     * Shared by save and delete; it matches rows by id alone.
     */
    private final EntityDeletionOrUpdateAdapter<ApkEntity> __deletionAdapterOfApkEntity;

    public ApkDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // Its bind method fills the seventeen parameters of createQuery's statement from one
        // ApkEntity, and insertAndReturnId binds and executes that statement.
        this.__insertionAdapterOfApkEntity = new EntityInsertionAdapter<ApkEntity>(__db) {
            @Override
            public String createQuery() {
                // With OR IGNORE, a conflicting row is skipped instead of failing, and
                // insertAndReturnId then returns -1. A conflict can be an id already present or a
                // null in one of the NOT NULL columns of `apks`. nullif(?, 0) turns an id of 0
                // into NULL, so SQLite assigns the next autoincrement id: id 0 on a never-used
                // table gives row 1, while id 5 with row 5 present is skipped.
                return "INSERT OR IGNORE INTO `apks` (`data1`,`data2`,`data3`,`data4`,`data5`,`id`,`name`,`pkgName`,`versionCode`,`versionName`,`minSdk`,`targetSdk`,`filePath`,`buildType`,`size`,`lastModify`,`fileSource`) VALUES (?,?,?,?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement,
                                           ApkEntity value) {
                // Parameter numbers follow the column list in createQuery: data1 to data5 are 1 to
                // 5, id is 6 and fileSource is 17. Reordering one side without the other writes
                // values into the wrong columns. Null strings are bound as SQL NULL.
                if (value.getData1() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getData1());
                }
                if (value.getData2() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getData2());
                }
                if (value.getData3() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getData3());
                }
                if (value.getData4() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getData4());
                }
                if (value.getData5() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getData5());
                }
                // The raw id is bound here; the nullif in the query maps 0 to a fresh id, and any
                // other value is kept.
                statement.bindLong(6, value.getId());
                if (value.getName() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getName());
                }
                if (value.getPkgName() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getPkgName());
                }
                statement.bindLong(9, value.getVersionCode());
                if (value.getVersionName() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getVersionName());
                }
                statement.bindLong(11, value.getMinSdk());
                statement.bindLong(12, value.getTargetSdk());
                if (value.getFilePath() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, value.getFilePath());
                }
                statement.bindLong(14, value.getBuildType());
                statement.bindLong(15, value.getSize());
                statement.bindLong(16, value.getLastModify());
                statement.bindLong(17, value.getFileSource());
            }
        };
        // Built once next to the insert adapter; its handle call runs the DELETE for one entity
        // and returns how many rows went.
        this.__deletionAdapterOfApkEntity = new EntityDeletionOrUpdateAdapter<ApkEntity>(__db) {
            @Override
            public String createQuery() {
                // Only the id is matched, so the other fields of the passed entity don't matter.
                // An id of 0 matches no row, because nullif keeps inserts from ever storing 0.
                return "DELETE FROM `apks` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement,
                                           ApkEntity value) {
                statement.bindLong(1, value.getId());
            }
        };
        // Statement for clearing the table; created but not kept.
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "Delete from apks";
            }
        };
    }

    /**
     * Returns the first row whose filePath equals the argument, or null when none matches. A null
     * argument binds NULL, and `filePath = NULL` is never true in SQL, so a null argument always
     * yields null. No ORDER BY is given, so which of several matching rows comes back is left to
     * SQLite.
     */
    @Override
    public ApkEntity findByFilePath(String filePath) {
        final String _sql = "SELECT * FROM apks where filePath = ?";
        // Acquired from Room's shared query pool with one argument slot; the release() in finally
        // hands it back.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (filePath == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, filePath);
        }
        __db.assertNotSuspendingTransaction();
        // The cursor is open from here on; the finally block below is what closes it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are looked up by name, so their order in the table doesn't matter; a missing
            // column throws instead of reading the wrong one.
            final int _cursorIndexOfData1 = CursorUtil.getColumnIndexOrThrow(_cursor, "data1");
            final int _cursorIndexOfData2 = CursorUtil.getColumnIndexOrThrow(_cursor, "data2");
            final int _cursorIndexOfData3 = CursorUtil.getColumnIndexOrThrow(_cursor, "data3");
            final int _cursorIndexOfData4 = CursorUtil.getColumnIndexOrThrow(_cursor, "data4");
            final int _cursorIndexOfData5 = CursorUtil.getColumnIndexOrThrow(_cursor, "data5");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "pkgName");
            final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "versionCode");
            final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "versionName");
            final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
            final int _cursorIndexOfTargetSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "targetSdk");
            final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
            final int _cursorIndexOfBuildType = CursorUtil.getColumnIndexOrThrow(_cursor, "buildType");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
            final int _cursorIndexOfLastModify = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModify");
            final int _cursorIndexOfFileSource = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSource");
            final ApkEntity _result;
            // Only the first row is read; moveToFirst is false on an empty result, which leads to
            // null.
            if(_cursor.moveToFirst()) {
                final long _tmpId;
                // id, size and lastModify are read as long, and the other INTEGER columns as int,
                // matching the ApkEntity field types.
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
                // The constructor fills data1 to data5 with "", so the stored values are set
                // afterwards and overwrite them.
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
            // Runs in finally, so the cursor is closed and _statement.release() is reached even when
            // reading a column throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns every row, newest lastModify first; an empty table gives an empty list, never null.
     */
    @Override
    public List<ApkEntity> getAll() {
        final String _sql = "SELECT * FROM apks order by lastModify desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfData1 = CursorUtil.getColumnIndexOrThrow(_cursor, "data1");
            final int _cursorIndexOfData2 = CursorUtil.getColumnIndexOrThrow(_cursor, "data2");
            final int _cursorIndexOfData3 = CursorUtil.getColumnIndexOrThrow(_cursor, "data3");
            final int _cursorIndexOfData4 = CursorUtil.getColumnIndexOrThrow(_cursor, "data4");
            final int _cursorIndexOfData5 = CursorUtil.getColumnIndexOrThrow(_cursor, "data5");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "pkgName");
            final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "versionCode");
            final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "versionName");
            final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
            final int _cursorIndexOfTargetSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "targetSdk");
            final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
            final int _cursorIndexOfBuildType = CursorUtil.getColumnIndexOrThrow(_cursor, "buildType");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
            final int _cursorIndexOfLastModify = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModify");
            final int _cursorIndexOfFileSource = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSource");
            // Presized to the row count, since each row adds exactly one item.
            final List<ApkEntity> _result = new ArrayList<ApkEntity>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits each row once and the
            // loop body never runs on an empty result.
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
                // As in findByFilePath, the twelve constructor values come first and the data
                // columns are set after, replacing the "" the constructor put there.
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
            _statement.release();
        }
    }

    /**
     * Returns the new row id, or -1 when OR IGNORE skipped the row, for example for an id already
     * stored.
     */
    @Override
    public long insert(ApkEntity entity) {
        __db.assertNotSuspendingTransaction();
        // The adapter call sits between beginTransaction() and endTransaction();
        // setTransactionSuccessful() runs only if the call returns, and endTransaction() is in
        // finally so it runs on success and on an exception.
        __db.beginTransaction();
        try {
            // Runs the INSERT OR IGNORE built in the constructor.
            final long _result = __insertionAdapterOfApkEntity.insertAndReturnId(entity);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Works as an upsert keyed by id. For id 5, old row 5 is removed and the entity is written
     * back as row 5, returning 5; for id 0, nothing is deleted and a new id is returned. Both
     * steps share one transaction, so if the insert throws, the delete is rolled back too.
     */
    @Override
    public long save(ApkEntity entity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Replaces the stored row with the same id: the old row goes, then the entity is
            // written under that id.
            __deletionAdapterOfApkEntity.handle(entity);
            // The same id is bound again, so the row comes back under its old id; nullif only
            // changes it when the id is 0.
            final long _result = __insertionAdapterOfApkEntity.insertAndReturnId(entity);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Removes the row with the entity's id, if any; an id with no row changes nothing and raises
     * nothing.
     */
    @Override
    public void delete(ApkEntity entity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle runs the DELETE bound to the entity's id and returns the row count, which
            // this method does not use.
            __deletionAdapterOfApkEntity.handle(entity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

}

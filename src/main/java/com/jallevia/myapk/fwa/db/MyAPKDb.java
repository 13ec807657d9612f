/*
 * Room database type that exposes the single ApkDao for stored apks.
 */
package com.jallevia.myapk.fwa.db;

import androidx.room.RoomDatabase;

public abstract class MyAPKDb extends RoomDatabase {
    public abstract ApkDao getApkDao();
}

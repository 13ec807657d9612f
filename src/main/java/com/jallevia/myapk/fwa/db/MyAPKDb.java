package com.jallevia.myapk.fwa.db;

import androidx.room.j;

/**
 * MyAPKDb_Impl extends this and supplies the schema and the DAO.
 */
public abstract class MyAPKDb extends j {
    public abstract ApkDao getApkDao();
}

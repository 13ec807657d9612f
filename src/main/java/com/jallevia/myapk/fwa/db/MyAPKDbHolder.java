/*
 * Keeps one process-wide MyAPKDb named mapk_db, built by init from the application context. init
 * must run before getApkDao, because the field stays null until then; calling init again replaces
 * the stored database.
 */
package com.jallevia.myapk.fwa.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public final class MyAPKDbHolder {
   private static MyAPKDb database;

   public static final ApkDao getApkDao() {
      return database.getApkDao();
   }

   public static final void init(Context ctx) {
      RoomDatabase.Builder<MyAPKDb> builder = Room.databaseBuilder(ctx.getApplicationContext(), MyAPKDb.class, "mapk_db");
      // Falls back to a destructive migration before building.
      builder.fallbackToDestructiveMigration();
      database = builder.build();
   }

   private MyAPKDbHolder() {
   }

   static {
      new MyAPKDbHolder();
   }
}

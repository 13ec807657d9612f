package com.jallevia.myapk.fwa.db;

import android.content.Context;

import androidx.room.i;
import androidx.room.j;

public final class MyAPKDbHolder {
   private static MyAPKDb database;

   public static final ApkDao getApkDao() {
      // init must run first; until then database is null and this call throws
      // NullPointerException.
      MyAPKDb db = database;
      return db.getApkDao();
   }

   public static final void init(Context ctx) {
      j.a_2 builder = i.a(ctx.getApplicationContext(), MyAPKDb.class, "mapk_db");
      // Falls back to a destructive migration before building.
      builder.b();
      j built = builder.a();
      database = (MyAPKDb) built;
   }

   private MyAPKDbHolder() {
   }

   static {
      new MyAPKDbHolder();
   }
}

/*
 * Holds one stored apk record: twelve descriptive fields plus five text fields, data1 to data5,
 * which the twelve-value constructor starts as empty strings. Companion.fromSource copies an
 * AppEntry into a new record under a given id. applyTo copies the record back into an AppEntry and
 * compares its versionCode with that of the installed package. The mask constructor and the
 * no-argument one fill omitted values with defaults chosen by bit flags.
 */
package com.jallevia.myapk.fwa.db;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jallevia.myapk.appinfo.AppEntry;

public final class ApkEntity {
   /**
    * Single instance behind the static fromSource.
    */
   public static final ApkEntity.Companion Companion = new ApkEntity.Companion(null);
   private String data1;
   private String data2;
   private String data3;
   private String data4;
   private String data5;
   /**
    * 0 means not yet stored: the DAO insert turns it into a newly assigned row id.
    */
   private long id;
   private String name;
   private String pkgName;
   private int versionCode;
   private String versionName;
   private int minSdk;
   private int targetSdk;
   private String filePath;
   private int buildType;
   private long size;
   /**
    * getAll sorts on this value, newest first.
    */
   private long lastModify;
   private int fileSource;

   /**
    * Delegates to the Companion so Java callers can use it as a static method.
    */
   public static final ApkEntity fromSource(long id, AppEntry src) {
      return Companion.fromSource(id, src);
   }

   /**
    * Copies the stored apk details into the entry and marks how its version
    * compares with the installed package: 500 newer, 100 older, 10 same,
    * 900 on error. Nothing is marked when the package is not installed.
    */
   public final void applyTo(Context ctx, AppEntry entry) {
      // A null entry returns at once, before ctx is touched.
      if (entry == null) {
         return;
      }
      // These copies happen before the package lookup, so they stay in the entry even when the
      // lookup fails.
      entry.setPackageName(this.pkgName);
      entry.setVersionCode(this.versionCode);
      entry.setVersionName(this.versionName);
      entry.setTargetSdk(this.targetSdk);
      entry.setMinSdk(this.minSdk);
      entry.setBuildType(this.buildType);
      try {
         // Any failure other than not-installed, including a null ctx, is caught below and marks
         // 900. Example: a stored versionCode of 12 against an installed 10 marks 500; 10 against
         // 12 marks 100; 10 against 10 marks 10.
         PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(this.pkgName, 0);
         if (this.versionCode > packageInfo.versionCode) {
            entry.setInstallState(500);
         } else if (this.versionCode < packageInfo.versionCode) {
            entry.setInstallState(100);
         } else {
            entry.setInstallState(10);
         }
      } catch (PackageManager.NameNotFoundException notInstalled) {
      } catch (Throwable error) {
         entry.setInstallState(900);
      }
   }

   public final String getData1() {
      return this.data1;
   }

   public final void setData1(String data1) {
      this.data1 = data1;
   }

   public final String getData2() {
      return this.data2;
   }

   public final void setData2(String data2) {
      this.data2 = data2;
   }

   public final String getData3() {
      return this.data3;
   }

   public final void setData3(String data3) {
      this.data3 = data3;
   }

   public final String getData4() {
      return this.data4;
   }

   public final void setData4(String data4) {
      this.data4 = data4;
   }

   public final String getData5() {
      return this.data5;
   }

   public final void setData5(String data5) {
      this.data5 = data5;
   }

   public final long getId() {
      return this.id;
   }

   public final String getName() {
      return this.name;
   }

   public final String getPkgName() {
      return this.pkgName;
   }

   public final int getVersionCode() {
      return this.versionCode;
   }

   public final String getVersionName() {
      return this.versionName;
   }

   public final int getMinSdk() {
      return this.minSdk;
   }

   public final int getTargetSdk() {
      return this.targetSdk;
   }

   public final String getFilePath() {
      return this.filePath;
   }

   public final int getBuildType() {
      return this.buildType;
   }

   public final long getSize() {
      return this.size;
   }

   public final long getLastModify() {
      return this.lastModify;
   }

   public final int getFileSource() {
      return this.fileSource;
   }

   /**
    * Passes mask 4095, which has the low twelve bits all set, so every parameter is replaced: id
    * 0, the string fields "", and the numbers 0.
    */
   public ApkEntity() {
      this(0L, null, null, 0, null, 0, 0, null, 0, 0L, 0L, 0, 4095, null);
   }

   /**
    * Sets data1 to data5 to "" rather than null; the readers in ApkDaoImpl overwrite them after
    * construction.
    */
   public ApkEntity(long id, String name, String pkgName, int versionCode, String versionName, int minSdk, int targetSdk, String filePath, int buildType, long size, long lastModify, int fileSource) {
      this.id = id;
      this.name = name;
      this.pkgName = pkgName;
      this.versionCode = versionCode;
      this.versionName = versionName;
      this.minSdk = minSdk;
      this.targetSdk = targetSdk;
      this.filePath = filePath;
      this.buildType = buildType;
      this.size = size;
      this.lastModify = lastModify;
      this.fileSource = fileSource;
      this.data1 = "";
      this.data2 = "";
      this.data3 = "";
      this.data4 = "";
      this.data5 = "";
   }

   // Each bit set in mask replaces the matching parameter with its default value.
   public ApkEntity(long id, String name, String pkgName, int versionCode, String versionName, int minSdk, int targetSdk, String filePath, int buildType, long size, long lastModify, int fileSource, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
      // Bit values run from 1 for id to 2048 for fileSource. For example, mask 6 (2 + 4) replaces
      // name and pkgName with "" and keeps the rest as passed; marker is not read.
      this((mask & 1) != 0 ? 0L : id,
            (mask & 2) != 0 ? "" : name,
            (mask & 4) != 0 ? "" : pkgName,
            (mask & 8) != 0 ? 0 : versionCode,
            (mask & 16) != 0 ? "" : versionName,
            (mask & 32) != 0 ? 0 : minSdk,
            (mask & 64) != 0 ? 0 : targetSdk,
            (mask & 128) != 0 ? "" : filePath,
            (mask & 256) != 0 ? 0 : buildType,
            (mask & 512) != 0 ? 0L : size,
            (mask & 1024) != 0 ? 0L : lastModify,
            (mask & 2048) != 0 ? 0 : fileSource);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
         this();
      }

      /**
       * pkgName and versionName fall back to "" when the entry has none; title and filePath are
       * passed through unchanged, nulls included.
       */
      public final ApkEntity fromSource(long id, AppEntry src) {
         String title = src.getTitle();
         String packageName = src.getPackageName();
         String pkgName = packageName != null ? packageName : "";
         int versionCode = src.getVersionCode();
         String sourceVersionName = src.getVersionName();
         String versionName = sourceVersionName != null ? sourceVersionName : "";
         int minSdk = src.getMinSdk();
         int targetSdk = src.getTargetSdk();
         String filePath = src.getFilePath();
         int buildType = src.getBuildType();
         long size = src.getSize();
         // The entry's modified time becomes lastModify, the column that getAll sorts by.
         long lastModify = src.getModifiedTime();
         // AppEntry keeps no file source, so the column is always 0.
         int fileSource = 0;
         return new ApkEntity(id, title, pkgName, versionCode, versionName, minSdk, targetSdk, filePath, buildType, size, lastModify, fileSource);
      }
   }
}

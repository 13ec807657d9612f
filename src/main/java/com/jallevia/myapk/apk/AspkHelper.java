package com.jallevia.myapk.apk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.jallevia.myapk.appinfo.AppItem;
import com.jallevia.myapk.hash.HashUtils;
import com.jallevia.myapk.service.AspkInstallerService;
import com.jallevia.myapk.storage.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helper for split-APK bundles (.aspk / .apks zips): keeps a private copy of a bundle's base APK
 * so PackageManager can parse it, reads the bundle's icon, and installs all APKs of a bundle in
 * one PackageInstaller session.
 */
public class AspkHelper {
    public static final AspkHelper instance = new AspkHelper();

    /**
     * Backups written longer ago than this are removed at startup.
     */
    private static final long BACKUP_MAX_AGE = 24L * 60 * 60 * 1000;

    private AspkHelper() {
    }

    private File getBackupDir(Context context) {
        return new File(context.getFilesDir(), "aspk_base");
    }

    /**
     * The backup is named after the bundle's path, size and modification time, so a changed
     * bundle gets a new backup.
     */
    private File getBackupFile(Context context, String bundlePath) {
        File bundle = new File(bundlePath);
        String key = HashUtils.md5Hex(bundlePath + ":" + bundle.length() + ":" + bundle.lastModified());
        return new File(getBackupDir(context), key + ".apk");
    }

    /**
     * Path of the base APK extracted from this bundle, or null if it has not been extracted yet.
     */
    public String getBackupPath(Context context, String bundlePath) {
        if (context == null || TextUtils.isEmpty(bundlePath)) {
            return null;
        }

        File backup = getBackupFile(context, bundlePath);
        return backup.exists() ? backup.getAbsolutePath() : null;
    }

    /**
     * The base APK is the entry "base.apk", or else the first .apk entry of the zip.
     */
    private ZipEntry findBaseApk(ZipFile zipFile) {
        ZipEntry base = null;
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory() || !entry.getName().toLowerCase().endsWith(".apk")) {
                continue;
            }
            if ("base.apk".equals(entry.getName())) {
                return entry;
            }
            if (base == null) {
                base = entry;
            }
        }
        return base;
    }

    /**
     * Extracts the base APK of the bundle into private storage. Returns false if the bundle cannot
     * be read or holds no APK.
     */
    public synchronized boolean backupBaseApk(Context context, String bundlePath) {
        if (context == null || TextUtils.isEmpty(bundlePath)) {
            return false;
        }

        ZipFile zipFile = null;
        File backup = getBackupFile(context, bundlePath);
        File tmp = new File(backup.getPath() + ".tmp");
        try {
            zipFile = new ZipFile(bundlePath);
            ZipEntry base = findBaseApk(zipFile);
            if (base == null) {
                return false;
            }

            backup.getParentFile().mkdirs();
            // Written under a temporary name first, so a half-written file is never taken for a
            // backup.
            if (StorageUtils.copyStreamAndClose(zipFile.getInputStream(base), new FileOutputStream(tmp), true)
                    && tmp.renameTo(backup)) {
                return true;
            }
            tmp.delete();
        } catch (IOException e) {
            tmp.delete();
        } finally {
            try {
                if (zipFile != null)
                    zipFile.close();
            } catch (IOException ex) {
            }
        }
        return false;
    }

    /**
     * Icon of a bundle: its "icon" entry, or else the icon of its base APK. Null on failure.
     */
    public Bitmap loadIcon(Context context, String bundlePath) {
        if (context == null || TextUtils.isEmpty(bundlePath)) {
            return null;
        }

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(bundlePath);
            ZipEntry icon = zipFile.getEntry("icon");
            if (icon != null) {
                InputStream is = zipFile.getInputStream(icon);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                if (bitmap != null) {
                    return bitmap;
                }
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (zipFile != null)
                    zipFile.close();
            } catch (IOException ex) {
            }
        }

        String backupPath = getBackupPath(context, bundlePath);
        if (backupPath == null) {
            backupBaseApk(context, bundlePath);
            backupPath = getBackupPath(context, bundlePath);
        }
        return backupPath != null ? new ApkUtils().loadIconBitmap(context, backupPath) : null;
    }

    /**
     * Writes every APK of the bundle into one PackageInstaller session and commits it. The app's
     * name is stored in AppDataStore under the session id, and the session's status goes to
     * AspkInstallerService. Returns false if the session could not be written or committed.
     */
    public boolean installApks(Context context, String bundlePath) {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

        int sessionId;
        PackageInstaller.Session session = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(bundlePath);
            sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || !entry.getName().toLowerCase().endsWith(".apk")) {
                    continue;
                }

                OutputStream out = session.openWrite(new File(entry.getName()).getName(), 0, entry.getSize());
                StorageUtils.copyStream(zipFile.getInputStream(entry), out);
                session.fsync(out);
                out.close();
            }

            // The name comes from the bundle's metadata, else from its file name.
            AppItem meta = new ApkUtils().readApkMeta(context, bundlePath);
            String name = meta != null && !TextUtils.isEmpty(meta.getAppName())
                    ? meta.getAppName() : ApkUtils.stripExtension(new File(bundlePath).getName());
            AppDataStore.getInstance().putValue(String.valueOf(sessionId), name);

            Intent intent = new Intent(context, AspkInstallerService.class);
            PendingIntent pendingIntent = PendingIntent.getService(context, sessionId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(pendingIntent.getIntentSender());
            session.close();
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (session != null) {
                session.abandon();
            }
        } finally {
            try {
                if (zipFile != null)
                    zipFile.close();
            } catch (IOException ex) {
            }
        }
        return false;
    }

    /**
     * Deletes base-APK backups that have not been written for a day; they are made again on use.
     */
    public void cleanOldBackups(Context context) {
        File[] backups = getBackupDir(context).listFiles();
        if (backups == null) {
            return;
        }

        long now = System.currentTimeMillis();
        for (File backup : backups) {
            if (now - backup.lastModified() > BACKUP_MAX_AGE) {
                backup.delete();
            }
        }
    }
}

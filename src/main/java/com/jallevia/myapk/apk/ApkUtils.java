/*
 * Helpers around APK files and installed packages. They read metadata from plain .apk files
 * through PackageManager and from .aspk or .apks zip archives through a JSON metadata entry. They
 * build the AppDetail shown for an installed app (mode 0) or a file (other modes), compare a
 * file's version with the installed one, scan directories for package files, and start install,
 * uninstall and launch intents. isPackageArchive picks the path throughout: archive files go
 * through readApkMeta or AspkHelper, plain files through getPackageArchiveInfo. The only field,
 * the static scanCount, is shared by all instances and caps findApkFiles' walk.
 */
package com.jallevia.myapk.apk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.jallevia.myapk.appinfo.AppDetail;
import com.jallevia.myapk.appinfo.AppEntry;
import com.jallevia.myapk.appinfo.AppItem;
import com.jallevia.myapk.appinfo.AppItemInfo;
import com.jallevia.myapk.appinfo.ExportedApp;
import com.jallevia.myapk.appinfo.ExportedPackage;
import com.jallevia.myapk.appinfo.ProfileEntry;
import com.jallevia.myapk.fwa.model.SelectableItem;
import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.storage.ArrayFormatter;
import com.jallevia.myapk.storage.SafFileUtils;
import com.jallevia.myapk.storage.StorageUtils;
import com.jallevia.myapk.fwa.util.SharedHolder;
import com.bluefile.yun.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Instances keep no per-object state, so any instance gives the same results; the static helpers
 * work only on file-name strings.
 */
public class ApkUtils {

    /**
     * Fetches PackageInfo for the entry with the given flags. Mode 0 treats the subtitle as an
     * installed package name and, if the package manager throws a RuntimeException, parses
     * sourceDir as an archive instead; NameNotFoundException is not caught and reaches the caller.
     * Other modes treat the subtitle as a file path: a title ending in .aspk or .apks is resolved
     * through AspkHelper's backup path, and any other file is parsed directly. Null means nothing
     * could be parsed.
     */
    private PackageInfo queryPackageInfo(Context context, PackageManager pm, ProfileEntry info,
            String sourceDir, int flags) throws PackageManager.NameNotFoundException {

        if (info.getMode() == 0) {
            try {
                return pm.getPackageInfo(info.getSubtitle(), flags);
            } catch (RuntimeException ignored) {
                return sourceDir != null ? pm.getPackageArchiveInfo(sourceDir, flags) : null;
            }
        }

        if (isPackageArchive(info.getTitle())) {
            String backupPath = AspkHelper.instance.getBackupPath(context, info.getSubtitle());
            // The backup is made on first use, then looked up again, because only a path returned
            // by getBackupPath is parsed; if no backup appears the result is null.
            if (backupPath == null) {
                AspkHelper.instance.backupBaseApk(context, info.getSubtitle());
                backupPath = AspkHelper.instance.getBackupPath(context, info.getSubtitle());
            }
            return backupPath != null ? pm.getPackageArchiveInfo(backupPath, flags) : null;
        }

        return pm.getPackageArchiveInfo(info.getSubtitle(), flags);
    }

    /**
     * Renders selected ApplicationInfo.flags bits as "NAME: True/False" lines joined by newlines,
     * with no trailing newline. Mode 0 gets the full list; any other mode stops after
     * EXTRACT_NATIVE_LIBS and leaves out the install-state lines that follow it.
     */
    private String describeFlags(int mode, ApplicationInfo info) {
        StringBuilder sb = new StringBuilder();
        sb.append("ALLOW_BACKUP: ").append((info.flags & ApplicationInfo.FLAG_ALLOW_BACKUP) == 0 ? "False" :
                "True").append("\n");
        sb.append("FULL_BACKUP_ONLY: ").append((info.flags & ApplicationInfo.FLAG_FULL_BACKUP_ONLY) == 0 ? "False" :
                "True").append("\n");
        sb.append("RESTORE_ANY_VERSION: ").append((info.flags & ApplicationInfo.FLAG_RESTORE_ANY_VERSION) == 0 ? "False" :
                "True").append("\n");

        sb.append("DEBUGGABLE: ").append((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 ? "False" :
                "True").append("\n");
        sb.append("TEST_ONLY: ").append((info.flags & ApplicationInfo.FLAG_TEST_ONLY) == 0 ? "False" :
                "True").append("\n");
        sb.append("HARDWARE_ACCELERATED: ").append((info.flags & ApplicationInfo.FLAG_HARDWARE_ACCELERATED) == 0 ? "False" :
                "True").append("\n");
        sb.append("MULTIARCH: ").append((info.flags & ApplicationInfo.FLAG_MULTIARCH) == 0 ? "False" :
                "True").append("\n");

        sb.append("KILL_AFTER_RESTORE: ").append((info.flags & ApplicationInfo.FLAG_KILL_AFTER_RESTORE) == 0 ? "False" :
                "True").append("\n");
        sb.append("SUPPORTS_RTL: ").append((info.flags & ApplicationInfo.FLAG_SUPPORTS_RTL) == 0 ? "False" :
                "True").append("\n");
        sb.append("USES_CLEARTEXT_TRAFFIC: ").append((info.flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) == 0 ? "False" :
                "True").append("\n");

        sb.append("LARGE_HEAP: ").append((info.flags & ApplicationInfo.FLAG_LARGE_HEAP) == 0 ? "False" :
                "True").append("\n");
        sb.append("RESIZEABLE_FOR_SCREENS: ").append((info.flags & ApplicationInfo.FLAG_RESIZEABLE_FOR_SCREENS) == 0 ? "False" :
                "True").append("\n");
        sb.append("VM_SAFE_MODE: ").append((info.flags & ApplicationInfo.FLAG_VM_SAFE_MODE) == 0 ? "False" :
                "True").append("\n");

        sb.append("SUPPORTS_SMALL_SCREENS: ").append((info.flags & ApplicationInfo.FLAG_SUPPORTS_SMALL_SCREENS) == 0 ? "False" :
                "True").append("\n");
        sb.append("SUPPORTS_NORMAL_SCREENS: ").append((info.flags & ApplicationInfo.FLAG_SUPPORTS_NORMAL_SCREENS) == 0 ? "False" :
                "True").append("\n");
        sb.append("SUPPORTS_LARGE_SCREENS: ").append((info.flags & ApplicationInfo.FLAG_SUPPORTS_LARGE_SCREENS) == 0 ? "False" :
                "True").append("\n");
        sb.append("SUPPORTS_XLARGE_SCREENS: ").append((info.flags & ApplicationInfo.FLAG_SUPPORTS_XLARGE_SCREENS) == 0 ? "False" :
                "True").append("\n");

        sb.append("HAS_CODE: ").append((info.flags & ApplicationInfo.FLAG_HAS_CODE) == 0 ? "False" :
                "True").append("\n");
        sb.append("PERSISTENT: ").append((info.flags & ApplicationInfo.FLAG_PERSISTENT) == 0 ? "False" :
                "True").append("\n");

        sb.append("EXTRACT_NATIVE_LIBS: ");
        // A non-zero mode returns here without the newline, so neither branch ends the string with
        // a line break.
        if (mode == 0) {
            sb.append((info.flags & ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS) == 0 ? "False" :
                    "True").append("\n");
        } else {
            sb.append((info.flags & ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS) == 0 ? "False" :
                    "True");
            return sb.toString();
        }

        sb.append("INSTALLED_FROM_SD_CARD: ").append((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0 ? "False" :
                "True").append("\n");
        sb.append("UPDATED_SYSTEM_APP: ").append((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0 ? "False" :
                "True").append("\n");
        sb.append("STOPPED: ").append((info.flags & ApplicationInfo.FLAG_STOPPED) == 0 ? "False" :
                "True").append("\n");
        sb.append("SUSPENDED: ").append((info.flags & ApplicationInfo.FLAG_SUSPENDED) == 0 ? "False" :
                "True").append("\n");

        // DISABLED comes from the enabled field, not from a flags bit, so its value is the inverse
        // of that field.
        sb.append("DISABLED: ").append(info.enabled ? "False" : "True");
        return sb.toString();
    }

    /**
     * Appends ext unless the name already ends with it. Only .aspk and .apks are recognised; any
     * other ext, null included, yields .apk. Example: ("app", ".apks") gives "app.apks", and
     * ("app.apk", ".zip") gives "app.apk".
     */
    public static String withExtension(String s, String ext) {
        if (s == null) {
            return null;
        }

        if (".aspk".equals(ext)) {
            return s.endsWith(".aspk") ? s : s + ".aspk";
        }

        if (".apks".equals(ext)) {
            return s.endsWith(".apks") ? s : s + ".apks";
        }

        return s.endsWith(".apk") ? s : s + ".apk";
    }

    /**
     * Decodes percent escapes and '+' as UTF-8. UTF-8 is always supported, so the catch only
     * satisfies the checked exception; malformed escapes make URLDecoder throw
     * IllegalArgumentException, which is not caught.
     */
    public static String urlDecode(String data) {
        try {
            return URLDecoder.decode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return data;
        }
    }

    /**
     * Counterpart of withExtension: any name not ending in .aspk or .apks, even one with no
     * extension, is reported as .apk.
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return null;
        }

        if (fileName.endsWith(".aspk")) {
            return ".aspk";
        }

        if (fileName.endsWith(".apks")) {
            return ".apks";
        }

        return ".apk";
    }

    /**
     * Returns everything from the first dot, not the last, so "a.b.apk" gives ".b.apk". Null input
     * or a name without a dot gives an empty string.
     */
    public static String getDotSuffix(String path) {
        if (path == null) {
            return "";
        }

        int pos = path.indexOf(".");
        if (pos != -1) {
            return path.substring(pos, path.length());
        }

        return "";
    }

    /**
     * The check is by suffix only and case-sensitive, so "APP.APKS" does not count as an archive;
     * the name must be non-null.
     */
    public static boolean isPackageArchive(String fileName) {
        return fileName.endsWith(".aspk") || fileName.endsWith(".apks");
    }

    /**
     * Joins the absolute paths of root's direct children with newlines. A null or empty root gives
     * null. A root that cannot be listed, is not a directory or has no children gives root itself,
     * so any non-empty root yields some path text.
     */
    private String joinChildPaths(String root) {
        if (root == null || root.length() < 1) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        File[] files;

        try {
            files = new File(root).listFiles();
        } catch (Exception e) {
            return root;
        }

        if (files == null || files.length < 1) {
            return root;
        }

        int index = 0;
        for (File f : files) {
            sb.append(f.getAbsolutePath());

            // The separator goes only between entries: three children produce two newlines.
            if (index < files.length - 1) {
                sb.append("\n");
            }
            index++;
        }

        return sb.toString();
    }

    /**
     * Removes a recognised suffix by its length, 5 characters for .aspk or .apks and 4 for .apk;
     * "x.apks" becomes "x". Other names come back unchanged.
     */
    public static String stripExtension(String fileName) {
        if (fileName == null) {
            return null;
        }

        if (fileName.endsWith(".aspk") || fileName.endsWith(".apks")) {
            return fileName.substring(0, fileName.length() - 5);
        }

        if (fileName.endsWith(".apk")) {
            return fileName.substring(0, fileName.length() - 4);
        }

        return fileName;
    }

    /**
     * Returns 500 if the file is newer than the installed app, 100 if older, 10 if the same version,
     * 0 if the app is not installed and 900 if the state could not be determined.
     */
    public int fillFileInfo(Context activity, String path, AppEntry fileMoreInfo) {
        // Package name and version come from the file first: archives from their metadata entry,
        // plain APKs from getPackageArchiveInfo. They are written into fileMoreInfo when found,
        // whatever code is returned.
        if (activity != null && !TextUtils.isEmpty(path)) {
            if (isPackageArchive(path)) {
                AppItem info = readApkMeta(activity, path);

                // An unreadable archive leaves fileMoreInfo as it was, so the comparison below
                // runs only if it already held a package name and a positive version.
                if (info != null) {
                    fileMoreInfo.setPackageName(info.getPackageName());
                    fileMoreInfo.setVersionCode(info.getVersionCode());
                    fileMoreInfo.setVersionName(info.getVersionName());
                    fileMoreInfo.setMinSdk(info.getMinSdk());
                    fileMoreInfo.setTargetSdk(info.getTargetSdk());
                    fileMoreInfo.setBuildType(info.getBuildType());
                }
            } else {
                try {
                    PackageInfo info = activity.getPackageManager()
                            .getPackageArchiveInfo(path, 0);

                    if (info != null) {
                        fileMoreInfo.setPackageName(info.packageName);
                        fileMoreInfo.setVersionCode(info.versionCode);
                        fileMoreInfo.setVersionName(info.versionName);

                        if (info.applicationInfo != null) {
                            fileMoreInfo.setTargetSdk(info.applicationInfo.targetSdkVersion);
                        }
                    }
                } catch (Exception ignored) {
                    // A failure parsing a plain APK returns 900 at once, before any comparison.
                    return 900;
                }
            }

            // The comparison needs both a package name and a positive versionCode; otherwise
            // control drops to the final 900.
            if (fileMoreInfo.getPackageName() != null && fileMoreInfo.getVersionCode() > 0) {
                try {
                    PackageInfo info = activity.getPackageManager().getPackageInfo(
                            fileMoreInfo.getPackageName(), 0);

                    // Example: file version 12 against installed 10 gives 500, 10 against 12 gives
                    // 100, and equal versions give 10.
                    if (fileMoreInfo.getVersionCode() > info.versionCode) {
                        return 500;
                    }

                    return fileMoreInfo.getVersionCode() < info.versionCode ? 100
                            : 10;
                } catch (PackageManager.NameNotFoundException hasNotInstalledException) {
                    // Only NameNotFoundException means not installed. Any other Throwable from the
                    // lookup is swallowed, and the method ends with 900.
                    return 0;
                } catch (Throwable ignored) {
                }
            }
        }

        return 900;
    }

    /**
     * File.length() already gives 0 for a missing file; the catch covers a null path, which makes
     * the File constructor throw.
     */
    public long getFileSize(String path) {
        try {
            File file = new File(path);
            return file.length();
        } catch (Exception whatever) {
            return 0;
        }
    }

    /**
     * Builds an AppDetail in two phases. A mode-specific first pass reads the installed
     * ApplicationInfo (mode 0, package name in the subtitle) or the file at the subtitle path. A
     * run of queryPackageInfo calls, one per flag group, then fills versions, components,
     * permissions, signatures and instrumentation. Later values overwrite earlier ones;
     * packageName and targetSdk from the first pass, for example, are replaced by the PackageInfo
     * values. Any Throwable, including a package that is not installed, makes the whole result
     * null.
     */
    public AppDetail loadAppInfo(Context activity, ProfileEntry appInfo) {
        if (appInfo == null) {
            return null;
        }

        AppDetail info = new AppDetail();
        info.appName = appInfo.getTitle();
        info.mode = appInfo.getMode();

        PackageManager pm = activity.getPackageManager();

        try {
            if (appInfo.getMode() == 0) {
                String packageName = appInfo.getSubtitle();
                // This lookup uses GET_META_DATA; the shared library files need a second lookup
                // with GET_SHARED_LIBRARY_FILES below.
                ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

                // The entry's title wins; the package label is used only when no title is set.
                if (TextUtils.isEmpty(info.appName)) {
                    CharSequence app_name = pm.getApplicationLabel(ai);

                    if (app_name != null) {
                        info.appName = app_name.toString();
                    }
                }

                info.icon = pm.getApplicationIcon(ai);
                int iconId = ai.icon;
                info.packageName = appInfo.getSubtitle();

                info.backupAgentName = ai.backupAgentName;
                info.mainClassName = ai.className;
                info.dataPath = ai.dataDir;
                info.sourcePath = ai.sourceDir;

                // The splitSourceDirs field exists only from API 21.
                if (Build.VERSION.SDK_INT >= 21) {
                    info.splitSourceDirs = ai.splitSourceDirs;
                }

                // Size counts only the base APK at sourceDir, not split APKs.
                info.size = getFileSize(info.sourcePath);
                // Native library info is the newline-joined list of files in nativeLibraryDir, or
                // the directory path itself when it has no files or cannot be listed.
                info.nativeLibPath = joinChildPaths(ai.nativeLibraryDir);
                ApplicationInfo sharedLibInfo = pm.getApplicationInfo(packageName,
                        PackageManager.GET_SHARED_LIBRARY_FILES);
                info.sharedUserLibs = sharedLibInfo.sharedLibraryFiles;
                info.targetSdk = sharedLibInfo.targetSdkVersion;

                pm.getInstallerPackageName(info.packageName);

                // Installed apps get the full flag list, install-state flags included.
                info.otherInfo = describeFlags(0, sharedLibInfo);
            } else {
                // A file entry needs a readable file at the subtitle path; otherwise there is
                // nothing to parse and the result is null.
                if (TextUtils.isEmpty(appInfo.getSubtitle())) {
                    return null;
                }

                File pkgFile = new File(appInfo.getSubtitle());

                if (!pkgFile.exists() || !pkgFile.canRead()) {
                    return null;
                }

                info.icon = loadIcon(activity, appInfo.getSubtitle());
                // For files the size comes from the entry, not from the disk.
                info.size = appInfo.getSize();
                info.sourcePath = appInfo.getSubtitle();

                // PackageManager cannot parse an archive directly, so its metadata entry supplies
                // the first values. For archives, the queries below parse AspkHelper's backup of
                // the base APK instead.
                if (isPackageArchive(info.appName)) {
                    AppItem pkg = readApkMeta(activity, info.sourcePath);

                    if (pkg != null) {
                        info.buildType = pkg.getBuildType();
                        info.minSdk = pkg.getMinSdk();
                        info.targetSdk = pkg.getTargetSdk();
                        info.packageName = pkg.getPackageName();
                        info.versionName = pkg.getVersionName();
                        info.versionCode = pkg.getVersionCode();
                    }
                }
            }

            // Each query asks for a single flag group; a null result leaves that group's fields as
            // they were.
            PackageInfo packageInfo = queryPackageInfo(activity, pm, appInfo, info.sourcePath, PackageManager.GET_META_DATA | PackageManager.GET_CONFIGURATIONS);

            if (packageInfo != null) {
                info.features = packageInfo.reqFeatures;
                info.versionCode = packageInfo.versionCode;
                info.versionName = packageInfo.versionName;
                info.installTime = packageInfo.firstInstallTime;
                info.updateTime = packageInfo.lastUpdateTime;
                info.packageName = packageInfo.packageName;

                if (packageInfo.applicationInfo != null) {
                    info.backupAgentName = packageInfo.applicationInfo.backupAgentName;
                    info.mainClassName = packageInfo.applicationInfo.className;
                    info.targetSdk = packageInfo.applicationInfo.targetSdkVersion;

                    // ApplicationInfo.minSdkVersion exists only from API 24; on older systems
                    // minSdk is read from the file further down.
                    if (Build.VERSION.SDK_INT >= 24) {
                        info.minSdk = packageInfo.applicationInfo.minSdkVersion;
                    }

                    // Only mode 10 gets the short flag list parsed from the file; mode 0 already
                    // has the full list, and other modes get none.
                    if (appInfo.getMode() == 10) {
                        info.otherInfo = describeFlags(10, packageInfo.applicationInfo);
                    }
                }
            }

            packageInfo = queryPackageInfo(activity, pm, appInfo, info.sourcePath, PackageManager.GET_PERMISSIONS);

            if (packageInfo != null) {
                info.permissions = ArrayFormatter.sortStrings(packageInfo.requestedPermissions);
            }

            packageInfo = queryPackageInfo(activity, pm, appInfo, info.sourcePath, PackageManager.GET_ACTIVITIES);

            if (packageInfo != null) {
                info.activities = ArrayFormatter.sortActivities(packageInfo.activities);
            }

            packageInfo = queryPackageInfo(activity, pm, appInfo, info.sourcePath, PackageManager.GET_RECEIVERS);

            if (packageInfo != null) {
                info.receivers = ArrayFormatter.sortActivities(packageInfo.receivers);
            }

            packageInfo = queryPackageInfo(activity, pm, appInfo, info.sourcePath, PackageManager.GET_SERVICES);

            if (packageInfo != null) {
                info.services = ArrayFormatter.sortServices(packageInfo.services);
            }

            packageInfo = queryPackageInfo(activity, pm, appInfo, info.sourcePath, PackageManager.GET_PROVIDERS);

            if (packageInfo != null) {
                info.providers = ArrayFormatter.sortProviders(packageInfo.providers);
            }

            packageInfo = queryPackageInfo(activity, pm, appInfo, info.sourcePath, PackageManager.GET_SIGNATURES);

            if (packageInfo != null) {
                info.signatures = packageInfo.signatures;
                // The verifySignatures result replaces any buildType read from an archive's
                // metadata.
                info.buildType = ArrayFormatter.verifySignatures(packageInfo.signatures, info);
                info.extraLines = ArrayFormatter.getSignatureHashes(info.signatures);
            }

            packageInfo = queryPackageInfo(activity, pm, appInfo, info.sourcePath, PackageManager.GET_INSTRUMENTATION);

            if (packageInfo != null) {
                info.instrumentations = ArrayFormatter.sortInstrumentations(packageInfo.instrumentation);
            }

            // The colour starts as the package's own theme colour from API 21. It is replaced by
            // this app's colorPrimary when it is 0 or light, so a white package colour falls back
            // to colorPrimary.
            int themeColor = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                themeColor = AppUtils
                        .getPackageThemeColor(activity, info.packageName);
            }
            if (themeColor == 0 || AppUtils.isLightColor(themeColor)) {
                themeColor = AppUtils
                        .getThemeColor(activity, R.attr.colorPrimary);
            }
            info.themeColor = themeColor;

            // When no API gave a minSdk (below API 24, or nothing parsed), it is read from the
            // file at sourcePath.
            if (info.minSdk <= 0) {
                info.minSdk = ArrayFormatter.getMinSdkVersion(new File(info.sourcePath));
            }

            // An archive whose icon could not be loaded from the archive path is retried with the
            // backup APK's path.
            if (appInfo.getMode() == 10 && info.icon == null && isPackageArchive(info.appName)) {
                String path = AspkHelper.instance.getBackupPath(activity, appInfo.getSubtitle());

                if (path != null) {
                    info.icon = loadIcon(activity, path);
                }
            }

            return info;
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Renames within the same directory and returns the new absolute path. It returns null when
     * the source is missing, has no parent, the target name exists or every attempt fails.
     * File.renameTo is tried first; only if that fails and the file lies under the external
     * storage root does SafFileUtils do the rename, and its result is passed through.
     */
    public String renameFile(Context activity, String path, String newName) {
        if (TextUtils.isEmpty(path) || newName == null) {
            return null;
        }

        File file = new File(path);

        if (!file.exists()) {
            return null;
        }

        if (file.getParent() == null) {
            return null;
        }

        File newFile = new File(file.getParent(), newName);

        // Refusing an existing target keeps the rename from replacing another file.
        if (newFile.exists()) {
            return null;
        }

        boolean renamed = file.renameTo(newFile);

        if (renamed) {
            return newFile.getAbsolutePath();
        }

        if (StorageUtils.isInExternalStorageRoot(activity, file)) {
            return SafFileUtils.renameDocument(activity, file, newName);
        }

        return null;
    }

    /**
     * Numbers only AppItemInfo entries; other items are skipped without using up a number, and
     * entries are separated by a blank line. Example: [A, other, B] gives "1. A: urlA", a blank
     * line, "2. B: urlB", a blank line. Returns null when AppUtils.isNotEmpty rejects the list,
     * but an empty string when the list holds no AppItemInfo. Locale.US keeps the digits ASCII.
     */
    public String formatNumberedList(List<SelectableItem> items) {
        if (AppUtils.isNotEmpty(items)) {
            StringBuilder sb = new StringBuilder();
            int number = 1;

            for (int i = 0; i < items.size(); i++) {
                SelectableItem item = items.get(i);

                if (item instanceof AppItemInfo) {
                    AppItemInfo info = ((AppItemInfo) item);

                    String line = String.format(Locale.US, "%1$d. %2$s: %3$s\n\n", number, info.getLabel(),
                            info.getStoreUrl());
                    number++;
                    sb.append(line);
                }
            }

            return sb.toString();
        }

        return null;
    }

    /**
     * Counts directories taken off the stack during findApkFiles. It is static, so all instances
     * share it, and it is reset to 0 only when a scan finishes.
     */
    private static int scanCount;

    /**
     * Depth-first walk from rootPath using an explicit stack. It collects an AppEntry with name,
     * parent directory, size and modification time for each accepted file; accepted directories
     * are pushed, not returned. The walk stops once 7079 directories have been popped, so very
     * large trees give partial results.
     */
    public List<AppEntry> findApkFiles(Context ctx,
                String rootPath, FileFilter filter) {
        Stack<String> openList = new Stack<>();
        openList.push(rootPath);

        List<AppEntry> list = new ArrayList<>();
        // The default filter accepts visible, non-symlink directories for recursion, plus files by
        // lowercase suffix. .aspk and .apks count only from API 21; older systems accept only
        // .apk.
        if (filter == null) {
            filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isDirectory() && !pathname.isHidden() && !AppUtils.isSymlink(pathname)) {
                        return true;
                    }

                    // Lowercasing lets a name such as "App.APK" match.
                    String name = pathname.getAbsolutePath().toLowerCase();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        return name.endsWith(".aspk") || name.endsWith(".apks") || name.endsWith(".apk");
                    }

                    return name.endsWith(".apk");
                }
            };
        }

        while (!openList.isEmpty()) {
            scanCount++;

            if (scanCount > 7079) {
                break;
            }
            String path = openList.pop();
            File dir = new File(path);

            File[] files = dir.listFiles(filter);

            // Unreadable directories and ones with no accepted children are skipped silently.
            if (files == null || files.length <= 0) {
                continue;
            }

            for (File f : files) {
                if (f.isDirectory()) {
                    openList.add(f.getAbsolutePath());
                } else {
                    AppEntry fileInfo = new AppEntry();
                    fileInfo.setTitle(f.getName());
                    fileInfo.setDirectory(f.getParent());
                    fileInfo.setSize(f.length());
                    fileInfo.setModifiedTime(f.lastModified());

                    list.add(fileInfo);
                }
            }
        }
        // The reset after the loop makes the next scan count from zero.
        scanCount = 0;
        return list;
    }

    /**
     * Tries File.delete first and falls back to SafFileUtils.deleteDocument only for files under
     * the external storage root; the result is true when either one succeeded.
     */
    public boolean deleteFile(Context context, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        File file = new File(fileName);
        boolean success = file.delete();

        if (!success && StorageUtils.isInExternalStorageRoot(context, file)) {
            return SafFileUtils.deleteDocument(context, file);
        }

        return success;
    }

    /**
     * Archives get their icon bitmap from AspkHelper, wrapped in a BitmapDrawable; plain APKs are
     * parsed with getPackageArchiveInfo. Null context, empty path or nothing parsed gives null.
     */
    public Drawable loadIcon(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return null;
        }

        if (isPackageArchive(path)) {
            Bitmap bitmap = AspkHelper.instance.loadIcon(context, path);

            return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
        }

        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);

        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            // Pointing sourceDir and publicSourceDir at the file makes loadIcon read the icon
            // resource from this APK.
            appInfo.sourceDir = path;
            appInfo.publicSourceDir = path;

            // Any failure while loading the resource yields null instead of an exception.
            try {
                return appInfo.loadIcon(context.getPackageManager());
            } catch (Throwable e) {
                return null;
            }
        }

        return null;
    }

    /**
     * True when any AppItem in the list is a system app.
     */
    public boolean containsSystemApp(List<? extends SelectableItem> selectedApks) {
        if (AppUtils.isNotEmpty(selectedApks)) {
            for (SelectableItem item : selectedApks) {
                if (item instanceof AppItem && ((AppItem) item).isSystem()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Converts loadIcon's drawable to a Bitmap. From API 26 an AdaptiveIconDrawable is drawn onto
     * a new ARGB_8888 bitmap of its intrinsic size. A BitmapDrawable returns its own bitmap, and
     * anything else, null included, gives null.
     */
    public Bitmap loadIconBitmap(Context activity, String path) {
        Drawable drawable = loadIcon(activity, path);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (drawable instanceof AdaptiveIconDrawable) {
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The bounds must cover the canvas; a drawable's default bounds are empty, so it
                // would draw nothing into the bitmap.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                return bitmap;
            }

            if (!(drawable instanceof BitmapDrawable)) {
                return null;
            }
        } else {
            if (!(drawable instanceof BitmapDrawable)) {
                return null;
            }
        }
        return ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * Reads the metadata entry of an .aspk or .apks archive; returns null if the first metadata entry
     * found cannot be parsed or none exists.
     */
    public AppItem readApkMeta(Context activity, String source) {
        ZipInputStream zipIs = null;

        try {
            zipIs = new ZipInputStream(new FileInputStream(source));

            ZipEntry zipEntry = null;

            // Entries are read in stream order, and the first whose name is one of the two known
            // metadata entries ends the search; all other entries are skipped unread.
            while ((zipEntry = zipIs.getNextEntry()) != null) {
                if ("aspk_meta_inf".equals(zipEntry.getName())) {
                    // Reading zipIs now yields only the current entry's bytes, decoded as UTF-8
                    // JSON.
                    final String raw = new String(StorageUtils.readStreamBytes(zipIs), StandardCharsets.UTF_8);

                    ExportedApp exportedApp = SharedHolder.gson.fromJson(raw, ExportedApp.class);

                    if (exportedApp != null) {
                        AppItem pkg = new AppItem();
                        pkg.setAppName(exportedApp.appName);
                        pkg.setPackageName(exportedApp.packageName);
                        pkg.setVersionName(exportedApp.versionName);
                        pkg.setVersionCode(exportedApp.versionCode);
                        // Only the aspk_meta_inf format carries a creation time, stored here as
                        // install time; the other format sets no time.
                        pkg.setInstallTime(exportedApp.createdTime);
                        pkg.setMinSdk(exportedApp.minSdk);
                        pkg.setTargetSdk(exportedApp.targetSdk);

                        return pkg;
                    }

                    return null;
                } else if ("meta.sai_v2.json".equals(zipEntry.getName())) {
                    final String raw = new String(StorageUtils.readStreamBytes(zipIs), StandardCharsets.UTF_8);

                    ExportedPackage exportedPackage = SharedHolder.gson.fromJson(raw, ExportedPackage.class);

                    if (exportedPackage != null) {
                        AppItem pkg = new AppItem();
                        pkg.setAppName(exportedPackage.label);
                        pkg.setPackageName(exportedPackage.packageName);
                        pkg.setVersionName(exportedPackage.versionName);
                        pkg.setVersionCode(exportedPackage.versionCode);
                        pkg.setMinSdk(exportedPackage.minSdk);
                        pkg.setTargetSdk(exportedPackage.targetSdk);

                        return pkg;
                    }

                    return null;
                }
            }
        } catch (FileNotFoundException e) {
            // I/O errors are only logged, and the method then returns null below.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, including the early returns inside the loop.
            if (zipIs != null) {
                try {
                    zipIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Lighter counterpart of loadAppInfo for a file path. Archive metadata, or a single
     * getPackageArchiveInfo call, gives name, package and version; plain APKs add min and target
     * SDK from API 24. Null when nothing can be read.
     */
    public AppDetail loadAppSummary(Context activity, String source) {
        PackageManager pm = activity.getPackageManager();

        if (isPackageArchive(source)) {
            AppItem pkg = readApkMeta(activity, source);

            if (pkg != null) {
                AppDetail details = new AppDetail();
                details.appName = pkg.getAppName();
                details.packageName = pkg.getPackageName();
                details.versionCode = pkg.getVersionCode();
                details.versionName = pkg.getVersionName();
                details.minSdk = pkg.getMinSdk();
                details.targetSdk = pkg.getTargetSdk();

                return details;
            }

            return null;
        }

        PackageInfo info = pm.getPackageArchiveInfo(source, 0);

        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            // Setting both paths lets loadLabel read the label resource from this file.
            appInfo.sourceDir = source;
            appInfo.publicSourceDir = source;
            AppDetail details = new AppDetail();
            CharSequence app_name = info.applicationInfo.loadLabel(pm);

            if (app_name != null) {
                details.appName = app_name.toString();
            }

            details.packageName = info.packageName;
            details.versionCode = info.versionCode;
            details.versionName = info.versionName;

            if (Build.VERSION.SDK_INT >= 24) {
                if (info.applicationInfo != null) {
                    details.minSdk = info.applicationInfo.minSdkVersion;
                    details.targetSdk = info.applicationInfo.targetSdkVersion;
                }
            }

            return details;
        }

        return null;
    }

    /**
     * Returns false when the package has no launch intent, such as when it has no launcher
     * activity or is not installed; startActivity failures are not caught.
     */
    public boolean launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (intent != null) {
            context.startActivity(intent);

            return true;
        }

        return false;
    }

    public boolean installApk(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return false;
        }

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Uri urlFile = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
                intent.setDataAndType(urlFile, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IllegalArgumentException e) {
                return false;
            }
        } else {
            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        }

        // ACTION_INSTALL_PACKAGE is used first, provided some activity resolves it.
        intent.setAction(Intent.ACTION_INSTALL_PACKAGE);

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
            return true;
        }

        // Fallback: ACTION_VIEW sent explicitly to the installer activity, whose package name
        // depends on the SDK level (up to API 22 or later). Returns false if that activity is
        // missing.
        intent.setAction(Intent.ACTION_VIEW);
        intent.setClassName(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ? "com.android.packageinstaller" :
                "com.google.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");

        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Asks the system to uninstall through ACTION_DELETE with a package: URI; false when no
     * activity handles it.
     */
    public boolean uninstallApp(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE,
                Uri.parse("package:" + packageName));

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
            return true;
        }

        return false;
    }
}

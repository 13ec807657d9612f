/*
 * Fills in details for lists of app entries in parallel on a single shared instance's two fixed
 * thread pools. loadAppItems splits APK file entries into chunks and runs a CacheTask on each.
 * That task reuses a stored database record when its modification time matches, and otherwise
 * re-reads the file and saves a record. loadPackageInfos does the same with PackageInfoTask, which
 * queries PackageManager for label, path, size, times and version. Both block until every chunk
 * finishes and join results in chunk order, returning null when there are no chunks or a task
 * fails. Items are changed in place, so results hold the same objects.
 */
package com.jallevia.myapk.fwa.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.jallevia.myapk.apk.ApkUtils;
import com.jallevia.myapk.appinfo.AppEntry;
import com.jallevia.myapk.appinfo.AppItem;
import com.jallevia.myapk.fwa.db.ApkEntity;
import com.jallevia.myapk.fwa.db.MyAPKDbHolder;
import com.jallevia.myapk.storage.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AppInfoLoader {
    /**
     * Built when the class loads, so both pools exist before the first getInstance call.
     */
    private static AppInfoLoader instance = new AppInfoLoader();
    /**
     * Three threads, matching the three chunks loadPackageInfos asks splitList for.
     */
    private ExecutorService packageExecutor;
    /**
     * Two threads, matching the two chunks loadAppItems asks splitList for.
     */
    private ExecutorService infoExecutor;

    private AppInfoLoader() {
        packageExecutor = Executors.newFixedThreadPool(3);
        infoExecutor = Executors.newFixedThreadPool(2);
    }

    public static AppInfoLoader getInstance() {
        return instance;
    }

    // Splits the list into taskNum chunks; lists with fewer than 10 items per chunk stay whole.
    private <T> List<List<? extends T>> splitList(List<? extends T> srcList, int taskNum) {
        if (AppUtils.isNotEmpty(srcList)) {
            List<List<? extends T>> tasks = new ArrayList<>();
            // For 45 items and taskNum 2, itemcount is 22 and the chunks are [0,22) and [22,45),
            // so the last chunk takes the remainder. For 19 items, itemcount is 9, which is below
            // 10, so one chunk is returned.
            int itemcount = srcList.size() / taskNum;
            if (itemcount < 10) {
                tasks.add(srcList);
                return tasks;
            }
            for (int i = 0; i < taskNum; i++) {
                int start;
                int end;
                if (i == taskNum - 1) {
                    start = i * itemcount;
                    end = srcList.size();
                } else {
                    start = i * itemcount;
                    end = start + itemcount;
                }
                // subList returns a view of srcList, so the source list must not be structurally
                // changed while tasks still read the chunks.
                List<? extends T> subList = srcList.subList(start, end);
                tasks.add(subList);
            }
            return tasks;
        }

        return null;
    }

    public List<? extends AppEntry> loadAppItems(Context context , List<? extends AppEntry> items) {
        List<List<? extends AppEntry>> tasksList = splitList(items, 2);
        if (!AppUtils.isNotEmpty(tasksList)) {
            return null;
        }

        List<Callable<List<? extends AppEntry>>> tasks = new ArrayList<>();
        for (List<? extends AppEntry> t : tasksList) {
            tasks.add(new CacheTask(context, t));
        }

        try {
            // invokeAll waits until every task has finished and returns the futures in the same
            // order as tasks, which keeps the joined result in input order.
            List<Future<List<? extends AppEntry>>> rs = infoExecutor.invokeAll(tasks);
            if (AppUtils.isNotEmpty(rs)) {
                List<AppEntry> rss = new ArrayList<>();
                try {
                    for (Future<List<? extends AppEntry>> r : rs) {
                        // get does not block here because every future is done; a task that threw
                        // surfaces as ExecutionException, and then the partly built rss is dropped
                        // and null is returned.
                        rss.addAll(r.get());
                    }

                    return rss;
                } catch (ExecutionException ex) {
                    ex.printStackTrace();
                } catch (CancellationException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (InterruptedException ex) {
        }

        return null;
    }

    /**
     * Runs on an infoExecutor thread and fills its own chunk of items in place, reading and
     * writing the APK table once per item.
     */
    private class CacheTask implements Callable<List<? extends AppEntry>> {
        private Context context;
        private List<? extends AppEntry> items;

        public CacheTask(Context context, List<? extends AppEntry> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public List<? extends AppEntry> call() {
            if (!AppUtils.isNotEmpty(items)) {
                return items;
            }

            ApkUtils apkUtils = new ApkUtils();
            for (AppEntry item : items) {
                ApkEntity apkEntity;

                // Reuse the stored entry when the file is unchanged; otherwise re-read and save it.
                boolean isProcessed = false;
                // Stays 0 when no record exists for the path; holds the old record's id when the
                // file changed, so fromSource builds the replacement with that id.
                long savedId = 0;
                String filePath = item.getFilePath();
                if (filePath != null) {
                    apkEntity = MyAPKDbHolder.getApkDao().findByFilePath(filePath);
                    if (apkEntity != null) {
                        // Exact equality: any difference in stored and current modification time
                        // forces a full re-read.
                        if (apkEntity.getLastModify() == item.getModifiedTime()) {
                            isProcessed = true;
                            apkEntity.applyTo(context, item);
                        } else {
                            savedId = apkEntity.getId();
                        }
                    }
                }

                if (!isProcessed) {
                    // The path for fillFileInfo is rebuilt from directory plus title, not taken
                    // from getFilePath, and its return value becomes the install state.
                    item.setInstallState(apkUtils.fillFileInfo(context, item.getDirectory() + File.separator + item.getTitle(), item));
                    // Only entries for which a package name was read are saved, so a file that
                    // gives no package name is re-read on every load.
                    if (item.getPackageName() != null) {
                        apkEntity = ApkEntity.fromSource(savedId, item);
                        MyAPKDbHolder.getApkDao().save(apkEntity);
                    }
                }
            }
            return items;
        }
    }

    public List<? extends AppItem> loadPackageInfos(Context context, List<? extends AppItem> items) {
        List<List<? extends AppItem>> tasksList = splitList(items, 3);
        if (!AppUtils.isNotEmpty(tasksList)) {
            return null;
        }

        List<Callable<List<? extends AppItem>>> tasks = new ArrayList<>();
        for (List<? extends AppItem> t : tasksList) {
            tasks.add(new PackageInfoTask(context, t));
        }

        try {
            List<Future<List<? extends AppItem>>> rs = packageExecutor.invokeAll(tasks);
            if (AppUtils.isNotEmpty(rs)) {
                List<AppItem> rss = new ArrayList<>();
                try {
                    for (Future<List<? extends AppItem>> r : rs) {
                        rss.addAll(r.get());
                    }

                    return rss;
                } catch (ExecutionException ex) {

                } catch (CancellationException ex) {

                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Runs on a packageExecutor thread and fills its own chunk of installed-app items in place
     * from PackageManager.
     */
    private class PackageInfoTask implements Callable<List<? extends AppItem>> {
        private Context context;
        private List<? extends AppItem> items;

        public PackageInfoTask(Context context, List<? extends AppItem> items) {
            this.context = context;
            this.items = items;
        }

        private long getLastModified(String filePath, long defaultValue) {
            try {
                File file = new File(filePath);
                // File.lastModified returns 0 for a missing file rather than throwing, so
                // defaultValue is used only when an exception occurs, such as a null path.
                return file.lastModified();
            } catch (Exception ex) {
                return defaultValue;
            }

        }

        @Override
        public List<? extends AppItem> call() {
            if (!AppUtils.isNotEmpty(items)) {
                return items;
            }

            PackageManager packageManager = context.getPackageManager();
            ApkUtils apkUtils = new ApkUtils();
            for (AppItem item : items) {
                // Items without a package name cannot be looked up and are left unchanged.
                if (TextUtils.isEmpty(item.getPackageName())) {
                    continue;
                }
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(item.getPackageName(), 0);
                    if (applicationInfo != null) {
                        CharSequence label = packageManager.getApplicationLabel(applicationInfo);
                        if (label != null) {
                            item.setAppName(label.toString());
                        }

                        item.setSourceDir(applicationInfo.sourceDir);
                        // Integer division by 1024 truncates, so a value of 2,500 becomes 2.
                        item.setSize(apkUtils.getFileSize(applicationInfo.sourceDir) / 1024);

                        PackageInfo packageInfo = packageManager.getPackageInfo(item.getPackageName(), PackageManager.GET_META_DATA);
                        item.setInstallTime(packageInfo.firstInstallTime);
                        // Uses the APK file's modification time and falls back to
                        // packageInfo.lastUpdateTime only if reading the file time throws.
                        item.setUpdateTime(getLastModified(applicationInfo.sourceDir , packageInfo.lastUpdateTime));
                        item.setVersionCode(packageInfo.versionCode);
                        item.setVersionName(packageInfo.versionName);
                    } else {
                        item.setAppName("Unknown");
                    }
                } catch (PackageManager.NameNotFoundException ex) {

                }
            }

            return items;
        }
    }
}

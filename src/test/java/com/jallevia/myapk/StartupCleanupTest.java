/*
 * Checks that app startup drops database rows whose APK file no longer exists. It waits until the
 * database answers a query, then inserts one row for a file it creates and one for a file it never
 * creates. It then reruns onCreate and polls until a single row remains, which must be the
 * existing file.
 */
package com.jallevia.myapk;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.jallevia.myapk.framework.MyApkApplication;
import com.jallevia.myapk.fwa.db.ApkEntity;
import com.jallevia.myapk.fwa.db.MyAPKDbHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class StartupCleanupTest {
    @Test
    public void startupDropsRowsWhoseFileIsGone() throws Exception {
        MyApkApplication app = (MyApkApplication) RuntimeEnvironment.getApplication();
        // Queries throw ExecutionException until the database is ready, so waiting first keeps the
        // inserts below from failing.
        waitForDatabase();
        File kept = new File(app.getCacheDir(), "kept.apk");
        kept.createNewFile();
        // This file is never created on disk, so its row is the one expected to disappear.
        File gone = new File(app.getCacheDir(), "gone.apk");
        inBackground(() -> MyAPKDbHolder.getApkDao().insert(entity(kept)));
        inBackground(() -> MyAPKDbHolder.getApkDao().insert(entity(gone)));
        assertEquals(2, inBackground(() -> MyAPKDbHolder.getApkDao().getAll()).size());

        // Startup may remove the row on another thread, hence the polling below.
        app.onCreate();

        List<ApkEntity> rows = inBackground(() -> MyAPKDbHolder.getApkDao().getAll());
        // Polls up to 100 times at 50 ms each, about 5 seconds, and the assertions then judge the
        // last read.
        for (int i = 0; i < 100 && rows.size() != 1; i++) {
            Thread.sleep(50);
            rows = inBackground(() -> MyAPKDbHolder.getApkDao().getAll());
        }
        assertEquals(1, rows.size());
        assertEquals(kept.getAbsolutePath(), rows.get(0).getFilePath());
    }

    private static ApkEntity entity(File file) {
        // The package name drops ".apk", so gone.apk gives com.example.gone.
        return new ApkEntity(0, file.getName(), "com.example." + file.getName().replace(".apk", ""), 1, "1.0",
                21, 29, file.getAbsolutePath(), 0, 10, file.lastModified(), 0);
    }

    private static void waitForDatabase() throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                inBackground(() -> MyAPKDbHolder.getApkDao().getAll());
                return;
            } catch (ExecutionException notYet) {
                Thread.sleep(50);
            }
        }
    }

    /** Room refuses queries on the main thread, as the app makes them on workers. */
    private static <T> T inBackground(Callable<T> query) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // get() blocks until the query finishes and rethrows any failure as
            // ExecutionException, which waitForDatabase relies on.
            return worker.submit(query).get();
        } finally {
            worker.shutdown();
        }
    }
}

/*
 * Exports lists of installed apps in the background, one request at a time, and reports them
 * through notifications. onStartCommand counts each request as it arrives, and onHandleIntent
 * uncounts it when the worker thread takes it, so progress text can show how many requests still
 * wait. A command-100 request carries the apps, a destination folder, a zip flag and an archive
 * name. startArchive passes these to ApkExporter, updates a progress notification per item, then
 * posts a result that opens the folder. Removing the app's task sets a cancelled flag that stops
 * later notifications and clears the ones shown.
 */
package com.jallevia.myapk.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.jallevia.myapk.apk.ApkExporter;
import com.jallevia.myapk.apk.NotificationHelper;
import com.jallevia.myapk.appinfo.AppItem;
import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.storage.StorageUtils;
import com.bluefile.yun.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static android.content.ContentValues.TAG;

public class ArchiveService extends IntentService {
    private NotificationManager notificationManager;
    /**
     * Set on the main thread by onTaskRemoved and read on the worker thread inside the export
     * callbacks, hence volatile. Nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    /**
     * Requests started but not yet handled. For two quick starts it goes 1, 2, then 1 when the
     * first is taken, so the first export shows one pending task.
     */
    private final AtomicInteger pendingCount = new AtomicInteger();

    public ArchiveService() {
        super("ApkService");
    }

    /**
     * Tries the raw path with a folder type first, then a generic type on a URI from StorageUtils.
     * Returns null when no activity resolves either, and the result notification then has no tap
     * action.
     */
    private Intent createFolderIntent(String outputFolder) {
        Uri folderUri = Uri.parse(outputFolder);
        Intent intent = new Intent(Intent.ACTION_VIEW, folderUri);

        // The flag is needed because the activity is launched from a service context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(folderUri, "resource/folder");

        if (intent.resolveActivity(getPackageManager()) != null) {
            return intent;
        }

        intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(StorageUtils.getFileUri(this, outputFolder), "*/*");

        if (intent.resolveActivity(getPackageManager()) != null) {
            return intent;
        }

        return null;
    }

    private void cancelAllNotifications() {
        cancelled = true;

        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    private void startArchive(List<AppItem> appItems, String outputFolder, boolean asZip, String zipName) {
        final NotificationHelper notificationHelper = new NotificationHelper();
        // A null or empty list returns before any notification is shown, and so does a start
        // handled after the task was removed: it would post a progress nothing ever clears.
        if (!AppUtils.isNotEmpty(appItems) || cancelled) return;

        // The first notification shows item 1 of the list size before the exporter reports
        // anything.
        notificationHelper.showProgress(this, notificationManager, getString(R.string.app_name),
                asZip ? getString(R.string.zipping_, 1, appItems.size()) : getString(R.string.saving_, 1, appItems.size()));

        new ApkExporter().exportApps(getBaseContext(), outputFolder, appItems, null, asZip, zipName, new ApkExporter.ExportListener() {
            // Per-item starts and byte progress are ignored; the notification advances only in
            // shouldContinue.
            @Override
            public void onItemStart(int index) {

            }

            @Override
            public void onProgress(long current, long total) {
            }

            @Override
            public void onFileWritten(String filePath) {
                // A null path is skipped; otherwise each written file is handed to
                // StorageUtils.scanMediaFile.
                if (filePath == null) return;

                StorageUtils.scanMediaFile(getApplicationContext(), filePath);
            }

            @Override
            public boolean shouldContinue(int current, int count) {
                // Returning false is this listener's only way to stop the export, and no progress
                // is posted after cancellation.
                if (cancelled) return false;

                // The suffix appears only while other requests wait: with two queued it adds the
                // pending_task text with 2, and with none it is empty.
                String pendingTask = pendingCount.get() > 0 ? " (" + getString(R.string.pending_task_, pendingCount.get()) + ")" : "";
                notificationHelper.showProgress(ArchiveService.this, notificationManager, getString(R.string.app_name),
                                (asZip ? getString(R.string.zipping_, current, count)
                                        : getString(R.string.saving_, current, count))
                                + pendingTask);

                return true;
            }

            @Override
            public void onFinished() {
                // After cancellation no result is posted, matching the notifications already
                // cleared.
                if (cancelled) return;

                PendingIntent pendingIntent = null;
                Intent folderIntent = createFolderIntent(outputFolder);

                // Without a resolvable folder intent, the result notification is shown with a null
                // PendingIntent.
                if (folderIntent != null) {
                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 100, folderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                notificationHelper.showResult(ArchiveService.this, notificationManager, getString(R.string.app_name),
                        asZip ? getString(R.string.zipped_successfully) : getString(R.string.saved_successfully),
                        true, true, pendingIntent);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here and used by every notification call on the worker thread.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Decremented before the work starts, so the pending count covers only requests queued
        // behind this one.
        pendingCount.decrementAndGet();
        Log.d(TAG, "onHandleIntent() called with: Queue size: " + pendingCount + "." + Thread.currentThread().getName());

        // Intents without this extra read as -1 and, like any command other than 100, are consumed
        // without doing anything.
        int command = intent.getIntExtra("com.jallevia.myapk.fwa.intent.data.service_cmd", -1);

        if (command == 100) {
            List<AppItem> appItems = intent.getParcelableArrayListExtra("com.jallevia.myapk.fwa.intent.data.app_items");
            boolean asZip = intent.getBooleanExtra("com.jallevia.myapk.fwa.intent.data.zip", false);
            String zipName = intent.getStringExtra("com.jallevia.myapk.fwa.intent.data.name");
            String parentFolder = intent.getStringExtra("com.jallevia.myapk.fwa.intent.data.dest_folder");

            startArchive(appItems, parentFolder, asZip, zipName);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, before the intent joins the worker queue, so the
        // increment always precedes its matching decrement.
        pendingCount.incrementAndGet();

        Log.d(TAG, "onStartCommand() called. Queue size: " + pendingCount + "." + Thread.currentThread().getName());

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved() called with: rootIntent = [" + rootIntent + "]");

        // Sets the flag before clearing, so worker callbacks stop posting and nothing reappears
        // after cancelAll.
        cancelAllNotifications();
    }
}

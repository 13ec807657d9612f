/*
 * Robolectric tests of batch APK export: from the file saver dialog to MyAPKBatchService, and the
 * service writing one file per app or a single zip. The text of every notification posted is
 * recorded through a shadow NotificationManager, so the tests can check the whole progress
 * sequence. startQueued reproduces platform queuing by pausing the IntentService's worker looper
 * while several starts are delivered, then running them in order. A further shadow adds a second
 * external files folder on an SD card volume, to test a destination that cannot be written.
 */
package com.jallevia.myapk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;

import com.bluefile.yun.R;
import com.jallevia.app.myapk.dialog.FileSaverDialog;
import com.jallevia.app.myapk.service.MyAPKBatchService;
import com.jallevia.myapk.appinfo.AppItem;
import com.jallevia.myapk.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BatchExportTest.RecordingNotifications.class)
public class BatchExportTest {
    private static final String EXTRA = "com.jallevia.myapk.fwa.intent.data.";
    private Application app;
    private File backups;
    private ArrayList<AppItem> apps;

    /** Keeps the text of every notification posted, as the shade shows each in turn. */
    @Implements(NotificationManager.class)
    public static class RecordingNotifications extends ShadowNotificationManager {
        /**
         * Static, so it lives across tests; setUp clears it before each one.
         */
        static final List<String> posted = new ArrayList<>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            // Recorded before the platform post, so a later post that replaces an earlier one
            // still leaves both texts in order.
            posted.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            super.notify(tag, id, notification);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Export writes under external storage, which needs these permissions.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        AppSettings.init(app);
        File storage = Environment.getExternalStorageDirectory();
        backups = new File(storage, "Backups");
        backups.mkdirs();
        // Set before any dialog or service reads it.
        AppSettings.getInstance().setBackupFolder(app, backups.getPath());
        RecordingNotifications.posted.clear();
        apps = new ArrayList<>();
        // Each base.apk sits in its own folder (a, b), so the two sources do not collide.
        apps.add(app("Alpha", FileSaverTest.copyApk(new File(storage, "a"), "base.apk")));
        apps.add(app("Beta", FileSaverTest.copyApk(new File(storage, "b"), "base.apk")));
    }

    @Test
    public void saverStartsTheServiceWhichSavesOneFilePerApp() throws Exception {
        Intent open = new Intent(app, FileSaverDialog.class).putExtra(EXTRA + "is_batch", true)
                .putParcelableArrayListExtra(EXTRA + "app_items", apps);
        FileSaverDialog saver = Robolectric.buildActivity(FileSaverDialog.class, open).setup().get();
        // In batch mode the file-name field's row is hidden.
        assertEquals(View.GONE, ((View) saver.findViewById(R.id.et_file_name).getParent()).getVisibility());
        saver.findViewById(R.id.tv_dialog_file_saver_save).performClick();
        assertTrue(saver.isFinishing());
        // Saving finishes the dialog and starts the service with command 100.
        Intent start = shadowOf(saver).getNextStartedService();
        assertEquals(MyAPKBatchService.class.getName(), start.getComponent().getClassName());
        assertEquals(100, start.getIntExtra(EXTRA + "service_cmd", 0));

        Intent viewFolder = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(backups.getPath()), "resource/folder");
        ResolveInfo fileManager = new ResolveInfo();
        fileManager.activityInfo = new ActivityInfo();
        fileManager.activityInfo.packageName = "com.example.files";
        // Registers an app for the folder view intent, so the finished notification can point to
        // the backup folder.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(viewFolder, fileManager);
        MyAPKBatchService service = Robolectric.buildService(MyAPKBatchService.class, start).create().get();
        // The same start is queued twice, so the service runs the batch two times.
        startQueued(service, start, start);

        // File names are name_versionCode_versionName.apk, here Alpha_3_1.3.apk from app().
        File alpha = new File(backups, "Alpha_3_1.3.apk");
        File beta = new File(backups, "Beta_3_1.3.apk");
        assertArrayEquals(Files.readAllBytes(Paths.get(apps.get(0).getSourceDir())), Files.readAllBytes(alpha.toPath()));
        assertTrue(beta.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(List.of(alpha.getPath(), beta.getPath())));
        // The first run counts the second start as waiting until that run ends; the second run
        // then reports without it.
        assertEquals(List.of("Saving 1 of 2", "Saving 1 of 2 (1 waiting)", "Saving 2 of 2 (1 waiting)",
                "Saved successfully", "Saving 1 of 2", "Saving 1 of 2", "Saving 2 of 2", "Saved successfully"),
                RecordingNotifications.posted);
        Notification result = shadowOf(notifications()).getAllNotifications().get(0);
        // After both runs only one notification remains, and its content intent carries the backup
        // folder URI.
        assertEquals(1, shadowOf(notifications()).size());
        assertEquals(viewFolder.getData(), shadowOf(result.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void zipBatchWritesOneZipAndRemovingTheTaskStopsTheRest() throws Exception {
        Intent start = new Intent(app, MyAPKBatchService.class).putExtra(EXTRA + "service_cmd", 100)
                .putExtra(EXTRA + "zip", true).putExtra(EXTRA + "name", "two")
                .putExtra(EXTRA + "dest_folder", backups.getPath())
                .putParcelableArrayListExtra(EXTRA + "app_items", apps);
        MyAPKBatchService service = Robolectric.buildService(MyAPKBatchService.class, start).create().get();

        startQueued(service, start);
        // Both entries are stored under the same names that the plain save uses.
        try (ZipFile zip = new ZipFile(new File(backups, "two.zip"))) {
            assertTrue(zip.getEntry("Alpha_3_1.3.apk") != null && zip.getEntry("Beta_3_1.3.apk") != null);
        }
        assertEquals(List.of("Zipping 1 of 2", "Zipping 1 of 2", "Zipping 2 of 2", "Zipped successfully"),
                RecordingNotifications.posted);

        // Once the task is removed, a later start writes no zip and leaves no notification.
        service.onTaskRemoved(null);
        startQueued(service, start.putExtra(EXTRA + "name", "later"));
        assertFalse(new File(backups, "later.zip").exists());
        assertEquals(0, shadowOf(notifications()).size());
    }

    /** A device with an SD card: the app's second files folder lies on it. */
    @Implements(className = "android.app.ContextImpl")
    public static class WithSdCard extends ShadowContextImpl {
        static File sdCard;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // Keeps the normal first folder and adds a second one on the SD card volume.
            return new File[] {super.getExternalFilesDirs(type)[0], new File(sdCard, "Android/data/com.bluefile.yun/files")};
        }
    }

    @Test
    @Config(shadows = WithSdCard.class)
    public void zipToAnSdCardFolderThatCannotBeCreatedEndsWithoutAZip() throws Exception {
        // The volume id given here is also the one in the tree URI below, linking the SD card
        // folder to that grant.
        File sdCard = WithSdCard.sdCard = ShadowEnvironment.addExternalDir("1234-5678");
        AppSettings.getInstance().setSdCardUri(app,
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:"));
        Intent start = new Intent(app, MyAPKBatchService.class).putExtra(EXTRA + "service_cmd", 100)
                .putExtra(EXTRA + "zip", true).putExtra(EXTRA + "name", "two")
                .putExtra(EXTRA + "dest_folder", new File(sdCard, "Backups").getPath())
                .putParcelableArrayListExtra(EXTRA + "app_items", apps);
        MyAPKBatchService service = Robolectric.buildService(MyAPKBatchService.class, start).create().get();

        startQueued(service, start);
        // Neither the zip nor a success message appears.
        assertFalse(new File(sdCard, "Backups/two.zip").exists());
        assertFalse(RecordingNotifications.posted.contains("Zipped successfully"));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static AppItem app(String name, File apk) {
        AppItem item = new AppItem();
        item.setAppName(name);
        // Package names come from the lowercased name, such as com.example.alpha.
        item.setPackageName("com.example." + name.toLowerCase());
        item.setVersionCode(3);
        item.setVersionName("1.3");
        item.setSourceDir(apk.getPath());
        item.setSize(apk.length());
        // Items are marked selected, as a multi-select would leave them.
        item.setSelected(true);
        return item;
    }

    /** Starts the service as the platform does, all starts queued before its worker runs them. */
    private static void startQueued(IntentService service, Intent... starts) throws Exception {
        // IntentService keeps its worker looper in a private field, so reflection is the only way
        // to reach it.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        Looper worker = (Looper) field.get(service);
        // Pausing holds every queued start until all have been delivered.
        shadowOf(worker).pause();
        for (int i = 0; i < starts.length; i++) {
            // Start ids count from 1, as the platform gives them.
            service.onStartCommand(starts[i], 0, i + 1);
        }
        // Runs the queued starts in the order they were delivered.
        shadowOf(worker).idle();
    }
}

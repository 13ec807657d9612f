/*
 * These tests cover split-APK installs and startup upkeep. RecordingSession, enabled through
 * @Config, records each APK name written into a package installer session. A bundle opened in the
 * detail screen is written into a single session, its app name is stored in AppDataStore under the
 * session id, and the session is committed. AspkInstallerService then turns status intents into
 * either a confirmation screen or notifications. Whether the app is in front decides between the
 * two. The status helper stores "Alpha" under each session id before building its intent, so each
 * notification test finds a name. The last test reruns the application's onCreate and checks that
 * an old base-APK backup is deleted while a fresh one stays.
 */
package com.jallevia.myapk;

import static com.jallevia.myapk.ApksTabTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.widget.TextView;

import com.bluefile.yun.R;
import com.jallevia.app.myapk.screen.DetailActivity;
import com.jallevia.myapk.apk.AppDataStore;
import com.jallevia.myapk.appdetail.activity.AspkInstallerActivity;
import com.jallevia.myapk.appinfo.ProfileEntry;
import com.jallevia.myapk.framework.MyApkApplication;
import com.jallevia.myapk.service.AspkInstallerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Split-APK install and startup upkeep (issue 11). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SplitInstallTest.RecordingSession.class)
public class SplitInstallTest {
    private final MyApkApplication app = (MyApkApplication) RuntimeEnvironment.getApplication();
    private final PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    /**
     * The package installer and notification manager are looked up once per test instance, so
     * shadows of the same objects are inspected across the steps of a test.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Robolectric's session, noting the name of each APK written into it. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * The list is static and outlives a single session. It is cleared right before the install
         * tap, so only that install's writes count.
         */
        static final List<String> written = new ArrayList<>();

        @Implementation
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            // The name is recorded before delegating, so it appears even if the write itself later
            // fails.
            written.add(name);
            return super.openWrite(name, offset, length);
        }
    }

    @Test
    public void installOnBundleInDetailScreenWritesBothApksIntoOneSessionThenAsksToConfirm() throws Exception {
        File bundle = new File(app.getCacheDir(), "alpha.apks");
        // Builds a bundle zip holding the aspk_meta_inf JSON entry first, then base.apk and
        // split_config.en.apk. Each of the two APK entries carries the same test APK bytes.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle))) {
            zip.putNextEntry(new ZipEntry("aspk_meta_inf"));
            zip.write("{\"appName\":\"Alpha\",\"appPkgName\":\"com.example.alpha\",\"versionCode\":3}".getBytes());
            for (String name : new String[] {"base.apk", "split_config.en.apk"}) {
                zip.putNextEntry(new ZipEntry(name));
                try (InputStream in = getClass().getResourceAsStream("/apks/alpha.apk")) {
                    in.transferTo(zip);
                }
            }
        }
        // Android starts the app's content providers with its process; Robolectric on first use.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        ProfileEntry entry = new ProfileEntry();
        // Mode 10 is the mode an APK opened from another app gets. The subtitle carries the
        // bundle's path.
        entry.setMode(10);
        entry.setTitle(bundle.getName());
        entry.setSubtitle(bundle.getPath());
        Intent open = new Intent(app, DetailActivity.class).putExtra("com.jallevia.myapk.fwa.intent.app_data_temp", entry);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        // The package name from the bundle's metadata appearing shows that the bundle was read.
        waitFor(() -> "com.example.alpha".equals(((TextView) detail.findViewById(R.id.tv_package_name)).getText().toString()));

        RecordingSession.written.clear();
        detail.findViewById(R.id.img_app_detail_icon_header).performClick();
        // One session holding exactly two writes shows that both APKs went into the same session
        // rather than into one session each.
        waitFor(() -> installer.getAllSessions().size() == 1 && RecordingSession.written.size() == 2);
        int id = installer.getAllSessions().get(0).getSessionId();
        assertEquals(List.of("base.apk", "split_config.en.apk"), RecordingSession.written);
        // The task commits the session after storing the name; its progress dialog closes after that.
        waitFor(() -> "Alpha".equals(AppDataStore.getInstance().getValue(String.valueOf(id))) && !ShadowDialog.getLatestDialog().isShowing());

        // Marking the session as succeeded lets the shadow deliver the commit's status, which
        // starts the service checked below.
        shadowOf(installer).setSessionSucceeds(id);
        assertEquals(AspkInstallerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The installer asks for the user's consent while the detail screen is in front.
        assertTrue(app.isForeground());
        ServiceController<AspkInstallerService> service = Robolectric.buildService(AspkInstallerService.class).create();
        // The status intent carries the installer's confirm intent under EXTRA_INTENT;
        // startCommand uses flags 0 and start id 1.
        service.withIntent(status(id, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, new Intent("confirm"))).startCommand(0, 1);
        AspkInstallerActivity confirmation = Robolectric.buildActivity(AspkInstallerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent asked = shadowOf(confirmation).getNextStartedActivityForResult().intent;
        assertEquals("confirm", asked.getAction());
        // Earlier starts are cleared, so the next started service can only come from the
        // confirmation result.
        shadowOf(app).clearStartedServices();
        // Even a cancelled result restarts the service with the check-pending flag, and the
        // confirmation screen finishes.
        shadowOf(confirmation).receiveResult(asked, Activity.RESULT_CANCELED, null);
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(AspkInstallerService.class.getName(), restarted.getComponent().getClassName());
        assertTrue(restarted.getBooleanExtra("AspkInstallerService.EXTRA_CHECK_PENDING_INSTALL_ITEM_FLAG", false));
        assertTrue(confirmation.isFinishing());
    }

    @Test
    public void recreatedConfirmationScreenAsksOnceAndRestartsTheServiceOnTheResult() {
        // The confirm intent reaches the screen directly under this extra, without the service in
        // between.
        Intent open = new Intent(app, AspkInstallerActivity.class).putExtra("AspkInstallerService.extra_intent", new Intent("confirm"));
        ActivityController<AspkInstallerActivity> confirmation = Robolectric.buildActivity(AspkInstallerActivity.class, open).setup();
        Intent asked = shadowOf(confirmation.get()).getNextStartedActivityForResult().intent;
        confirmation.recreate();
        // After recreate, no second request is made, so the confirm dialog is not shown twice.
        assertNull(shadowOf(confirmation.get()).getNextStartedActivityForResult());
        shadowOf(app).clearStartedServices();
        // The result reaches the recreated instance, which must still restart the service and
        // finish.
        shadowOf(confirmation.get()).receiveResult(asked, Activity.RESULT_OK, null);
        assertEquals(AspkInstallerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(confirmation.get().isFinishing());
    }

    @Test
    public void statusIntentsPostNotificationsWithTheStoredName() {
        ComponentName launcher = new ComponentName("com.example.alpha", "com.example.alpha.MainActivity");
        // A launcher activity with a MAIN/LAUNCHER filter is registered for the package, so the
        // success notification's content intent can point at it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        ServiceController<AspkInstallerService> service = Robolectric.buildService(AspkInstallerService.class).create();

        service.withIntent(status(1, PackageInstaller.STATUS_SUCCESS).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.alpha")).startCommand(0, 1);
        assertNotification(1, R.string.install_success);
        Intent launch = shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        assertEquals(launcher, launch.getComponent());
        // After a success, the stored name for session 1 is removed.
        assertNull(AppDataStore.getInstance().getValue("1"));

        service.withIntent(status(2, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE)).startCommand(0, 2);
        assertNotification(2, R.string.install_failed_incompatible);
        service.withIntent(status(3, PackageInstaller.STATUS_FAILURE)).startCommand(0, 3);
        // A generic failure has no text of its own; its message is formatted with the status code.
        assertEquals(app.getString(R.string.install_failed_, PackageInstaller.STATUS_FAILURE), text(shadowOf(notifications).getNotification(3)));
    }

    @Test
    public void pendingInstallInBackgroundIsNotifiedPolledAndDroppedWhenAborted() throws Exception {
        // A real session is created so the service's later check can read its progress.
        int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        ServiceController<AspkInstallerService> service = Robolectric.buildService(AspkInstallerService.class).create();
        service.withIntent(status(id, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, new Intent("confirm"))).startCommand(0, 1);
        assertNotification(id, R.string.ready_to_install);
        Intent tap = shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
        assertEquals(AspkInstallerActivity.class.getName(), tap.getComponent().getClassName());

        shadowOf(installer).setSessionProgress(id, 0.5f);
        // Idling runs anything the shadow posted for the progress change before the service checks
        // the session.
        ShadowLooper.idleMainLooper();
        // An intent with only the check flag and no status makes the service poll the session,
        // which now shows progress, so the notification switches to installing.
        service.withIntent(new Intent().putExtra("AspkInstallerService.EXTRA_CHECK_PENDING_INSTALL_ITEM_FLAG", true)).startCommand(0, 2);
        assertNotification(id, R.string.installing);

        // An aborted status removes that session's notification instead of replacing it.
        service.withIntent(status(id, PackageInstaller.STATUS_FAILURE_ABORTED)).startCommand(0, 3);
        assertNull(shadowOf(notifications).getNotification(id));
    }

    @Test
    public void startupCleansOldBaseApkBackups() throws Exception {
        File backups = new File(app.getFilesDir(), "aspk_base");
        backups.mkdirs();
        File old = new File(backups, "old.apk");
        File fresh = new File(backups, "fresh.apk");
        old.createNewFile();
        fresh.createNewFile();
        // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, so the old file's time is two days back; the
        // fresh file keeps the current time.
        old.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);

        // onCreate is called again on the running application, which sets off the cleanup checked
        // below.
        app.onCreate();

        waitFor(() -> !old.exists());
        assertTrue(fresh.exists());
    }

    /** The status intent the package installer sends for a session whose app name is stored. */
    private static Intent status(int session, int status) {
        // As a side effect, "Alpha" is stored under the session id on each call, before the intent
        // is built.
        AppDataStore.getInstance().putValue(String.valueOf(session), "Alpha");
        return new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    private void assertNotification(int id, int textRes) {
        // The notification is looked up by the session id used as its notification id; every
        // notification must carry the stored name as its title.
        Notification notification = shadowOf(notifications).getNotification(id);
        assertEquals("Alpha", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(textRes), text(notification));
    }

    private static String text(Notification notification) {
        // This throws NullPointerException if the notification has no text.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}

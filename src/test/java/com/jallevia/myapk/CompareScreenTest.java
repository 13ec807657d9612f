/*
 * Tests the screen that compares an APK file with the installed app of the same package, driven
 * through Robolectric. Each test installs a fake version 1.2 of the package through the shadow
 * package manager, then reaches the compare screen the way a user does. It opens the file's detail
 * screen, taps the compare action and builds the activity from the intent that tap started. The
 * detail screen hands the file's data to the compare screen through the AppDataStore singleton,
 * which one test empties to check the screen gives up. Helpers such as copyApk, idle and the
 * detail-screen steps come from DetailScreenTest.
 */
package com.jallevia.myapk;

import static com.jallevia.myapk.DetailScreenTest.copyApk;
import static com.jallevia.myapk.DetailScreenTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.bluefile.yun.R;
import com.jallevia.app.myapk.screen.CompareActivity;
import com.jallevia.app.myapk.screen.DetailActivity;
import com.jallevia.myapk.apk.AppDataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The compare screen (issue 8), opened from the detail screen of an APK file. */
@RunWith(RobolectricTestRunner.class)
public class CompareScreenTest {
    /**
     * Package name shared by the installed app and the file's data, so the two sides describe the
     * same package.
     */
    private static final String PACKAGE = "com.example.alpha";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * AsyncTask background work runs on the calling thread, so only the posted results wait for a
     * main-looper idle.
     */
    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void permissionsOfTheFileShowAddedAndRemovedAgainstTheInstalledApp() throws Exception {
        // The installed side requests CAMERA, INTERNET and READ_CONTACTS, against the file's
        // CAMERA and POST_NOTIFICATIONS.
        install(null, "android.permission.CAMERA", "android.permission.INTERNET", "android.permission.READ_CONTACTS");
        CompareActivity screen = compare(copyApk("alpha.apk"));
        // The view with id tv_name_remote shows the installed app's label, and tv_name_installed
        // shows the file name.
        assertEquals("Alpha", text(screen, R.id.tv_name_remote));
        assertEquals("alpha.apk", text(screen, R.id.tv_name_installed));
        // "1.3 (3)" is the file's version name and code, not the installed 1.2.
        assertTrue(text(screen, R.id.tv_version_installed).startsWith("1.3 (3)"));
        // The file asks for CAMERA and POST_NOTIFICATIONS (added by the platform below target 33).
        Spanned diff = (Spanned) ((TextView) screen.findViewById(R.id.tv_permissions_diff)).getText();
        // One permission only the file asks for (POST_NOTIFICATIONS), two only the installed app
        // asks for (INTERNET, READ_CONTACTS), so "[+1][-2]".
        assertEquals("[+1][-2]", diff.toString());
        // Position 0 is the '[' of the "[+1]" marker, so the span read here colours the added
        // count.
        assertEquals(0xFF43A047, diff.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        // In "[+1][-2]" index 5 is the '-', so this reads the span of the removed marker, which
        // must carry a different colour from the first.
        assertEquals(0xFFE53935, diff.getSpans(5, 6, ForegroundColorSpan.class)[0].getForegroundColor());
        // The file's two permissions come first, then the two that only the installed app
        // requests.
        assertEquals("android.permission.CAMERA\nandroid.permission.POST_NOTIFICATIONS\n"
                + "android.permission.INTERNET\nandroid.permission.READ_CONTACTS", text(screen, R.id.tv_permissions_installed));
    }

    /**
     * Each section has a remote and an installed horizontal scroll view whose scroll positions are
     * kept in step.
     */
    @Test
    public void scrollingOneColumnScrollsItsPartner() throws Exception {
        // Only the install matters here; the permissions do not change the layout being scrolled.
        install(null, "android.permission.CAMERA");
        CompareActivity screen = compare(copyApk("alpha.apk"));
        // Seven sections, each with ids tv_<section>_<side> and hsv_<section>_<side> looked up by
        // name through id().
        String[] sections = {"permissions", "activities", "receivers", "services", "providers", "signatures", "other"};
        for (String section : sections) {
            for (String side : new String[]{"remote", "installed"}) {
                ((TextView) screen.findViewById(id("tv_" + section + "_" + side))).setMinWidth(5000);
            }
        }
        // Runs the layout pass so the new widths take effect before scrolling.
        ShadowLooper.idleMainLooper();
        // Starts at 10 and is raised before every scroll, so each target (11, 12 and so on)
        // differs from where either partner already sits.
        int x = 10;
        for (String section : sections) {
            HorizontalScrollView remote = screen.findViewById(id("hsv_" + section + "_remote"));
            HorizontalScrollView installed = screen.findViewById(id("hsv_" + section + "_installed"));
            remote.scrollTo(++x, 0);
            assertEquals(section, x, installed.getScrollX());
            installed.scrollTo(++x, 0);
            assertEquals(section, x, remote.getScrollX());
        }
    }

    @Test
    public void iconsLaunchTheInstalledAppAndInstallTheFile() throws Exception {
        install(null);
        // A launcher activity registered for the package lets a launch intent for it resolve when
        // the remote icon is tapped.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = PACKAGE;
        launcher.activityInfo.name = PACKAGE + ".MainActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE), launcher);
        CompareActivity screen = compare(copyApk("alpha.apk"));
        screen.findViewById(R.id.iv_icon_remote).performClick();
        // Tapping the remote icon starts an activity in the installed package.
        assertEquals(PACKAGE, shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());
        screen.findViewById(R.id.iv_icon_installed).performClick();
        // Tapping the installed icon starts an install of the compared file.
        assertInstalls(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void signatureMismatchUninstallsThenInstallsAfterTheRemoval() throws Exception {
        // Gives the delete and view intents started below an activity to resolve to.
        DetailScreenTest.handleEverything();
        // The installed app is signed with "0101".
        install(new Signature("0101"));
        File apk = copyApk("alpha.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        archive.versionCode = 4;
        // The archive info the package manager reports for the file carries signature "0202",
        // which differs from the installed one.
        archive.signatures = new Signature[]{new Signature("0202")};
        archive.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        CompareActivity screen = compare(apk);

        // Installing the file must first ask about the signature mismatch.
        screen.findViewById(R.id.iv_icon_installed).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.msg_mismatch_signature), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click result run before the started intents are read.
        ShadowLooper.idleMainLooper();
        Intent uninstall = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + PACKAGE, uninstall.getDataString());
        // Only the uninstall has been started; the install waits for the package to be gone.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The package-removed broadcast is what lets the screen go on to install the file.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PACKAGE)));
        idle();
        assertInstalls(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    /**
     * No install() here, so the package is absent when the compare screen opens.
     */
    @Test
    public void withTheAppUninstalledTheDialogClosesTheScreen() throws Exception {
        CompareActivity screen = compare(copyApk("alpha.apk"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.msg_app_uninstalled), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutAHandedOverFileTheScreenCloses() {
        // With no APK item handed over, the screen shows a toast and finishes at once.
        AppDataStore.getInstance().clearApkDataItem();
        CompareActivity screen = Robolectric.buildActivity(CompareActivity.class).setup().get();
        assertEquals(screen.getString(R.string.msg_apk_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /** Installs version 1.2 of the package, from another file than the one compared. */
    private void install(Signature signature, String... permissions) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "1.2";
        info.versionCode = 2;
        info.requestedPermissions = permissions;
        // A null signature leaves the package without signatures instead of an empty array.
        info.signatures = signature == null ? null : new Signature[]{signature};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.sourceDir = copyApk("installed.apk").getPath();
        info.applicationInfo.nonLocalizedLabel = "Alpha";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Opens the file's detail screen, taps "compare to installed" and opens the screen it starts. */
    private static CompareActivity compare(File apk) throws Exception {
        // Install state 500 makes the detail screen show the compare action, whose id is 1010.
        DetailActivity detail = DetailScreenTest.open(DetailScreenTest.file(apk, 500));
        DetailScreenTest.tapButton(detail, 1010);
        Intent next = shadowOf(detail).getNextStartedActivity();
        CompareActivity screen = Robolectric.buildActivity(CompareActivity.class, next).setup().get();
        // Lets the compare screen's task results and dialogs appear before the test looks at them.
        idle();
        return screen;
    }

    /**
     * Checks an intent that installs the compared file through a content URI of the app's file
     * provider.
     */
    private static void assertInstalls(Intent intent) {
        // The MIME type the platform uses for APK files.
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // FileProvider keeps its roots from the first test run in this JVM, so only the end is fixed.
        assertTrue(intent.getDataString(), intent.getDataString().matches("content://com.bluefile.yun.provider/.*cache/alpha.apk"));
    }

    /**
     * Resolves an id from its resource name, so the section loops can build names; an unknown name
     * gives 0.
     */
    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private static String text(CompareActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}

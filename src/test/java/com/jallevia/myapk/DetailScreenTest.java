/*
 * Tests the detail screen for an installed package and for an APK file, using Robolectric to build
 * the activity from a ProfileEntry extra. Fake packages are installed through the shadow package
 * manager, and files are copies of one bundled APK in the cache directory. The screen's row of
 * action buttons is read through the ActionItem tag of each child, so tests can list the ids and
 * tap one. Menu items are found by their visible text after tapping the floating action button.
 * copyApk, file, open, tapButton, handleEverything and idle are also used by CompareScreenTest.
 */
package com.jallevia.myapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bluefile.yun.R;
import com.jallevia.app.myapk.screen.CompareActivity;
import com.jallevia.app.myapk.screen.DetailActivity;
import com.jallevia.myapk.apk.AppDataStore;
import com.jallevia.myapk.appinfo.AppPackageInfo;
import com.jallevia.myapk.appinfo.ProfileEntry;
import com.jallevia.myapk.fwa.view.popup.ActionItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The detail screen (issue 7), for an installed package (mode 0) and an APK file (mode 10). */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen's AsyncTasks run their background part at once, so results are ready after idle(). */
    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void installedAppShowsNamePackageAndPermissionCount() throws Exception {
        // installed() puts com.example.beta into the package manager and returns the entry that
        // points at it.
        DetailActivity screen = open(installed());
        assertEquals("Beta", text(screen, R.id.tv_app_name));
        assertEquals("com.example.beta", text(screen, R.id.tv_package_name));
        // The title counts the two permissions the fake package requests.
        assertEquals(screen.getString(R.string.permission_q_, 2), text(screen, R.id.tv_permission_title));
    }

    @Test
    public void missingExtraShowsToastAndCloses() {
        // Built without the ProfileEntry extra, so the screen has no data to show.
        DetailActivity screen = Robolectric.buildActivity(DetailActivity.class).setup().get();
        assertEquals(screen.getString(R.string.msg_invalid_app_data), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void apkFileShowsPathAndInstallStateButtonsUntilTheAppIsRemoved() throws Exception {
        File apk = copyApk("alpha.apk");
        // Install state 0 gives three actions and no compare action.
        DetailActivity notInstalled = open(file(apk, 0));
        assertEquals(apk.getPath(), text(notInstalled, R.id.tv_apk_path));
        assertTrue(text(notInstalled, R.id.tv_features).contains("android.hardware.camera"));
        // Action ids in row order, read from each button's ActionItem tag.
        assertEquals("[160, 110, 170]", buttonIds(notInstalled).toString());

        DetailActivity newer = open(file(apk, 500));
        // State 500 adds the compare action 1010 in front of the other three.
        assertEquals("[1010, 160, 110, 170]", buttonIds(newer).toString());
        // Removing the package takes the compare action away again on the open screen.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.alpha")));
        idle();
        assertEquals("[160, 110, 170]", buttonIds(newer).toString());
    }

    @Test
    public void checksumOfTheFileIsShownAndCopiedWithTheAppInfo() throws Exception {
        File apk = copyApk("alpha.apk");
        DetailActivity screen = open(file(apk, 0));
        // Tapping the checksum label starts the hash calculation, whose result shows once the
        // task's result is run.
        screen.findViewById(R.id.tv_checksum).performClick();
        idle();
        String shown = text(screen, R.id.tv_checksum_result);
        for (String algorithm : new String[]{"MD5", "SHA-1", "SHA-256"}) {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(apk.toPath()));
            // The width is two hex digits per digest byte (32, 40 and 64 for MD5, SHA-1 and
            // SHA-256), so leading zeros survive; BigInteger(1, ...) reads the bytes as a positive
            // number.
            assertTrue(algorithm, shown.contains(algorithm + "\n" + String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest))));
        }

        // The copied report starts with the app-name label and file name, then the package label
        // and package name, each on its own line.
        popupItem(screen, R.string.copy_app_info);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String report = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(report, report.startsWith(screen.getString(R.string.app_detail_app_name) + "\nalpha.apk\n"
                + screen.getString(R.string.app_detail_package_name) + "\ncom.example.alpha\n"));
        assertTrue(report, report.contains(screen.getString(R.string.checksum) + "\n" + shown));
    }

    @Test
    public void checksumKeepsTheLeadingZerosOfSha256() throws Exception {
        // A copy of the bundled APK, changed below until its SHA-256 starts with a zero hex digit.
        File apk = copyApk("zero.apk");
        byte[] bytes = Files.readAllBytes(apk.toPath());
        byte[] digest;
        // Index of the last two bytes, where a zip without a comment keeps its little-endian
        // comment length; the code changes the low byte.
        int commentLength = bytes.length - 2;
        // A byte more of zip comment each time, until the SHA-256 starts with a zero nibble.
        do {
            // Each pass appends one zero byte as comment and raises the length byte to match, so
            // the file stays a valid zip: after the first pass the length is 1 and one byte
            // follows.
            bytes = Arrays.copyOf(bytes, bytes.length + 1);
            bytes[commentLength]++;
            digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        } while ((digest[0] & 0xf0) != 0);
        Files.write(apk.toPath(), bytes);

        DetailActivity screen = open(file(apk, 0));
        screen.findViewById(R.id.tv_checksum).performClick();
        idle();
        String shown = text(screen, R.id.tv_checksum_result);
        // SHA-256 must be the last entry shown, with all 64 hex digits including the leading zero.
        assertTrue(shown, shown.endsWith("SHA-256\n" + String.format("%064x", new BigInteger(1, digest))));
    }

    @Test
    public void playStoreShareAndAppInfoStartTheirIntents() throws Exception {
        // Gives the settings, share and market intents an activity to resolve to.
        handleEverything();
        DetailActivity screen = open(installed());
        // Action 125 opens the system's application details settings for the package.
        tapButton(screen, 125);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.beta", settings.getDataString());

        // Action 110 shares the APK; idle() lets the task that prepares the file post its result.
        tapButton(screen, 110);
        idle();
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // FileProvider keeps its roots from the first test run in this JVM, so only the end is fixed.
        assertTrue(stream.toString(), stream.toString().matches("content://com.bluefile.yun.provider/.*cache/installed.apk"));

        popupItem(screen, R.string.open_play_store);
        assertEquals("market://details?id=com.example.beta", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void saveAsOpensTheSaverWithPathNameAndFlags() throws Exception {
        DetailActivity screen = open(installed());
        // Action 100 starts the file saver for the installed package's APK.
        tapButton(screen, 100);
        Intent saver = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.jallevia.app.myapk.dialog.FileSaverDialog", saver.getComponent().getClassName());
        // The saver gets the path of the package's source file.
        assertEquals(new File(app.getCacheDir(), "installed.apk").getPath(), saver.getStringExtra("com.jallevia.myapk.ada.apkpi"));
        // The default name is label, version code and version name joined with dashes.
        assertEquals("Beta-7-2.0", saver.getStringExtra("com.jallevia.myapk.fwa.intent.data.name"));
        assertFalse(saver.getBooleanExtra("com.jallevia.myapk.fwa.intent.data.zip", true));
        assertFalse(saver.getBooleanExtra("com.jallevia.myapk.fwa.intent.data.dac", true));
    }

    @Test
    public void removalOfTheShownAppReturnsItsPackageName() throws Exception {
        DetailActivity screen = open(installed());
        // A removal flagged as replacing leaves the screen open.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.beta"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        idle();
        assertFalse(screen.isFinishing());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.beta")));
        idle();
        assertTrue(screen.isFinishing());
        // -1 is Activity.RESULT_OK; the result carries the removed package's name.
        assertEquals(-1, shadowOf(screen).getResultCode());
        assertEquals("com.example.beta", shadowOf(screen).getResultIntent().getStringExtra("com.jallevia.myapk.fwa.intent.data.pkg_name"));
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsIt() throws Exception {
        File apk = copyApk("alpha.apk");
        final List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("intent.action.myapk.apk_item_updated"));
        DetailActivity screen = open(file(apk, 0));
        popupItem(screen, R.string.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(apk.exists());
        // Exactly one local update broadcast, of type 5, naming the deleted file's path.
        assertEquals(1, broadcasts.size());
        assertEquals(5, broadcasts.get(0).getIntExtra("apk_item_updated.type", 0));
        assertEquals(apk.getPath(), broadcasts.get(0).getStringExtra("apk_item_updated.path"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void compareHandsTheFileInfoToTheCompareScreen() throws Exception {
        File apk = copyApk("alpha.apk");
        // State 100 also shows the compare action.
        DetailActivity screen = open(file(apk, 100));
        tapButton(screen, 1010);
        assertEquals(CompareActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The compare action leaves the file's data in the AppDataStore singleton for the compare
        // screen to read.
        AppPackageInfo handed = AppDataStore.getInstance().getApkDataItem();
        assertEquals("com.example.alpha", handed.getPackageName());
        assertEquals(apk.getPath(), handed.getSourcePath());
        assertEquals("1.3", handed.getVersionName());
    }

    @Test
    public void bundleInstallsThroughASessionAndItsShownIconIsExtracted() throws Exception {
        // A bundle holding the bundled APK as its single base.apk entry.
        File bundle = new File(app.getCacheDir(), "alpha.apks");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle))) {
            zip.putNextEntry(new ZipEntry("base.apk"));
            zip.write(Files.readAllBytes(copyApk("alpha.apk").toPath()));
        }
        // Both installing the bundle and writing the icon to external storage need this
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DetailActivity screen = open(file(bundle, 0));
        popupItem(screen, R.string.install);
        // Installing a bundle opens exactly one PackageInstaller session.
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        // The store maps the session id, as text, to the bundle's name without extension.
        assertEquals("alpha", AppDataStore.getInstance().getValue(String.valueOf(sessions.get(0).getSessionId())));

        popupItem(screen, R.string.extract_app_icon);
        // The icon is saved as <package>.png inside the app icon folder on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                screen.getString(R.string.app_icon_folder) + "/com.example.alpha.png").exists());
    }

    /**
     * Installs com.example.beta (label Beta, version 2.0, code 7, two permissions) and returns a
     * mode-0 entry whose subtitle is the package name.
     */
    private ProfileEntry installed() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.beta";
        info.versionName = "2.0";
        info.versionCode = 7;
        info.requestedPermissions = new String[]{"android.permission.CAMERA", "android.permission.INTERNET"};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = copyApk("installed.apk").getPath();
        info.applicationInfo.nonLocalizedLabel = "Beta";
        shadowOf(app.getPackageManager()).installPackage(info);
        ProfileEntry entry = new ProfileEntry();
        entry.setMode(0);
        entry.setSubtitle(info.packageName);
        return entry;
    }

    /**
     * Builds a mode-10 entry for an APK file: title is the file name, subtitle the path, plus size
     * and the given install state.
     */
    static ProfileEntry file(File apk, int installState) {
        ProfileEntry entry = new ProfileEntry();
        entry.setMode(10);
        entry.setTitle(apk.getName());
        entry.setSubtitle(apk.getPath());
        entry.setSize(apk.length());
        entry.setInstallState(installState);
        return entry;
    }

    /**
     * Copies the bundled alpha.apk resource into the cache directory under the given name;
     * Files.copy without options fails if the target already exists.
     */
    static File copyApk(String name) throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (InputStream in = DetailScreenTest.class.getResourceAsStream("/apks/alpha.apk")) {
            Files.copy(in, target.toPath());
        }
        return target;
    }

    /** A stand-in app that handles every intent these actions send. */
    static void handleEverything() throws Exception {
        // One fake activity answers every intent these tests start.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName handler = new ComponentName("com.example.any", "com.example.any.Handler");
        pm.addActivityIfNotPresent(handler);
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_SEND, Intent.ACTION_DELETE,
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS}) {
            IntentFilter byScheme = new IntentFilter(action);
            // An implicit intent started as an activity only matches filters that include the
            // default category.
            byScheme.addCategory(Intent.CATEGORY_DEFAULT);
            byScheme.addDataScheme("market");
            // Scheme filters cover market details links and package: URIs such as uninstall and
            // settings.
            byScheme.addDataScheme("package");
            pm.addIntentFilterForActivity(handler, byScheme);
            IntentFilter byType = new IntentFilter(action);
            byType.addCategory(Intent.CATEGORY_DEFAULT);
            // Type filters cover intents with a MIME type, such as the APK share and install.
            byType.addDataType("*/*");
            pm.addIntentFilterForActivity(handler, byType);
        }
    }

    static DetailActivity open(ProfileEntry entry) throws Exception {
        // The entry travels as an extra under this key; open() with no entry is not possible, so
        // the missing-extra test builds the activity itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("com.jallevia.myapk.fwa.intent.app_data_temp", entry);
        // setup() runs the activity through create, start and resume before idle() delivers task
        // results.
        DetailActivity screen = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    private static List<Integer> buttonIds(DetailActivity screen) {
        ViewGroup row = screen.findViewById(R.id.layout_actions);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            ids.add(((ActionItem) row.getChildAt(i).getTag()).getItemId());
        }
        return ids;
    }

    static void tapButton(DetailActivity screen, int actionId) {
        ViewGroup row = screen.findViewById(R.id.layout_actions);
        // An id not in the row gives index -1, getChildAt returns null, and the tap fails with a
        // NullPointerException.
        row.getChildAt(buttonIds(screen).indexOf(actionId)).performClick();
    }

    /** Opens the FAB menu and taps the item with this title. */
    private static void popupItem(DetailActivity screen, int titleRes) throws Exception {
        screen.findViewById(R.id.fab_action).performClick();
        // Gives the menu's open animation time to finish before its items are searched.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        findClickable(screen.getWindow().getDecorView(), screen.getString(titleRes)).performClick();
        idle();
    }

    /**
     * Depth-first search for the first clickable TextView whose text equals the given string;
     * returns null when none matches.
     */
    private static View findClickable(View view, String text) {
        if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findClickable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(DetailActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs what the main thread has due within a second: task results, menu and FAB animations. */
    static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}

/*
 * Tests the file saver activity that copies, moves or packs an APK into a chosen folder, with
 * external storage and the backup-folder setting prepared before each test. setUp grants storage
 * permissions, initialises AppSettings, creates a Backups folder set as the default, and copies
 * the bundled APK to app/base.apk as the source. Each test starts the saver with the intent built
 * by saverIntent, possibly with extra flags or split paths, and acts through the saver's views.
 * Saving finishes the activity after work the looper alone may not complete, so save() polls with
 * waitFor until it is finishing.
 */
package com.jallevia.myapk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bluefile.yun.R;
import com.jallevia.app.myapk.dialog.FileSaverDialog;
import com.jallevia.myapk.apk.AppDataStore;
import com.jallevia.myapk.appinfo.AppDetail;
import com.jallevia.myapk.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class FileSaverTest {
    /**
     * Set in setUp from the Robolectric application, before any test runs.
     */
    private Application app;
    private File storage;
    private File backups;
    private File source;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Must run before AppSettings.getInstance() is used below.
        AppSettings.init(app);
        storage = Environment.getExternalStorageDirectory();
        backups = new File(storage, "Backups");
        backups.mkdirs();
        // Each test starts with Backups as the remembered folder; tests that need none clear it.
        AppSettings.getInstance().setBackupFolder(app, backups.getPath());
        // The source sits in its own app folder, apart from the folder the saver writes to.
        source = copyApk(new File(storage, "app"), "base.apk");
    }

    @Test
    public void chosenFolderGetsTheEditedNameAndIsRemembered() throws Exception {
        // Without a remembered folder the default-folder row stays hidden and the user browses
        // from the list.
        AppSettings.getInstance().setBackupFolder(app, null);
        FileSaverDialog saver = start(saverIntent());
        assertEquals(View.GONE, saver.findViewById(R.id.lo_def).getVisibility());
        openRow(saver, storage);
        openRow(saver, backups);
        // The back control goes up one level, from Backups to storage.
        saver.findViewById(R.id.tv_dialog_file_saver_back).performClick();
        assertEquals(storage.getPath(), saver.getCurrentPath());
        openRow(saver, backups);
        EditText name = saver.findViewById(R.id.et_file_name);
        // The name field starts with the name extra and is only editable after the edit button is
        // tapped.
        assertEquals("Alpha_3_1.3", name.getText().toString());
        saver.findViewById(R.id.ib_enable_edit_file_name).performClick();
        assertTrue(name.isEnabled());
        name.setText("Alpha-backup");
        // Ticking remember makes the chosen folder the new backup folder once the save goes
        // through.
        saver.findViewById(R.id.lo_remember).performClick();

        save(saver);
        // The saver adds .apk to the edited name and the copy matches the source byte for byte.
        assertArrayEquals(bytes(source), bytes(new File(backups, "Alpha-backup.apk")));
        // A plain save copies, leaving the source in place.
        assertTrue(source.exists());
        assertEquals(backups.getPath(), AppSettings.getInstance().getBackupFolder());
    }

    @Test
    public void defaultFolderIsOfferedAndOverwritingNeedsConsent() throws Exception {
        File existing = new File(backups, "Alpha_3_1.3.apk");
        // A one-byte file already under the default name, so saving must ask before replacing it.
        Files.write(existing.toPath(), new byte[] {1});
        FileSaverDialog saver = start(saverIntent());
        assertEquals(View.VISIBLE, saver.findViewById(R.id.lo_def).getVisibility());
        assertTrue(((TextView) saver.findViewById(R.id.tv_def_folder)).getText().toString().contains(backups.getPath()));

        saver.findViewById(R.id.tv_dialog_file_saver_save).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Even after the main looper runs, the old file is untouched while the question is open.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, existing.length());
        // Only the positive answer lets the copy overwrite the file.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(saver::isFinishing);
        assertArrayEquals(bytes(source), bytes(existing));
    }

    @Test
    public void appWithSplitsIsPackedIntoOneArchive() throws Exception {
        File split = copyApk(source.getParentFile(), "split_config.arm64_v8a.apk");
        AppDetail detail = new AppDetail();
        detail.appName = "Alpha";
        detail.packageName = "com.example.alpha";
        // Stores the app details under the source path for the saver to read when writing the
        // archive's metadata.
        AppDataStore.getInstance().putItem(source.getPath(), detail);

        save(start(saverIntent().putExtra("com.jallevia.myapk.ada.apkspi", new String[] {split.getPath()})));
        Map<String, byte[]> entries = new HashMap<>();
        // A save with splits writes one archive whose extension comes from the settings.
        File archive = new File(backups, "Alpha_3_1.3" + AppSettings.getInstance().getBackupSplitExt());
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive.toPath()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        assertArrayEquals(bytes(source), entries.get("base.apk"));
        assertArrayEquals(bytes(split), entries.get(split.getName()));
        // The metadata entry holds the package name as JSON.
        assertTrue(new String(entries.get("aspk_meta_inf")).contains("\"appPkgName\":\"com.example.alpha\""));
    }

    @Test
    public void moveDeletesTheSourceAndTellsTheLists() throws Exception {
        List<Intent> updates = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("intent.action.myapk.apk_item_updated"));

        // With the dac flag set, the saver moves the file instead of copying it.
        save(start(saverIntent().putExtra("com.jallevia.myapk.fwa.intent.data.dac", true)));
        assertTrue(new File(backups, "Alpha_3_1.3.apk").exists());
        assertFalse(source.exists());
        assertEquals(1, updates.size());
        // The same local update broadcast the detail screen's delete sends, with type 5 and the
        // source path.
        assertEquals(5, updates.get(0).getIntExtra("apk_item_updated.type", 0));
        assertEquals(source.getPath(), updates.get(0).getStringExtra("apk_item_updated.path"));
    }

    @Test
    public void newFolderNeedsOneToFiftyCharactersAndIsListedLast() {
        AppSettings.getInstance().setBackupFolder(app, null);
        FileSaverDialog saver = start(saverIntent());
        openRow(saver, storage);
        saver.findViewById(R.id.tv_create_folder).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) saver.getSupportFragmentManager().findFragmentByTag("NewFolderDialog");
        EditText input = dialog.getDialog().findViewById(R.id.et_content);
        TextView status = dialog.getDialog().findViewById(R.id.tv_status);
        View done = dialog.getDialog().findViewById(R.id.ib_done);
        // An empty name is refused with a status message.
        done.performClick();
        assertEquals(saver.getString(R.string.msg_folder_name_invalid), status.getText().toString());
        // A string of 51 'x' characters, one over the 50-character limit.
        input.setText(new String(new char[51]).replace('\0', 'x'));
        done.performClick();
        assertEquals(saver.getString(R.string.msg_folder_name_too_long_, 50), status.getText().toString());
        // A refused name keeps the dialog open.
        assertTrue(dialog.getDialog().isShowing());

        input.setText("Apks");
        done.performClick();
        // Lets the dialog dismissal and the list refresh run.
        ShadowLooper.idleMainLooper();
        assertNull(saver.getSupportFragmentManager().findFragmentByTag("NewFolderDialog"));
        ListView list = saver.findViewById(R.id.list_dialog_file_saver);
        int last = list.getAdapter().getCount() - 1;
        assertEquals(new File(storage, "Apks").getPath(), saver.getAdapter().getItem(last).getPath());
        assertTrue(new File(storage, "Apks").isDirectory());
        // The new folder is the last row and is selected.
        assertEquals(last, list.getSelectedItemPosition());
    }

    /** The intent the detail screen's "Save as" builds. */
    private Intent saverIntent() {
        // Path and default name extras as the detail screen's "Save as" sends them; tests add more
        // flags where needed.
        return new Intent(app, FileSaverDialog.class).putExtra("com.jallevia.myapk.ada.apkpi", source.getPath())
                .putExtra("com.jallevia.myapk.fwa.intent.data.name", "Alpha_3_1.3");
    }

    private static FileSaverDialog start(Intent intent) {
        return Robolectric.buildActivity(FileSaverDialog.class, intent).setup().get();
    }

    /**
     * Taps save and waits until the activity finishes, which happens after the file work
     * completes.
     */
    private static void save(FileSaverDialog saver) throws InterruptedException {
        saver.findViewById(R.id.tv_dialog_file_saver_save).performClick();
        waitFor(saver::isFinishing);
    }

    /** Taps the row of the folder, as the user does to go into it. */
    private static void openRow(FileSaverDialog saver, File folder) {
        ListView list = saver.findViewById(R.id.list_dialog_file_saver);
        // Every row whose path matches is clicked; the assert then checks the saver entered that
        // folder.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (saver.getAdapter().getItem(i).getPath().equals(folder.getPath())) {
                // performItemClick with no view passes the row position and uses it as the id too.
                list.performItemClick(null, i, i);
            }
        }
        assertEquals(folder.getPath(), saver.getCurrentPath());
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Creates the folder if needed and copies the bundled alpha.apk into it; an existing file
     * under that name makes Files.copy throw.
     */
    static File copyApk(File dir, String name) throws Exception {
        dir.mkdirs();
        File out = new File(dir, name);
        try (InputStream in = FileSaverTest.class.getResourceAsStream("/apks/alpha.apk")) {
            Files.copy(in, out.toPath());
        }
        return out;
    }

    /** Lets the main looper and the app's background tasks run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 50 ms of looper time plus a 10 ms sleep, about 5 seconds of real
        // waiting at most.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }
}

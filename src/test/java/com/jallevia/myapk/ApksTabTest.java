/*
 * Robolectric tests of the APKs tab. setUp copies four fixture APKs and two empty files into the
 * Download folder of external storage. It installs three of the packages under chosen version
 * codes, so the rows show different install states. Each test opens a new MainActivity on page 1
 * and finds its ApkListFragment. It drives the filter, sort and action popups by label text and
 * reads rows straight from the adapter's items. Scans, renames and Room queries finish off the
 * main thread, so waitFor alternates main looper idling with short sleeps. Other test classes
 * reuse waitFor and copy.
 */
package com.jallevia.myapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bluefile.yun.R;
import com.jallevia.app.myapk.screen.DetailActivity;
import com.jallevia.app.myapk.screen.MainActivity;
import com.jallevia.app.myapk.screen.SettingActivity;
import com.jallevia.myapk.apk.AppDataStore;
import com.jallevia.myapk.appinfo.AppEntry;
import com.jallevia.myapk.appinfo.ProfileEntry;
import com.jallevia.myapk.appinfo.TreeItem;
import com.jallevia.myapk.fwa.activity.apks.ApkListFragment;
import com.jallevia.myapk.fwa.adapter.AppListAdapter;
import com.jallevia.myapk.fwa.db.MyAPKDbHolder;
import com.jallevia.myapk.fwa.view.LinePopupWindow;
import com.jallevia.myapk.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The APKs tab (issue 5), on APK files in a storage folder. */
@RunWith(RobolectricTestRunner.class)
public class ApksTabTest {
    /**
     * Robolectric gives each test a new application, so the files, packages and settings below
     * belong to one test only.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default folder that setUp fills. One test moves the scan to Backup, and another empties
     * this folder.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Download");
    private ActivityController<MainActivity> controller;
    /**
     * Replaced by each open(), so it always belongs to the latest MainActivity.
     */
    private ApkListFragment fragment;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // The Room holder must be ready before the fragment reads or writes its cached rows.
        MyAPKDbHolder.init(app);
        AppSettings.init(app);
        // Both stored at 0, so the first scan lists all file types in the name order that the
        // first test asserts.
        AppSettings.getInstance().setApkFileType(0);
        AppSettings.getInstance().setApkSort(0);
        // Granted here so scanning can read storage. The footer test denies it again to reach the
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dir.mkdirs();
        copy("alpha.apk", dir, "alpha.apk");
        copy("apks_beta.apk", dir, "beta.apk");
        copy("apks_delta.apk", dir, "delta.apk");
        copy("apks_gamma.apk", dir, "gamma.apk");
        // An empty .apks file is still listed, as pack.apks with no package name, while notes.txt
        // never appears.
        new File(dir, "pack.apks").createNewFile();
        new File(dir, "notes.txt").createNewFile();
        // Against these codes, the tests expect alpha.apk to show installed, beta.apk new version
        // and delta.apk old version. gamma's package is never installed.
        install("com.example.alpha", 3);
        install("com.example.beta", 2);
        install("com.example.delta", 7);
    }

    @Test
    public void scanListsApkFilesWithInstallStatesAndTapOpensDetail() throws Exception {
        open();
        // Rows are in ascending name order, and the .txt file is absent.
        assertEquals(List.of("alpha.apk", "beta.apk", "delta.apk", "gamma.apk", "pack.apks"), titles());
        // States 10, 500 and 100 are the ones the next three lines tie to installed, new version
        // and old version. The filter test shows gamma (0) as not installed.
        assertEquals(List.of(10, 500, 100, 0, 900), rows(AppEntry::getInstallState));
        assertEquals(app.getString(R.string.installed), text(row(0), R.id.tv_installed));
        assertEquals(app.getString(R.string.new_version), text(row(1), R.id.tv_installed));
        assertEquals(app.getString(R.string.old_version), text(row(2), R.id.tv_installed));
        // tv_src shows the folder holding the file, not the file's own path.
        assertEquals(dir.getPath(), text(row(0), R.id.tv_src));
        assertEquals("1.3", text(row(0), R.id.tv_v_name));

        // Tapping the foreground view opens DetailActivity with the row as a ProfileEntry extra.
        // Its subtitle is the full file path, and it carries the row's install state.
        row(1).findViewById(R.id.view_fg).performClick();
        Intent detail = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        ProfileEntry entry = detail.getParcelableExtra("com.jallevia.myapk.fwa.intent.app_data_temp");
        assertEquals(10, entry.getMode());
        assertEquals(new File(dir, "beta.apk").getPath(), entry.getSubtitle());
        assertEquals(500, entry.getInstallState());

        // Saving a folder list with only Backup replaces the default scan: on reopening, only
        // Backup's a.apk is listed, not Download's files.
        File backup = new File(Environment.getExternalStorageDirectory(), "Backup");
        backup.mkdirs();
        copy("alpha.apk", backup, "a.apk");
        TreeItem saved = new TreeItem();
        saved.setName2(backup.getPath());
        // TreeItem.setName2 is given the folder path.
        AppSettings.getInstance().saveApkList(app, List.of(saved));
        open();
        assertEquals(List.of("a.apk"), titles());
    }

    @Test
    public void filterSortAndSearchChangeRows() throws Exception {
        // Backup is outside Download, yet its a.apk joins the rows below. With no saved folder
        // list, the scan reaches it as well.
        File backup = new File(Environment.getExternalStorageDirectory(), "Backup");
        backup.mkdirs();
        copy("alpha.apk", backup, "a.apk");
        open();

        pick(R.id.tv_filter, R.string.not_installed);
        assertEquals(List.of("gamma.apk"), titles());
        pick(R.id.tv_filter, R.string.new_version);
        assertEquals(List.of("beta.apk"), titles());
        pick(R.id.tv_filter, R.string.apks_ext);
        assertEquals(List.of("pack.apks"), titles());
        pick(R.id.tv_filter, R.string.all_apks);
        pick(R.id.tv_sort, R.string.name_z_a);
        // Names sort descending, so a.apk comes after alpha.apk.
        assertEquals(List.of("pack.apks", "gamma.apk", "delta.apk", "beta.apk", "alpha.apk", "a.apk"), titles());
        pick(R.id.tv_sort, R.string.version_code_newest);
        // pack.apks has a null package name and sorts last. Both alpha rows come from the same
        // fixture file.
        assertEquals(Arrays.asList("com.example.alpha", "com.example.alpha", "com.example.beta", "com.example.delta",
                "com.example.gamma", null), rows(AppEntry::getPackageName));

        // Opens the search box. A lowercase "backup" still finds a.apk by its folder, and results
        // arrive after a delay, hence waitFor.
        controller.get().findViewById(R.id.ib_search).performClick();
        SearchView search = fragment.getView().findViewById(R.id.search_view);
        search.setQuery("backup", false);
        waitFor(() -> titles().equals(List.of("a.apk")));
        search.setQuery("gam", false);
        waitFor(() -> titles().equals(List.of("gamma.apk")));
    }

    @Test
    public void multiSelectActionsRenameAndDeleteFiles() {
        // The expected name uses the stored separator, so the test follows whatever that setting
        // holds.
        String sep = AppSettings.getInstance().getFileNameSeparator();
        // Label, package name, version code and version name read from alpha.apk, joined, plus the
        // .apk extension.
        String corrected = String.join(sep, "Alpha", "com.example.alpha", "3", "1.3") + ".apk";
        open();
        // Correct name asks for confirmation first. The single toast uses the singular rename
        // plural.
        selectRowAndPick(0, R.string.correct_name);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(corrected, titles().get(0));
        assertTrue(new File(dir, corrected).exists());
        assertEquals(app.getResources().getQuantityString(R.plurals.rename_files_, 1, 1), ShadowToast.getTextOfLatestToast());

        // The rename dialog starts with the name without its extension, and the typed name gets
        // .apk appended.
        selectRowAndPick(1, R.string.rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.et_content);
        assertEquals("beta", name.getText().toString());
        name.setText("renamed");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("renamed.apk", titles().get(1));
        assertTrue(new File(dir, "renamed.apk").exists());
        assertFalse(new File(dir, "beta.apk").exists());

        // Correct name plus opens CorrectNameDialog. Clicking the package name item in its preview
        // drops that part, giving label, code and version name.
        selectRowAndPick(0, R.string.correct_name_plus);
        DialogFragment pattern = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("CorrectNameDialog");
        find(pattern.getDialog().findViewById(R.id.lo_preview), hasText(app.getString(R.string.pkg_name))).performClick();
        pattern.getDialog().findViewById(R.id.tv_ok).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(String.join(sep, "Alpha", "3", "1.3") + ".apk", titles().get(0));
        // The edited pattern is saved in the cf_extra preferences under types, so it outlives the
        // dialog.
        assertEquals("145", app.getSharedPreferences("cf_extra", 0).getString("types", null));

        // Delete asks through an alert dialog, then removes the file from disk as well as its row.
        selectRowAndPick(2, R.string.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 4);
        assertFalse(titles().contains("delta.apk"));
        assertFalse(new File(dir, "delta.apk").exists());
        assertEquals(app.getResources().getQuantityString(R.plurals.delete_files_, 1, 1), ShadowToast.getTextOfLatestToast());

        // Row 1 is the renamed beta file. The shared text is wrapped in a chooser intent, and its
        // link still uses beta's package name.
        selectRowAndPick(1, R.string.share_play_store_link);
        Intent shared = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.example.beta"));
    }

    @Test
    public void secondLoadReadsRowsFromRoomCache() throws Exception {
        open();
        // Joins every shown field, so whole rows can be compared between the two loads.
        Function<AppEntry, String> shown = row -> row.getTitle() + "|" + row.getPackageName() + "|" + row.getInstallState()
                + "|" + row.getVersionCode() + "|" + row.getVersionName() + "|" + row.getTargetSdk() + "|" + row.getMinSdk();
        List<String> fresh = rows(shown);
        // alpha.apk now holds another package under its old time, so only its cached row can show alpha.
        File alpha = new File(dir, "alpha.apk");
        // Keeping the old modification time means the file is treated as unchanged, even though it
        // now holds gamma's bytes.
        long time = alpha.lastModified();
        Files.copy(new File(dir, "gamma.apk").toPath(), alpha.toPath(), StandardCopyOption.REPLACE_EXISTING);
        alpha.setLastModified(time);
        // delta.apk has a new time, so it is read again and its row replaced.
        File delta = new File(dir, "delta.apk");
        delta.setLastModified(delta.lastModified() - 60000);

        open();

        // Equal rows prove alpha came from the cache. Delta's rows also match because its contents
        // did not change, only its time.
        assertEquals(fresh, rows(shown));
        // Four cached rows for the four .apk files; pack.apks gets none.
        assertEquals(4, inBackground(() -> MyAPKDbHolder.getApkDao().getAll()).size());
        // The cache now holds delta's shifted time, showing its row was replaced.
        assertEquals(delta.lastModified(), inBackground(() -> MyAPKDbHolder.getApkDao().findByFilePath(delta.getPath())).getLastModify());
    }

    @Test
    public void deleteAndRenameBroadcastsAfterPauseUpdateRows() {
        open();
        // Pausing and stopping first means both broadcasts reach the fragment while it is in the
        // background. The rows must still match after it resumes.
        controller.pause().stop();
        // A type 5 broadcast for gamma.apk removes that row. The type 1 broadcast names the old
        // file and the new name, and the assertions expect beta.apk to become b.apk.
        Intent delete = new Intent("intent.action.myapk.apk_item_updated").putExtra("apk_item_updated.type", 5)
                .putExtra("apk_item_updated.name", "gamma.apk").putExtra("apk_item_updated.path", dir + "/gamma.apk");
        LocalBroadcastManager.getInstance(app).sendBroadcast(delete);
        Intent rename = new Intent("intent.action.myapk.apk_item_updated").putExtra("apk_item_updated.type", 1)
                .putExtra("apk_item_old.name", "beta.apk").putExtra("apk_item_old.path", dir + "/beta.apk")
                .putExtra("apk_item_updated.name", "b.apk");
        LocalBroadcastManager.getInstance(app).sendBroadcast(rename);
        controller.start().resume();
        idle();
        assertEquals(List.of("alpha.apk", "b.apk", "delta.apk", "pack.apks"), titles());
        // The filter label's count follows the removal: 4 rows left.
        assertEquals(app.getString(R.string.filter_item_count_, fragment.getFilterLabel(), 4, app.getString(R.string.apks)),
                text(fragment.getView(), R.id.tv_filter));
        pick(R.id.tv_sort, R.string.name_z_a);
        // Sorting after the broadcasts uses the updated names.
        assertEquals(List.of("pack.apks", "delta.apk", "b.apk", "alpha.apk"), titles());
    }

    @Test
    public void emptyListFooterAsksPermissionThenOpensSettings() throws Exception {
        // Empties the folder and denies storage, so the list shows only its footer row asking for
        // permission.
        for (File file : dir.listFiles()) file.delete();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        assertEquals(app.getString(R.string.grant_permission), text(row(0), R.id.tv_action));
        row(0).findViewById(R.id.tv_action).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests, so the granted result is passed to the
        // activity directly.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // With permission granted and no files, the footer offers the folder setting instead.
        waitFor(() -> app.getString(R.string.select_scan_folder).equals(text(row(0), R.id.tv_action)));
        row(0).findViewById(R.id.tv_action).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // Scan folders picked in Settings are scanned once the list is back in front.
        copy("alpha.apk", dir, "alpha.apk");
        // Stored as if the settings screen had changed scan folders. Coming back to the front
        // triggers a rescan, and the flag is reset to false.
        AppDataStore.getInstance().putBoolean("key_data_folder_changed", true);
        controller.pause().stop().start().resume();
        waitFor(() -> titles().equals(List.of("alpha.apk")));
        assertFalse(AppDataStore.getInstance().getBoolean("key_data_folder_changed", false));
    }

    /**
     * Builds a new MainActivity each time, so reopening also reruns the scan and the cache lookup.
     */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ApkListFragment) fragment = (ApkListFragment) f;
        }
        list = fragment.getView().findViewById(R.id.recycler_view);
        // Polls until getLoadMode reports 1 before any row is read.
        waitFor(() -> fragment.getLoadMode() == 1);
    }

    /** Long-presses a row into multi-select, then picks an action from the actions menu. */
    private void selectRowAndPick(int position, int action) {
        row(position).findViewById(R.id.view_fg).performLongClick();
        pick(R.id.tv_multiple_actions, action);
    }

    /**
     * Opens the popup at the anchor, finds the LinePopupWindow in the activity's view tree and
     * clicks the entry whose text equals the label. It then waits until the loading view is no
     * longer visible, so rows are read after the change.
     */
    private void pick(int anchor, int label) {
        fragment.getView().findViewById(anchor).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View popup = find(controller.get().getWindow().getDecorView(), LinePopupWindow.class::isInstance);
        find(popup, hasText(app.getString(label))).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> fragment.getView().findViewById(R.id.layout_loading).getVisibility() != View.VISIBLE);
    }

    private View row(int position) {
        idle();
        // Idles first so holders exist for the current data. A position with no holder throws
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Keeps only AppEntry items, so the footer and any non-file rows are skipped.
     */
    private <T> List<T> rows(Function<AppEntry, T> field) {
        return ((AppListAdapter) list.getAdapter()).getItems().stream().filter(AppEntry.class::isInstance)
                .map(item -> field.apply((AppEntry) item)).collect(Collectors.toList());
    }

    private List<String> titles() {
        return rows(AppEntry::getTitle);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets background work run and its results reach the main thread until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // At most 300 rounds of 50 ms of looper time plus a 10 ms sleep, about 3 seconds of real
        // time. The final assertTrue fails the test if the condition never holds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Matches only a TextView whose whole text equals the given text, not a partial match.
     */
    private static Predicate<View> hasText(String text) {
        return view -> view instanceof TextView && text.equals(((TextView) view).getText().toString());
    }

    /**
     * Pre-order depth-first search that returns the first match, or null.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Only the package name and version code are set, which is enough for the install state
     * comparison.
     */
    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Files.copy without a replace option throws if the target already exists. A missing resource
     * gives a null stream and a failure.
     */
    static File copy(String resource, File folder, String name) throws Exception {
        try (InputStream in = ApksTabTest.class.getResourceAsStream("/apks/" + resource)) {
            Files.copy(in, new File(folder, name).toPath());
        }
        return new File(folder, name);
    }

    /** Room refuses queries on the main thread, as the app makes them on workers. */
    private static <T> T inBackground(Callable<T> query) throws Exception {
        // get() blocks until the worker finishes and rethrows a query failure wrapped in
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(query).get();
    }
}

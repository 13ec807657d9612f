/*
 * These tests exercise the settings screen: the theme picker, the scan-folder picker and its
 * effect on the APKs tab, the file-name separator dialog, the feedback mail and the About screen.
 * setUp grants storage permissions, initialises AppSettings, sets theme 1 and builds the screen,
 * so every test starts with "Current: Blue". Dialog fragments are found by tag after the main
 * looper is idled. The folder tests compare folders through probe TreeItems that carry only a
 * path.
 */
package com.jallevia.myapk;

import static com.jallevia.myapk.FileSaverTest.copyApk;
import static com.jallevia.myapk.FileSaverTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bluefile.yun.R;
import com.jallevia.app.myapk.screen.AboutActivity;
import com.jallevia.app.myapk.screen.MainActivity;
import com.jallevia.app.myapk.screen.SettingActivity;
import com.jallevia.myapk.apk.AppDataStore;
import com.jallevia.myapk.appinfo.AppEntry;
import com.jallevia.myapk.appinfo.TreeItem;
import com.jallevia.myapk.fwa.activity.apks.ApkListFragment;
import com.jallevia.myapk.fwa.adapter.AppListAdapter;
import com.jallevia.myapk.fwa.db.MyAPKDbHolder;
import com.jallevia.myapk.fwa.model.SelectableItem;
import com.jallevia.myapk.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    /**
     * The controller is kept because recreation replaces the activity, and controller.get() then
     * returns the new instance while settings still holds the old one.
     */
    private ActivityController<SettingActivity> controller;
    private SettingActivity settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        AppSettings.init(app);
        // Theme 1 is set before the screen is built, so the screen starts in it.
        AppSettings.getInstance().setTheme(1, app);
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        settings = controller.get();
    }

    @Test
    public void themeThreeIsSavedAndTheScreenIsRecreatedInIt() {
        assertEquals("Current: Blue", text(settings.findViewById(R.id.tv_current_theme)));
        DialogFragment picker = open(R.id.lo_select_theme, "SelectColorDialog");
        picker.getDialog().findViewById(R.id.view_theme_3).performClick();
        // Idling runs the work queued by the tap, including the recreation checked below.
        ShadowLooper.idleMainLooper();

        // The pick is stored as the int 3 under "theme" in the "st" preferences.
        assertEquals(3, app.getSharedPreferences("st", 0).getInt("theme", 0));
        Activity recreated = controller.get();
        // A different instance from get() shows that the screen was recreated rather than restyled
        // in place.
        assertNotSame(settings, recreated);
        TypedValue primary = new TypedValue();
        // colorPrimary is resolved through the new activity's theme, so it matches theme 3's color
        // only if the recreation applied the saved theme.
        recreated.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(app.getColor(R.color.theme_3_primary), primary.data);
        assertEquals("Current: Red", text(recreated.findViewById(R.id.tv_current_theme)));
        AppSettings.getInstance().setTheme(1, null);
    }

    @Test
    public void folderPickerSavesTheCheckedFolderAndTheApksTabScansIt() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // copyApk returns the copied file, so its parent is the Apks folder. Music gets song.apk,
        // which must stay out of the APKs tab because Music is not picked.
        File apks = copyApk(new File(storage, "Apks"), "alpha.apk").getParentFile();
        copyApk(new File(storage, "Music"), "song.apk");
        DialogFragment picker = open(R.id.lo_select_apk_folder, "MusicFolderDialog");
        RecyclerView tree = picker.getDialog().findViewById(R.id.recycler_view);
        AppListAdapter rows = (AppListAdapter) tree.getAdapter();
        waitFor(() -> rows.getItemCount() > 0 && rows.getItems().get(0) instanceof TreeItem);
        assertEquals(storage.getAbsolutePath(), ((TreeItem) rows.getItems().get(0)).getName2());

        tree.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> rows.indexOf(folder(apks)) > 0);
        // The root's checkbox is clicked, then the Apks row's checkbox. The assertions below
        // expect Apks to be saved and the root not.
        tree.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chk_box_selected).performClick();
        tree.findViewHolderForAdapterPosition(rows.indexOf(folder(apks))).itemView.findViewById(R.id.chk_box_selected).performClick();
        picker.getDialog().findViewById(R.id.ib_done).performClick();
        // Done closes the dialog; once the fragment is no longer added, the save has finished.
        waitFor(() -> !picker.isAdded());

        List<TreeItem> saved = AppSettings.getInstance().loadApkList(app);
        assertTrue(saved.contains(folder(apks)));
        assertFalse(saved.contains(folder(storage)));
        assertTrue(AppDataStore.getInstance().getBoolean("key_data_folder_changed", false));
        assertEquals(List.of("alpha.apk"), apksTabTitles());
        // AppDataStore is reached through a shared instance, so the flag is removed to leave no
        // trace for later tests.
        AppDataStore.getInstance().removeValue("key_data_folder_changed");
    }

    @Test
    public void recheckingASubfolderSavesTheSameFolderList() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "Apks").mkdirs();
        new File(storage, "Music").mkdirs();
        // savedAfterRechecking(1) clicks the first subfolder's checkbox 2 times and
        // savedAfterRechecking(2) clicks it 4 times. Both counts are even, so both end in the
        // starting state, and the saved files must match byte for byte.
        assertArrayEquals(savedAfterRechecking(1), savedAfterRechecking(2));
    }

    @Test
    public void separatorRefusesSlashAndTurnsEmptyIntoDash() {
        // The separator starts as "_", so the refused input can be shown to leave it unchanged.
        AppSettings.getInstance().setFileNameSeparator(app, "_");
        settings.findViewById(R.id.lo_filename_character).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.et_content);
        input.setText("/");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A slash keeps the dialog open and puts the invalid-character message into the dialog's
        // message view.
        assertTrue(dialog.isShowing());
        assertEquals(settings.getString(R.string.msg_invalid_character), text(dialog.findViewById(android.R.id.message)));
        assertEquals("_", AppSettings.getInstance().getFileNameSeparator());

        // An empty input is accepted, closes the dialog, and is saved as "-".
        input.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("-", app.getSharedPreferences("st", 0).getString("fn_s_char", null));
        assertEquals("Current: -", text(settings.findViewById(R.id.tv_filename_separator_character_desc)));
    }

    @Test
    public void feedbackOpensAMailToTheAppsAddress() {
        settings.findViewById(R.id.tv_feedback).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The started activity is a chooser; the mail intent is wrapped inside it under
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + settings.getString(R.string.andat_mail), mail.getDataString());
        assertEquals(settings.getString(R.string.feedback_sbj), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aboutShowsTheVersionAndOpensAndClosesThePrivacyPage() {
        settings.findViewById(R.id.tv_about).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals("Version 2.5.5", text(about.findViewById(R.id.tv_version)));

        about.findViewById(R.id.tv_privacy).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment privacy = (DialogFragment) about.getSupportFragmentManager().findFragmentByTag("privacy");
        assertTrue(privacy.getDialog().isShowing());
        WebView page = privacy.getDialog().findViewById(R.id.wv_content);
        // Only the https scheme of the loaded page is checked, not the full address.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://"));
        privacy.getDialog().findViewById(R.id.ib_back).performClick();
        // Idling lets the dialog's dismissal transaction run, so the tag lookup then returns null.
        ShadowLooper.idleMainLooper();
        assertNull(about.getSupportFragmentManager().findFragmentByTag("privacy"));
        about.findViewById(R.id.ib_back).performClick();
        assertTrue(about.isFinishing());
    }

    /**
     * Clicks a settings row and idles the main looper so the dialog's show transaction commits. It
     * returns the fragment under the tag, or null if the tag does not match.
     */
    private DialogFragment open(int row, String tag) {
        settings.findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
        return (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Expands the storage root, unchecks and rechecks its first subfolder so often, saves. */
    private byte[] savedAfterRechecking(int times) throws Exception {
        DialogFragment picker = open(R.id.lo_select_apk_folder, "MusicFolderDialog");
        RecyclerView tree = picker.getDialog().findViewById(R.id.recycler_view);
        AppListAdapter rows = (AppListAdapter) tree.getAdapter();
        waitFor(() -> rows.getItemCount() > 0 && rows.getItems().get(0) instanceof TreeItem);
        tree.findViewHolderForAdapterPosition(0).itemView.performClick();
        // More than two rows and a laid-out holder at position 1 mean the root has been expanded
        // and its first child can be clicked.
        waitFor(() -> rows.getItemCount() > 2 && tree.findViewHolderForAdapterPosition(1) != null);
        for (int i = 0; i < 2 * times; i++) {
            tree.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.chk_box_selected).performClick();
        }
        picker.getDialog().findViewById(R.id.ib_done).performClick();
        waitFor(() -> !picker.isAdded());
        // The raw bytes of the saved folder file are returned, so the comparison is exact rather
        // than by parsed content.
        return Files.readAllBytes(new File(app.getFilesDir(), "apkfd").toPath());
    }

    /**
     * This is a probe row carrying only the absolute path; it matches a saved or shown row only if
     * TreeItem equality compares that path.
     */
    private static TreeItem folder(File path) {
        TreeItem item = new TreeItem();
        item.setName2(path.getAbsolutePath());
        return item;
    }

    private static String text(View view) {
        // This throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    /**
     * Builds the main screen, moves the pager to page 1, waits for that tab's list in load mode 1,
     * and returns the titles of its AppEntry rows only. The database holder is initialised first
     * because the main screen is built here in a test that does not otherwise start it.
     */
    private List<String> apksTabTitles() throws Exception {
        MyAPKDbHolder.init(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        ApkListFragment tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The last ApkListFragment found wins. If none is found, tab stays null and the next
            // line throws.
            if (f instanceof ApkListFragment) tab = (ApkListFragment) f;
        }
        AppListAdapter rows = (AppListAdapter) ((RecyclerView) tab.getView().findViewById(R.id.recycler_view)).getAdapter();
        // tab is reassigned in the loop, so lambdas cannot capture it; this effectively final copy
        // is captured instead.
        ApkListFragment loaded = tab;
        waitFor(() -> loaded.getLoadMode() == 1 && rows.getItemCount() > 0);
        List<String> titles = new ArrayList<>();
        for (SelectableItem item : rows.getItems()) {
            if (item instanceof AppEntry) titles.add(item.getTitle());
        }
        return titles;
    }
}

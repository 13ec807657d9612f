/*
 * Robolectric tests of the installed-apps tab: each test starts from three fake packages, builds
 * the main activity, finds its app-list fragment and polls until the background load fills the
 * adapter. The tests then drive the real views (taps, long taps, popup rows, search, back) and
 * read the results from the adapter items, bound rows, started intents and saved preferences.
 * Loads finish on worker threads, so every check goes through waitFor or idle, which pump the main
 * looper.
 */
package com.jallevia.myapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bluefile.yun.R;
import com.jallevia.app.myapk.screen.DetailActivity;
import com.jallevia.app.myapk.screen.MainActivity;
import com.jallevia.app.myapk.screen.SettingActivity;
import com.jallevia.myapk.appinfo.ProfileEntry;
import com.jallevia.myapk.fwa.activity.apks.AppListFragment;
import com.jallevia.myapk.fwa.adapter.AppListAdapter;
import com.jallevia.myapk.fwa.model.SelectableItem;
import com.jallevia.myapk.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class AppsTabTest {
    private MainActivity main;
    /**
     * Found by scanning the activity's fragments, so it stays null if no AppListFragment is
     * attached.
     */
    private AppListFragment apps;

    @Before
    public void startWithFourApps() throws Exception {
        // Only Zulu gets a split file, so it is the one row with the split icon; Mike alone is a
        // system app.
        install("com.example.zulu", "Zulu", false, "split_config.apk");
        install("com.example.alpha", "Alpha", false);
        install("com.example.mike", "Mike", true);
        // Settings are a process-wide singleton: start every test from name order, all apps.
        AppSettings.init(RuntimeEnvironment.getApplication());
        AppSettings.getInstance().setSortOrder(0);
        AppSettings.getInstance().setFileType(0);
        // Settings must be reset before setup, because the list is first loaded while the activity
        // is being set up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppListFragment) {
                apps = (AppListFragment) fragment;
            }
        }
        // Four titles means the three installs plus one package the package manager already
        // reports, shown as My APK.
        waitFor(() -> apps.getLoadMode() == 1 && titles().size() == 4);
    }

    @Test
    public void listsInstalledAppsByNameWithHeaderBadgeAndEmptyAdRow() throws Exception {
        // Name order is alphabetical by label: A, Mi, My, Z.
        assertEquals("[Alpha, Mike, My APK, Zulu]", titles().toString());
        // The header count follows the rows after filtering, here (4 ...) with the plural string.
        assertTrue(text(R.id.tv_filter).endsWith("(4 " + main.getString(R.string.apps) + ")"));
        // Installed-app rows are list rows (type 1); after the 4th app comes a spacer of the
        // native-ad row type (100), which the stand-in SDK leaves empty.
        List<SelectableItem> items = adapter().getItems();
        assertEquals(1, items.get(0).getLimit());
        assertEquals(100, items.get(4).getLimit());
        View mike = row(1);
        // Row labels are numbered from 1, so adapter position 1 shows "2. Mike".
        assertEquals("2. Mike", ((TextView) mike.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("com.example.mike", ((TextView) mike.findViewById(R.id.tv_pkg_name)).getText().toString());
        // The app-type badge shows for the system app Mike and not for Alpha.
        assertEquals(View.VISIBLE, mike.findViewById(R.id.tv_app_type).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.tv_app_type).getVisibility());
        assertTrue(row(4) != null);
        // Position 3 is Zulu, the only package with non-null splitSourceDirs.
        assertEquals(View.VISIBLE, row(3).findViewById(R.id.iv_split).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.iv_split).getVisibility());
        ImageView icon = row(0).findViewById(R.id.iv_app_thumb);
        // Icons load after the row is bound, so the test waits for the drawable rather than
        // reading it at once.
        waitFor(() -> icon.getDrawable() != null);

        // Pull to refresh lists a package installed since.
        install("com.example.bravo", "Bravo", false);
        // The new package is only seen after a refresh; Bravo sorts between Alpha and Mike.
        apps.onRefresh();
        waitFor(() -> titles().equals(List.of("Alpha", "Bravo", "Mike", "My APK", "Zulu")));
    }

    @Test
    public void sortAndFilterMenusChangeRowsAndAreSaved() throws Exception {
        choose(R.id.tv_sort, R.string.name_z_a);
        // Choosing Z to A reverses the four labels and writes 1 under "sort".
        waitFor(() -> titles().equals(List.of("Zulu", "My APK", "Mike", "Alpha")));
        assertEquals(1, prefs().getInt("sort", -1));

        choose(R.id.tv_filter, R.string.system_apps);
        // The system-apps filter leaves only Mike (FLAG_SYSTEM) and writes 2 under "ft".
        waitFor(() -> titles().equals(List.of("Mike")));
        assertEquals(2, prefs().getInt("ft", -1));
        // With one row the header uses the singular string.
        assertTrue(text(R.id.tv_filter).endsWith("(1 " + main.getString(R.string.app) + ")"));

        // Only the disabled app is listed, with or without split APKs.
        main.getPackageManager().setApplicationEnabledSetting("com.example.alpha", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        main.getPackageManager().setApplicationEnabledSetting("com.example.zulu", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // The disabled state is read on refresh, so the test waits for it to finish before
        // switching filters.
        apps.onRefresh();
        waitFor(() -> !apps.isRefreshing());
        choose(R.id.tv_filter, R.string.disabled_apps);
        // Both disabled apps show, still in the Z to A order chosen above.
        waitFor(() -> titles().equals(List.of("Zulu", "Alpha")));
    }

    @Test
    public void mainScreenSearchesLabelOrPackageAndBackStepsOut() throws Exception {
        main.findViewById(R.id.ib_app_icon).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Search matches the label without regard to case ("ZU" finds Zulu) and also the package
        // name ("example.m" finds com.example.mike).
        main.findViewById(R.id.ib_search).performClick();
        assertTrue(apps.isSearchMode());
        SearchView search = apps.getView().findViewById(R.id.search_view);
        search.setQuery("ZU", false);
        waitFor(() -> titles().equals(List.of("Zulu")));
        search.setQuery("example.m", false);
        waitFor(() -> titles().equals(List.of("Mike")));

        // Back first leaves search mode and restores all four rows.
        main.onBackPressed();
        assertTrue(!apps.isSearchMode());
        waitFor(() -> titles().size() == 4);

        row(0).findViewById(R.id.view_fg).performLongClick();
        apps.getView().findViewById(R.id.tv_multiple_actions).performClick();
        idle();
        // With multi-select on and the actions popup open, back closes the popup but keeps
        // multi-select.
        main.onBackPressed();
        idle();
        assertTrue(apps.isMultiSelectMode() && !apps.closeActionPopup());
        // The next back leaves multi-select without finishing the activity; a sort popup is
        // likewise closed by back alone, and only back with nothing open finishes.
        main.onBackPressed();
        assertTrue(!apps.isMultiSelectMode() && !main.isFinishing());
        apps.getView().findViewById(R.id.tv_sort).performClick();
        idle();
        main.onBackPressed();
        idle();
        assertTrue(!apps.closeActionPopup() && !main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void multiSelectSharesNumberedStoreLinksAfterSystemAppPrompt() throws Exception {
        // A long tap starts multi-select on Alpha; a plain tap then adds Mike, for a count of 2.
        row(0).findViewById(R.id.view_fg).performLongClick();
        row(1).findViewById(R.id.view_fg).performClick();
        assertEquals(main.getString(R.string.selected_, 2), text(R.id.tv_multiple_count));

        choose(R.id.tv_multiple_actions, R.string.share_play_store_link);
        // Mike is a system app, so sharing store links first asks for confirmation.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.msg_confirm_share_system_app_link),
                shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The share goes out inside a chooser, so the SEND intent is read from its EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Each selected app becomes "n. Label: link" plus a blank line, numbered in selection
        // order.
        assertEquals("1. Alpha: https://play.google.com/store/apps/details?id=com.example.alpha\n\n"
                + "2. Mike: https://play.google.com/store/apps/details?id=com.example.mike\n\n",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(!apps.isMultiSelectMode());
    }

    @Test
    public void tapOpensDetailAndOnlyTheUninstalledAppLeaves() throws Exception {
        // Tapping Zulu opens the detail screen with a parcelled entry whose subtitle is the
        // package name.
        row(3).findViewById(R.id.view_fg).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        ProfileEntry entry = detail.getParcelableExtra("com.jallevia.myapk.fwa.intent.app_data_temp");
        assertEquals(0, entry.getMode());
        assertEquals("com.example.zulu", entry.getSubtitle());

        // A result naming a package that is not listed leaves all four rows.
        shadowOf(main).receiveResult(detail, Activity.RESULT_OK,
                new Intent().putExtra("com.jallevia.myapk.fwa.intent.data.pkg_name", "com.example.gone"));
        idle();
        assertEquals(4, titles().size());
        row(3).findViewById(R.id.view_fg).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("com.jallevia.myapk.fwa.intent.data.pkg_name", "com.example.zulu"));
        idle();
        assertEquals("[Alpha, Mike, My APK]", titles().toString());
    }

    /**
     * Adds a package to the shadow package manager with a red icon, so icon loading has a drawable
     * to show.
     */
    static void install(String pkg, String label, boolean system, String... splits) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.targetSdkVersion = 29;
        // No splits gives null rather than an empty array.
        info.applicationInfo.splitSourceDirs = splits.length > 0 ? splits : null;
        if (system) {
            info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        }
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        packages.setApplicationIcon(pkg, new ColorDrawable(Color.RED));
    }

    /** Loads run on worker threads and report back to the main looper. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of pumping the main looper and sleeping 20 ms, about 5 seconds, while
        // worker threads deliver results.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A last idle runs any posted work before the final check, which fails the test on
        // timeout.
        idle();
        assertTrue(done.getAsBoolean());
    }

    static void idle() {
        // Runs tasks due within the next second of looper time, such as delayed popup or layout
        // work.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Clicks a header view, then the popup row with the given text. */
    private void choose(int anchor, int item) {
        apps.getView().findViewById(anchor).performClick();
        // The popup has to be shown before its rows can be searched.
        idle();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText also matches substrings, so only views whose full text equals the
        // string are clicked.
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(item), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(main.getString(item))) {
                view.performClick();
            }
        }
        idle();
    }

    private AppListAdapter adapter() {
        return (AppListAdapter) ((RecyclerView) apps.getView().findViewById(R.id.recycler_view)).getAdapter();
    }

    /**
     * Keeps only list rows, so the ad spacer is not counted; before the first load the items are
     * null and the list is empty, which lets waitFor poll from startup.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        if (adapter().getItems() != null) {
            for (SelectableItem item : adapter().getItems()) {
                if (item.getLimit() == 1) {
                    titles.add(item.getTitle());
                }
            }
        }
        return titles;
    }

    private View row(int position) {
        RecyclerView list = apps.getView().findViewById(R.id.recycler_view);
        // A layout pass has to bind the holder first; an unbound position gives null and a
        // NullPointerException here.
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) apps.getView().findViewById(id)).getText().toString();
    }

    private android.content.SharedPreferences prefs() {
        // The file where the sort and filter choices are saved, under "sort" and "ft".
        return main.getSharedPreferences("st", 0);
    }
}

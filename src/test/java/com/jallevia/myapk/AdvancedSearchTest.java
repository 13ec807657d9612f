/*
 * Robolectric tests of the advanced search dialog on both list tabs. Two fake packages are
 * installed before each test, and MainActivity is opened on the wanted page. The dialog is opened
 * from the list's ib_search_advance button, and its condition rows are edited inside its
 * RecyclerView. Done is then pressed, and the test polls through AppsTabTest.waitFor until the
 * list's names or the dialog's count text match.
 */
package com.jallevia.myapk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bluefile.yun.R;
import com.jallevia.app.myapk.screen.MainActivity;
import com.jallevia.myapk.apk.ColorPalette;
import com.jallevia.myapk.fwa.activity.apks.ApkListFragment;
import com.jallevia.myapk.fwa.activity.apks.AppListFragment;
import com.jallevia.myapk.fwa.activity.apks.BaseListFragment;
import com.jallevia.myapk.fwa.adapter.AppListAdapter;
import com.jallevia.myapk.fwa.dialog.AdvancedSearchDialog;
import com.jallevia.myapk.fwa.model.SelectableItem;
import com.jallevia.myapk.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The tall screen lets the dialog's and the list's RecyclerViews lay out every row the tests
 * touch. RecyclerView only has view holders for positions on screen, so row() needs them visible.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class AdvancedSearchTest {
    private MainActivity main;
    private AdvancedSearchDialog dialog;

    @Before
    public void installTwoApps() {
        // Each fake app requests one permission and declares one activity, so a condition on
        // either one matches exactly one of the two apps.
        install("com.example.cam", "Cam", "android.permission.CAMERA", "com.example.cam.ShootActivity");
        install("com.example.net", "Net", "android.permission.INTERNET", "com.example.net.BrowseActivity");
        AppSettings.init(RuntimeEnvironment.getApplication());
        // Stores 0 for sort order and both file type settings, so each test starts from the same
        // list state.
        AppSettings.getInstance().setSortOrder(0);
        AppSettings.getInstance().setFileType(0);
        AppSettings.getInstance().setApkFileType(0);
    }

    @Test
    public void permissionConditionKeepsMatchingAppAndOrGroupBringsOtherBack() throws Exception {
        BaseListFragment apps = start(AppListFragment.class, 0);
        // Waits for the full list first, so any later shorter list comes from the search and not
        // from an unfinished load.
        AppsTabTest.waitFor(() -> names(apps).size() == 3);
        open(apps);
        // Row 0 keeps its default condition: CAMERA leaves only Cam, which requests
        // android.permission.CAMERA.
        type(0, "CAMERA");
        done();
        AppsTabTest.waitFor(() -> names(apps).equals(List.of("Cam")));
        assertEquals(1, dialogViews("1 item found").size());

        // Or makes row 1 start a new group, which its view_group_color strip shows in palette
        // color 1.
        click(1, R.id.btn_or);
        assertEquals(ColorPalette.getInstance().getColor(1), color(1));
        click(1, R.id.tv_condition);
        AppsTabTest.idle();
        // Picks the has_activity condition from the opened chooser by its label text.
        dialogViews(main.getString(R.string.has_activity)).get(0).performClick();
        AppsTabTest.idle();
        assertEquals(main.getString(R.string.has_activity), ((TextView) row(1).findViewById(R.id.tv_condition)).getText().toString());
        type(1, "browse");
        done();
        // Groups are joined by OR: Cam still matches group 0, and Net matches group 1 because
        // "browse" is found in com.example.net.BrowseActivity despite the case difference.
        AppsTabTest.waitFor(() -> names(apps).equals(List.of("Cam", "Net")));
    }

    @Test
    public void removingLastConditionOfGroupDropsTheGroup() throws Exception {
        BaseListFragment apps = start(AppListFragment.class, 0);
        AppsTabTest.waitFor(() -> names(apps).size() == 3);
        open(apps);
        type(0, "camera");
        click(1, R.id.btn_or);
        click(1, R.id.ib_remove);
        // The count is 2 after the removal: the row that held group 1 is gone.
        assertEquals(2, conditions().getAdapter().getItemCount());
        // With group 1 gone, And joins group 0 again: camera AND internet matches no app.
        click(1, R.id.btn_add);
        // The row added after the removal takes palette color 0, so it belongs to group 0.
        assertEquals(ColorPalette.getInstance().getColor(0), color(1));
        type(1, "internet");
        done();
        AppsTabTest.waitFor(() -> dialogViews("0 items found").size() == 1);
        // No app requests both permissions, so the list is empty.
        assertEquals(List.of(), names(apps));
    }

    @Test
    public void apksTabConditionMatchesOnTheFilesComponents() throws Exception {
        // alpha.apk is not installed here, so the dialog must read the condition from the file
        // itself.
        File apk = new File(Environment.getExternalStorageDirectory(), "alpha.apk");
        apk.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/apks/alpha.apk")) {
            Files.copy(in, apk.toPath());
        }
        BaseListFragment apks = start(ApkListFragment.class, 1);
        AppsTabTest.waitFor(() -> names(apks).equals(List.of("alpha.apk")));
        open(apks);
        // On this tab, row 0's condition is switched through the same chooser as on the apps tab.
        click(0, R.id.tv_condition);
        AppsTabTest.idle();
        dialogViews(main.getString(R.string.has_activity)).get(0).performClick();
        type(0, "alpha.mainactivity");
        done();
        // One match for a lowercase fragment of a component name shows the condition compares
        // against the activities declared inside the file.
        AppsTabTest.waitFor(() -> dialogViews("1 item found").size() == 1);
        // Typing replaces row 0's value while its condition stays has_activity. A name the file
        // does not declare then empties the list.
        type(0, "OtherActivity");
        done();
        AppsTabTest.waitFor(() -> names(apks).isEmpty());
    }

    /**
     * The group strip's background must be a ColorDrawable; any other background makes the cast
     * throw.
     */
    private int color(int position) {
        return ((ColorDrawable) row(position).findViewById(R.id.view_group_color).getBackground()).getColor();
    }

    /**
     * Builds the package by hand and installs it through the shadow package manager, so the app's
     * PackageManager queries return it. The activity shares the package's ApplicationInfo so it
     * belongs to that app.
     */
    private static void install(String pkg, String label, String permission, String activity) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = new String[] {permission};
        ActivityInfo component = new ActivityInfo();
        component.packageName = pkg;
        component.name = activity;
        component.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[] {component};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Builds a new MainActivity on each call and moves the pager to the given page. It idles so
     * the pager attaches that page's fragment, then returns the first fragment of the requested
     * type, or null if none is attached.
     */
    private BaseListFragment start(Class<? extends BaseListFragment> type, int page) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
        AppsTabTest.idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (BaseListFragment) fragment;
            }
        }
        return null;
    }

    /**
     * The dialog is looked up by the tag equal to its class's simple name, so it must be shown
     * under that tag.
     */
    private void open(BaseListFragment list) {
        list.getView().findViewById(R.id.ib_search_advance).performClick();
        AppsTabTest.idle();
        dialog = (AdvancedSearchDialog) main.getSupportFragmentManager()
                .findFragmentByTag(AdvancedSearchDialog.class.getSimpleName());
    }

    private RecyclerView conditions() {
        return dialog.getView().findViewById(R.id.recycler_view);
    }

    /**
     * Idles first so layout pending after a click creates the holder. A position with no holder
     * makes this throw NullPointerException.
     */
    private View row(int position) {
        AppsTabTest.idle();
        return conditions().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int position, int id) {
        row(position).findViewById(id).performClick();
        AppsTabTest.idle();
    }

    /**
     * Only sets the text. The search runs when done() presses ib_done.
     */
    private void type(int position, String value) {
        ((TextView) row(position).findViewById(R.id.auto_tv_value)).setText(value);
    }

    /**
     * No idle follows, so callers wait for the result themselves.
     */
    private void done() {
        dialog.getView().findViewById(R.id.ib_done).performClick();
    }

    /**
     * Searches the whole dialog window. findViewsWithText matches views whose text contains the
     * given text, ignoring case.
     */
    private ArrayList<View> dialogViews(String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /** Titles of the list's real rows, without the empty-list placeholder and ad spacers. */
    private static List<String> names(BaseListFragment list) {
        // A null adapter list gives an empty result instead of failing.
        List<String> names = new ArrayList<>();
        RecyclerView rows = list.getView().findViewById(R.id.recycler_view);
        List<SelectableItem> items = ((AppListAdapter) rows.getAdapter()).getItems();
        if (items != null) {
            for (SelectableItem item : items) {
                if (item.getLimit() == 1 || item.getLimit() == 500) {
                    names.add(item.getTitle());
                }
            }
        }
        return names;
    }
}

/*
 * Opens the folder picker from the settings screen. It builds a tree where the storage folders
 * First and Second each hold an Inner subfolder. It then checks that when Second is tapped while
 * First is still being listed, a later tap on First still expands it.
 */
package com.jallevia.myapk;

import static com.jallevia.myapk.FileSaverTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bluefile.yun.R;
import com.jallevia.app.myapk.screen.SettingActivity;
import com.jallevia.myapk.appinfo.TreeItem;
import com.jallevia.myapk.fwa.adapter.AppListAdapter;
import com.jallevia.myapk.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The scan-folder picker that Settings opens. */
@RunWith(RobolectricTestRunner.class)
public class FolderPickerTest {

    @Test
    public void folderWhoseScanWasOvertakenByAnotherTapOpensOnTheNextTap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        AppSettings.init(app);
        File storage = Environment.getExternalStorageDirectory();
        File first = new File(storage, "First");
        File second = new File(storage, "Second");
        // mkdirs also creates First and Second, so each top-level folder has exactly one child,
        // which can show up only once that folder is expanded.
        new File(first, "Inner").mkdirs();
        new File(second, "Inner").mkdirs();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.lo_select_apk_folder).performClick();
        // DialogFragment.show commits its transaction asynchronously; idling the main looper runs
        // it, so the tag lookup below finds the picker.
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("MusicFolderDialog");
        RecyclerView tree = picker.getDialog().findViewById(R.id.recycler_view);
        AppListAdapter rows = (AppListAdapter) tree.getAdapter();
        // Row 0 is the storage root. It must be a TreeItem before it can be tapped, because the
        // adapter may first hold rows of another type.
        waitFor(() -> rows.getItemCount() > 0 && rows.getItems().get(0) instanceof TreeItem);
        tree.findViewHolderForAdapterPosition(0).itemView.performClick();
        // An index above 0 puts Second below the root row, which shows that the root's listing has
        // arrived.
        waitFor(() -> rows.indexOf(folder(second)) > 0);

        // Second is tapped while the scan of First is still under way.
        tree.findViewHolderForAdapterPosition(rows.indexOf(folder(first))).itemView.performClick();
        tree.findViewHolderForAdapterPosition(rows.indexOf(folder(second))).itemView.performClick();
        // Second's Inner row appearing shows that the later tap was served even though First's
        // listing had not finished.
        waitFor(() -> rows.indexOf(folder(new File(second, "Inner"))) > 0);
        // First is tapped again. The test only passes if this tap lists First anew and its Inner
        // row appears.
        tree.findViewHolderForAdapterPosition(rows.indexOf(folder(first))).itemView.performClick();
        waitFor(() -> rows.indexOf(folder(new File(first, "Inner"))) > 0);
    }

    /**
     * This is a probe row carrying only the absolute path. indexOf and contains find a matching
     * row only if TreeItem equality compares that path.
     */
    private static TreeItem folder(File path) {
        TreeItem item = new TreeItem();
        item.setName2(path.getAbsolutePath());
        return item;
    }
}

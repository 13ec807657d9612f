/*
 * Bottom sheet that shows storage folders as an expandable tree with checkboxes and saves the
 * chosen folders to AppSettings. onCreate starts a background scan of the storage roots. The roots
 * are preselected from the saved list, or all of them when nothing was saved, and the result is
 * pushed into the adapter. A row's children are scanned only when it is first expanded and are
 * then kept on the TreeItem for later toggles. Selection changes run down the loaded subtree and
 * back up through each ancestor. The done button collects the selected rows, skips those related
 * to an already collected folder, saves the list and raises a changed flag.
 */
package com.jallevia.myapk.fwa.dialog;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.jallevia.myapk.fwa.adapter.AppListAdapter;
import com.jallevia.myapk.fwa.adapter.holder.BaseViewHolder;
import com.jallevia.myapk.fwa.adapter.holder.FileViewHolder;
import com.jallevia.myapk.fwa.model.DetailItem;
import com.jallevia.myapk.fwa.model.SelectableItem;
import com.jallevia.myapk.apk.ApkExporter;
import com.jallevia.myapk.apk.AppDataStore;
import com.jallevia.myapk.appinfo.TreeItem;
import com.jallevia.myapk.settings.AppSettings;
import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.storage.StorageUtils;
import com.bluefile.yun.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MusicFolderDialog extends BottomDialogFragment implements BaseViewHolder.OnItemClickListener {
    /**
     * Only one load runs at a time, because each new loadFolders call cancels the one still
     * running.
     */
    private AsyncTask<Void, Void, List<TreeItem>> loadTask;
    /**
     * Filled by loadAllFolders from the saved settings, and later used by scanSubFolders to
     * preselect children.
     */
    private List<TreeItem> savedFolders;
    private List<TreeItem> allFolders;
    /**
     * Records each folder whose children have been inserted into the adapter.
     */
    private Set<TreeItem> expandedFolders = new HashSet<>();

    private RecyclerView recyclerView;
    private View doneButton;

    private AppListAdapter adapter;
    private FolderChangeListener folderListener;

    public interface FolderChangeListener {
    }

    /**
     * Ignores the click while the folder's checked flag marks a load in progress. A folder with
     * cached children just flips between collapsed and expanded, reinserting the cached list
     * without a rescan; only a folder with no children yet is scanned.
     */
    private void toggleFolder(TreeItem item) {
        if (item.isChecked()) {
            return;
        }

        if (AppUtils.isNotEmpty(item.getChildItems())) {
            boolean expanded = item.isExpanded();
            item.setExpanded(!expanded);
            if (expanded) {
                collapseRecursive(item);
            } else {
                setSubFolders(item, item.getChildItems());
            }
        } else {
            expandFolder(item);
        }
    }

    /**
     * Stores the children on the folder and adds the folder to expandedFolders. The children are
     * then inserted at the position adapter.indexOf(folder) reports.
     */
    private void setSubFolders(TreeItem folder, List<TreeItem> children) {
        folder.setChildItems(children);
        expandedFolders.add(folder);

        adapter.refreshItem(folder);
        adapter.insertItems(children, adapter.indexOf(folder));
    }

    /**
     * Applies one selection state to every loaded descendant. refreshSelection is called after the
     * children change, so the root's combined state reflects them.
     */
    private void setSubtreeSelected(TreeItem root, boolean selected) {
        root.setSelected(selected);
        adapter.refreshItem(root);

        if (AppUtils.isNotEmpty(root.getChildItems())) {
            for (TreeItem item : root.getChildItems()) {
                item.setSelected(selected);
                adapter.refreshItem(item);

                if (AppUtils.isNotEmpty(item.getChildItems())) {
                    setSubtreeSelected(item, selected);
                }
            }
            root.refreshSelection();
        }
    }

    /**
     * Returns null for a null parent, a missing path or an unreadable directory. Otherwise it
     * returns the immediate subdirectories, sorted by path.
     */
    private List<TreeItem> scanSubFolders(TreeItem parent) {
        if (parent == null || parent.getName2() == null) {
            return null;
        }

        File file = new File(parent.getName2());
        if (!file.canRead()) {
            return null;
        }

        List<TreeItem> subFolders = new ArrayList<>();
        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        // Reads the field once, so the whole loop uses the same list even if loadAllFolders
        // replaces it.
        List<TreeItem> savedFolders = this.savedFolders;

        if (files != null && files.length > 0) {
            for (File folder : files) {
                TreeItem child = new TreeItem();
                child.setParent(parent);
                child.setName2(folder.getAbsolutePath());
                child.setTitle(folder.getName());
                // Here the partially-selected flag means the folder has subdirectories;
                // onItemClick uses it to choose between expanding the row and toggling its
                // selection.
                child.setPartiallySelected(StorageUtils.hasSubDirectories(folder));
                child.setDepth(parent.getDepth() + 1);

                // A child starts selected when its selected parent accepts it, or when its own
                // path is in the saved list.
                child.setSelected((parent.isSelected() && parent.shouldAdd(child))
                        || (AppUtils.isNotEmpty(savedFolders) && savedFolders.contains(child)));
                child.markPrefixMatch(savedFolders);

                subFolders.add(child);
            }
        }

        // Sorts nulls first, then by lower-cased path, so "/sd/alarms" comes before "/sd/Music".
        Collections.sort(subFolders, new Comparator<TreeItem>() {
            @Override
            public int compare(TreeItem o1, TreeItem o2) {
                if (o1 == null && o2 == null) {
                    return 0;
                }

                if (o1 == null) {
                    return -1;
                }

                String path1 = o1.getName2();
                if (path1 == null) {
                    return -1;
                }

                String path2 = o2.getName2();
                if (path2 == null) {
                    return 1;
                }

                return path1.toLowerCase().compareTo(path2.toLowerCase());
            }
        });

        return subFolders;
    }

    /**
     * Loads either the root list (loadAll) or one folder's children. A null folder without loadAll
     * does nothing. The previous task is cancelled, and a cancelled AsyncTask never reaches
     * onPostExecute, so its result is dropped and onCancelled clears its folder's loading flag.
     */
    private void loadFolders(final TreeItem folder, final boolean loadAll) {
        if (folder == null && !loadAll) {
            return;
        }

        // cancel(true) may interrupt the worker thread, and the old task then goes to onCancelled
        // instead of onPostExecute.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }

        loadTask = new AsyncTask<Void, Void, List<TreeItem>>() {
            @Override
            protected void onPreExecute() {
                // The checked flag marks the folder as loading, and toggleFolder ignores clicks
                // while it is set.
                if (folder != null) {
                    folder.setChecked(true);
                    adapter.refreshItem(folder);
                }
            }

            @Override
            protected List<TreeItem> doInBackground(Void... voids) {
                if (loadAll) {
                    //init whole item list.
                    try {
                        // If the sleep is interrupted, the exception is printed and the root scan
                        // still runs.
                        Thread.sleep(250L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    loadAllFolders();
                    return allFolders;
                } else {
                    return scanSubFolders(folder);
                }
            }

            @Override
            protected void onPostExecute(List<TreeItem> result) {
                if (!isAdded()) {
                    return;
                }

                if (loadAll) {
                    adapter.setPlaceholder(new DetailItem(getString(R.string.msg_warning_no_sd_card)));
                    adapter.setItems(allFolders);
                }

                // The folder is null for the root load, so that case only replaces the adapter's
                // list.
                if (folder != null) {
                    folder.setChecked(false);
                    // Children are stored even when the parent is collapsed, so expanding the
                    // parent later reinserts them without a rescan.
                    folder.setChildItems(result);

                    //Nothing to show while the parent folder is collapsed.
                    if (folder.getParent() != null && !folder.getParent().isExpanded()) {
                        return;
                    }

                    // The folder counts as expanded only when the scan found at least one
                    // subdirectory.
                    folder.setExpanded(AppUtils.isNotEmpty(result));
                    setSubFolders(folder, result);
                }
            }

            @Override
            protected void onCancelled() {
                if (folder != null) {
                    folder.setChecked(false);
                    adapter.refreshItem(folder);
                }
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True if any TreeItem in items, or any descendant reached through getChildItems, is selected.
     * Entries that aren't TreeItems are skipped.
     */
    private boolean hasSelectedItem(List<? extends SelectableItem> items) {
        // Searches depth-first through the loaded children and returns at the first selected
        // folder.
        if (AppUtils.isNotEmpty(items)) {
            for (SelectableItem item : items) {
                if (!(item instanceof TreeItem)) {
                    continue;
                }

                TreeItem folder = (TreeItem) item;
                if (folder.isSelected()) {
                    return true;
                } else if (hasSelectedItem(folder.getChildItems())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Walks up to the top of the tree and recomputes each ancestor's combined selection from its
     * children, which must already hold their new state.
     */
    private void updateParentSelection(TreeItem root) {
        if (root.getParent() != null) {
            root.getParent().refreshSelection();
            adapter.refreshItem(root.getParent());
            updateParentSelection(root.getParent());
        }
    }

    /**
     * Works post-order: deeper expanded rows are removed before this item's own children, so no
     * orphaned rows remain. The children stay on the item for the next expand.
     */
    private void collapseRecursive(TreeItem item) {
        if (AppUtils.isNotEmpty(item.getChildItems())) {
            for (TreeItem child : item.getChildItems()) {
                collapseRecursive(child);
            }
        }

        adapter.removeItemsIfPresent(item.getChildItems());
        item.setExpanded(false);
        adapter.refreshItem(item);
    }

    private void toggleSelected(TreeItem item) {
        item.setSelected(!item.isSelected());

        adapter.refreshItem(item);
        updateParentSelection(item);
    }

    private void expandFolder(final TreeItem folder) {
        loadFolders(folder, false);
    }

    /**
     * Runs on the load task's background thread. allFolders is reset before the context check, so
     * a detached fragment ends up with an empty list.
     */
    private void loadAllFolders() {
        allFolders = new ArrayList<>();
        savedFolders = AppSettings.getInstance().loadApkList(getActivity());
        if (getContext() == null) {
            return;
        }

        List<TreeItem> savedFolders = this.savedFolders;
        boolean isSavedFolderAvailable = AppUtils.isNotEmpty(savedFolders);
        List<TreeItem> rootFolders = new ApkExporter(getContext()).scanStorageRoots();

        if (AppUtils.isNotEmpty(rootFolders)) {
            // With saved path /storage/emulated/0/Music, root /storage/emulated/0 matches by
            // prefix and is marked all-selected. The first saved entry that matches a root ends
            // the search for that root.
            for (TreeItem root : rootFolders) {
                if (isSavedFolderAvailable) {
                    // A saved root is selected; a root holding a saved folder is marked restored.
                    for (TreeItem saved : savedFolders) {
                        if (saved.getName2().equals(root.getName2())) {
                            root.setSelected(true);
                            break;
                        } else if (saved.getName2().startsWith(root.getName2())) {
                            root.setAllSelected(true);
                            break;
                        }
                    }
                } else {
                    // With no saved list, every root starts selected.
                    root.setSelected(true);
                }
            }
        }

        allFolders.addAll(rootFolders);
    }

    @SuppressLint("StaticFieldLeak")
    private void saveSelection() {
        List<? extends SelectableItem> items = adapter.getItems();

        // Checks nested children too. On failure the button is re-enabled, because the click
        // handler disabled it.
        if (!hasSelectedItem(items)) {
            showMessage(getString(R.string.msg_scan_folder_not_selected));
            doneButton.setEnabled(true);
            return;
        }

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                List<TreeItem> selectedFolders = new ArrayList<>();
                List<? extends SelectableItem> items = adapter.getItems();

                // Walks the adapter's rows in display order, and skips any selected path that
                // isParentDirectory relates to a folder already collected.
                for (int i = 0; i < items.size(); i++) {
                    SelectableItem sItem = items.get(i);
                    if (!(sItem instanceof TreeItem) || !sItem.isSelected()) {
                        continue;
                    }
                    TreeItem tItem = (TreeItem) sItem;
                    String path = tItem.getName2();
                    boolean existing = false;

                    for (TreeItem item : selectedFolders) {
                        if (StorageUtils.isParentDirectory(path, item.getName2())) {
                            existing = true;
                        }
                    }

                    if (!existing) {
                        selectedFolders.add(tItem);
                    }
                }

                // Saves only while the fragment is attached, because getContext is needed for the
                // write.
                if (isAdded()) {
                    AppSettings.getInstance().saveApkList(getContext(), selectedFolders);
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!isAdded()) {
                    return;
                }

                // Records in AppDataStore under "key_data_folder_changed" that the folder set was
                // changed.
                AppDataStore.getInstance().putBoolean("key_data_folder_changed", true);

                if (result) {
                    doneButton.setEnabled(true);
                    if (folderListener != null) {

                    }
                    dismiss();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onItemClick(View view, BaseViewHolder holder) {
        if (!(holder instanceof FileViewHolder)) {
            return false;
        }

        TreeItem item = (TreeItem) holder.getItem();
        int id = view.getId();
        if (id == R.id.chk_box_selected) {
            if (item.isPartiallySelected()) {
                setSubtreeSelected(item, !item.isSelected());
                updateParentSelection(item);
            } else {
                toggleSelected(item);
            }
            return true;
        } else if (id == R.id.layout_content) {
            if (item.isPartiallySelected()) {
                toggleFolder(item);
            } else {
                toggleSelected(item);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root scan starts here, and its onPostExecute puts the list into the adapter built in
        // initViews.
        loadFolders(null, true);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_music_folder;
    }

    @Override
    protected void initViews() {
        super.initViews();

        doneButton = findView(R.id.ib_done);
        recyclerView = findView(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        SimpleItemAnimator animator = new DefaultItemAnimator();
        // Rows updated through change notifications are redrawn without the default cross-fade.
        animator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(animator);

        adapter = new AppListAdapter();
        adapter.setItemListener(this);
        // allFolders may still be unset here, and the load's onPostExecute replaces the items once
        // the scan finishes.
        adapter.setItems(allFolders);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void setListeners() {
        super.setListeners();

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Disabling this button to avoid multiple click.
                v.setEnabled(false);
                saveSelection();
            }
        });
    }
}

/*
 * Shows the APK files found on storage in a multi-select list, with filtering, sorting, searching,
 * renaming and deleting. The flow runs as follows. When the cache is empty or a refresh is
 * requested, buildLoadResult scans the configured folders into apkItems and hands that list to the
 * adapter on the UI thread. getItems then filters the list by the AppSettings file-type value,
 * sorts it by the sort value and inserts spacers. apkItems is shared state: the update receiver,
 * delete task, search and advanced search all read it, and some also remove from it. Menu ids
 * built by the three option-list methods come back through onActionItemClicked. That method either
 * saves a new setting and reloads, or starts a rename, delete or share on the selected rows.
 */
package com.jallevia.myapk.fwa.activity.apks;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallevia.myapk.framework.MyApkApplication;
import com.jallevia.myapk.framework.ScreenRegistry;
import com.jallevia.myapk.appdetail.activity.BaseActivity;
import com.jallevia.myapk.fwa.model.DetailItem;
import com.jallevia.myapk.fwa.model.SelectableItem;
import com.jallevia.myapk.fwa.adapter.holder.AppItemHolder;
import com.jallevia.myapk.fwa.adapter.holder.BaseViewHolder;
import com.jallevia.myapk.fwa.adapter.holder.ContentViewHolder;
import com.jallevia.myapk.fwa.dialog.AdvancedSearchDialog;
import com.jallevia.myapk.fwa.dialog.CorrectNameDialog;
import com.jallevia.myapk.apk.ApkExporter;
import com.jallevia.myapk.apk.ApkUtils;
import com.jallevia.myapk.apk.AppDataStore;
import com.jallevia.myapk.apk.PageCache;
import com.jallevia.myapk.apk.ViewStyles;
import com.jallevia.myapk.fwa.loader.AppInfoLoader;
import com.jallevia.myapk.appinfo.AppDetail;
import com.jallevia.myapk.appinfo.AppEntry;
import com.jallevia.myapk.appinfo.ItemHolder;
import com.jallevia.myapk.appinfo.ProfileEntry;
import com.jallevia.myapk.appinfo.SettingItem;
import com.jallevia.myapk.appinfo.TreeItem;
import com.jallevia.myapk.settings.AppSettings;
import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.storage.ArrayFormatter;
import com.jallevia.myapk.storage.StorageUtils;
import com.jallevia.myapk.fwa.view.popup.ActionItem;
import com.bluefile.yun.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements AdvancedSearchDialog.SearchListener, so the advanced search reaches this list through
 * onConditionsChanged and onResultsReady.
 */
public class ApkListFragment extends BaseListFragment implements AdvancedSearchDialog.SearchListener<AppEntry> {
    /**
     * Full, unfiltered scan result that every filter and search starts from. It stays null until
     * the first scan or loadAndFilterApks, and scanApkFiles can set it back to null when no
     * folders are found.
     */
    private List<AppEntry> apkItems;
    /**
     * Shared by the rename and delete tasks. Each onPreExecute stores its new dialog here, and
     * dismissProgressDialog closes whatever this field holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Handles local broadcasts about a single APK row. Type 1 renames the matching row and type 5
     * removes it; every other type, including the default 0, is ignored.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
               // Without the extra the value is 0, which matches neither branch, so the broadcast
               // is dropped.
               int type = intent.getIntExtra("apk_item_updated.type", 0);

               // Rename case: both the old name and the old path are needed to find the row, so a
               // missing one ends handling.
               if (type == 1) {
                   String oldName = intent.getStringExtra("apk_item_old.name");
                   if (oldName == null) return;

                   String newName = intent.getStringExtra("apk_item_updated.name");
                   String oldPath = intent.getStringExtra("apk_item_old.path");
                   if (oldPath == null) return;

                   List<SelectableItem> values = adapter.getItems();
                   if (!AppUtils.isNotEmpty(values)) return;

                   for (SelectableItem selectableItem : values) {
                       if (!(selectableItem instanceof AppEntry)) continue;
                       AppEntry apkItem = (AppEntry)selectableItem;

                       // A row matches only when its title and its rebuilt full path both match.
                       // For example, title "a.apk" in directory "/sdcard/Download" matches old
                       // path "/sdcard/Download/a.apk". Only the first match is changed.
                       if (oldName.equals(apkItem.getTitle()) && oldPath.equals(apkItem.getDirectory() + File.separator + apkItem.getTitle())) {
                           apkItem.setTitle(newName);
                           adapter.refreshItem(apkItem);
                           break;
                       }
                   }
               } else if (type == 5) {
                   // Removal case: the row is located by the same title and full-path test used
                   // for renames.
                   String name = intent.getStringExtra("apk_item_updated.name");
                   String path = intent.getStringExtra("apk_item_updated.path");
                   if (name == null || path == null) return;

                   List<SelectableItem> values = adapter.getItems();
                   if (!AppUtils.isNotEmpty(values)) return;

                   for (SelectableItem selectableItem : values) {
                       if (!(selectableItem instanceof AppEntry)) continue;
                       AppEntry apkItem = (AppEntry)selectableItem;

                       if (name.equals(apkItem.getTitle()) && path.equals(apkItem.getDirectory() + File.separator + apkItem.getTitle())) {
                           List<AppEntry> items = new ArrayList<>();
                           items.add(apkItem);
                           // Removed from apkItems as well as from the adapter, because
                           // filterAndSortApks rebuilds from apkItems and would otherwise bring
                           // the row back.
                           apkItems.remove(apkItem);
                           adapter.removeItemsIfPresent(items);
                           // The count text is recomputed from the rows still shown after the
                           // removal.
                           updateFilterText(AppUtils.countVisibleItems(adapter.getItems()));
                           break;
                       }
                   }
               }
        }
    };

    /**
     * After a deletion, if every remaining row has view type 100, the adapter is reduced to its
     * placeholder alone.
     */
    private void showPlaceholderIfOnlySpacers() {
        if (adapter.isAllViewType(100)) {
            adapter.setPlaceholderOnly();
            return;
        }
    }

    /**
     * Builds the displayed list from apkItems in three steps: keep the rows that pass the current
     * file-type setting, sort them, then insert spacers. Returns null when apkItems is null or
     * empty.
     */
    private List<? extends SelectableItem> filterAndSortApks() {
        if (AppUtils.isNotEmpty(apkItems)) {
            List<AppEntry> newApkItems = new ArrayList<>();

            int apkFileType = AppSettings.getInstance().getApkFileType();
            switch (apkFileType) {
                // Values 140, 142, 145 and 149 filter on install state through
                // matchesInstallFilter. Values 200 and 201 filter on file suffix. Every other
                // value, including 0, goes to the date check in the default branch.
                case 140:
                case 142:
                case 145:
                case 149:
                    for (AppEntry app : apkItems) {
                        if (AppSettings.getInstance().matchesInstallFilter(app.getInstallState())) newApkItems.add(app);
                    }
                    break;

                case 200:
                    for (AppEntry app : apkItems) {
                        // endsWith is case-sensitive, so "Game.ASPK" is not kept here, although
                        // the scan filter lower-cases names before matching.
                        if (app.getTitle().endsWith(".aspk")) newApkItems.add(app);
                    }
                    break;

                case 201:
                    for (AppEntry app : apkItems) {
                        if (app.getTitle().endsWith(".apks")) newApkItems.add(app);
                    }
                    break;

                default:
                    for (AppEntry app : apkItems) {
                        if (AppSettings.getInstance().isWithinPeriod(app.getModifiedTime())) newApkItems.add(app);
                    }
                    break;
            }

            int sortBy = AppSettings.getInstance().getApkSort();
            // Sorts 1040 and 1041 group rows by package and order each group by getVersionCode(). Other
            // values defer to AppEntry.compareBy with the current sort setting.
            switch (sortBy) {
                case 1040:
                    // groupByPackage splits the filtered rows into per-package lists. Each list is
                    // sorted in place, and flatten joins the lists back in the map's iteration
                    // order.
                    Map<String, List<AppEntry>> groups = AppEntry.groupByPackage(newApkItems);
                    Comparator<AppEntry> versionCodeDescendingComparator = new Comparator<AppEntry>() {
                        @Override
                        public int compare(AppEntry item1, AppEntry item2) {
                            // Descending: version codes 3, 1, 2 come out as 3, 2, 1. Collections.sort is
                            // stable, so equal version codes keep their incoming order.
                            return item1.getVersionCode() < item2.getVersionCode() ? 1 : item1.getVersionCode() > item2.getVersionCode() ? -1 : 0;
                        }
                    };

                    List<AppEntry> items;
                    for (String key : groups.keySet()) {
                        items = groups.get(key);
                        // A null group list is skipped instead of sorted.
                        if (items != null) Collections.sort(items, versionCodeDescendingComparator);
                    }

                    // Rows of each package stay together in the flattened list, and spacers are
                    // inserted afterwards.
                    return insertSpacers(AppEntry.flatten(groups));

                case 1041:
                    groups = AppEntry.groupByPackage(newApkItems);
                    Comparator<AppEntry> versionCodeAscendingComparator = new Comparator<AppEntry>() {
                        @Override
                        public int compare(AppEntry item1, AppEntry item2) {
                            // Ascending: version codes 3, 1, 2 come out as 1, 2, 3.
                            return item1.getVersionCode() < item2.getVersionCode() ? -1 : item1.getVersionCode() > item2.getVersionCode() ? 1 : 0;
                        }
                    };

                    for (String key : groups.keySet()) {
                        items = groups.get(key);
                        if (items != null) Collections.sort(items, versionCodeAscendingComparator);
                    }

                    return insertSpacers(AppEntry.flatten(groups));

                default:
                    // The comparator passes the sort value on to AppEntry.compareBy. That covers
                    // 0, 1 and the remaining 1000-range values.
                    Collections.sort(newApkItems, new Comparator<AppEntry>() {
                        @Override
                        public int compare(AppEntry app1, AppEntry app2) {
                            return app1.compareBy(app2, AppSettings.getInstance().getApkSort());
                        }
                    });

                    return insertSpacers(newApkItems);
            }
        }

        // Reached when nothing is cached; callers pass this null result on unchanged.
        return null;
    }

    /**
     * Confirmation used by the "correct name" action. OK renames the given rows with a null name,
     * so renameApks builds each new name from the APK's own summary. Cancel only closes the
     * dialog.
     */
    private void showConfirmDialog(String title, CharSequence content, final List<? extends SelectableItem> items) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(content);
        dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startRename(items, null);
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialogBuilder.show();
    }

    /**
     * A null name makes renameApks derive each name from the file. A non-null name uses the text
     * the user typed.
     */
    private void startRename(List<? extends SelectableItem> items, String name) {
        renameApks(items, name, false, null);
    }

    /**
     * Renames each AppEntry among items on the thread pool, keeping the file's original extension.
     * There are three naming modes. In pattern mode, CorrectNameDialog.buildName applies the
     * pattern to the loaded summary. With a given name, that name is used for one item, or name
     * plus "_" plus position for several. With a null name, ArrayFormatter builds the name from
     * the summary.
     */
    @SuppressLint("StaticFieldLeak")
    private void renameApks(final List<? extends SelectableItem> items, final String name, final boolean shouldRenameByPattern, final String formatPattern) {
        AsyncTask<Void, Void, Integer> processRename = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // An empty or null selection renames nothing, and the toast reports 0 files.
                if (!AppUtils.isNotEmpty(items)) return 0;

                // A single item takes the typed name as is; two or more need suffixes so the new
                // names differ.
                boolean singleItem = items.size() < 2;
                int count = 0;
                // Counts every AppEntry attempted, including failed renames, so suffixes follow
                // list order. With name "x" and rows a, b, c, they become x_0, x_1, x_2 even if b
                // fails.
                int position = 0;

                ApkUtils utils = new ApkUtils();

                String path;
                AppDetail appName;
                String fileExtension;
                String newAppFile;
                String newName;

                for (SelectableItem selectableItem : items) {
                    if (!(selectableItem instanceof AppEntry)) continue;

                    AppEntry apkItem = (AppEntry)selectableItem;

                    // The current path is rebuilt from directory and title, the same form the
                    // broadcast receiver matches on.
                    path = apkItem.getDirectory() + File.separator + selectableItem.getTitle();
                    // The extension is taken from the old path before renaming, so a ".apks" file
                    // keeps ".apks" after withExtension.
                    fileExtension = ApkUtils.getExtension(path);

                    if (shouldRenameByPattern) {
                        appName = utils.loadAppSummary(getContext(), path);
                        newAppFile = CorrectNameDialog.buildName(formatPattern, appName);
                    } else {
                        if (name != null) {
                            if (singleItem) newAppFile = name;
                            else newAppFile = name + "_" + position;
                        } else {
                            appName = utils.loadAppSummary(getContext(), path);
                            newAppFile = ArrayFormatter.buildFileName(appName);
                        }
                    }

                    newName = ApkUtils.withExtension(newAppFile, fileExtension);

                    // A non-null result means the rename succeeded. Only then is the title
                    // updated, so the row keeps naming the file that is actually on disk.
                    if (utils.renameFile(getActivity(), path, newName) != null) {
                        apkItem.setTitle(newName);
                        count++;
                    }

                    position++;
                }

                return Integer.valueOf(count);
            }

            @Override
            protected void onPostExecute(Integer count) {
                // A detached fragment has no views or resources to update, so the result is
                // dropped.
                if (!isAdded()) return;

                adapter.refreshItems(items);

                // Guards the unboxing below, which would throw on null.
                if (count == null) count = 0;
                Toast.makeText(getContext(), getResources().getQuantityString(R.plurals.rename_files_, count, count), Toast.LENGTH_SHORT).show();

                dismissProgressDialog();
            }

            @Override
            protected void onPreExecute() {
                // Kept in a field so dismissProgressDialog can dismiss it when the task finishes.
                progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.loading));
            }
        };
        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queueing behind other
        // AsyncTasks on the default serial executor.
        processRename.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same result as filterAndSortApks: the cached list, re-filtered and re-sorted.
     */
    private List<? extends SelectableItem> refilterApks() {
        return filterAndSortApks();
    }

    /**
     * Dialog with a text field for a new name. An empty field makes OK close the dialog without
     * renaming; otherwise the typed text goes to startRename.
     */
    private void showRenameDialog(String title, CharSequence content, final List<? extends SelectableItem> items) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(content);

        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_rename_content, null);

        final EditText contentEdit = layout.findViewById(R.id.et_content);
        // The field is prefilled only for exactly one item. With several items each gets name_0,
        // name_1 and so on, so no old name applies.
        if (items.size() == 1) {
            String existedName = items.get(0).getTitle();
            if (existedName != null && existedName.length() > 0) {
                // The extension is stripped before prefilling; renameApks adds the original
                // extension back.
                existedName = ApkUtils.stripExtension(existedName);

                contentEdit.setText(existedName);
                // Puts the cursor at the end of the prefilled text.
                contentEdit.setSelection(existedName.length());
            }
        }

        dialogBuilder.setView(layout);
        dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String name = contentEdit.getText().toString();
                if (TextUtils.isEmpty(name)) return;

                startRename(items, name);
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialogBuilder.show();
    }

    /**
     * Does nothing when no dialog was ever shown or the stored one is already closed.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Scans storage for APK files and is called from buildLoadResult. Folders come from the saved
     * list, or from a scan of storage roots when none are saved. Returns null when neither source
     * yields any folder.
     */
    private List<AppEntry> scanApkFiles() {
        StorageUtils.clearTempFiles(getContext());

        List<TreeItem> values = AppSettings.getInstance().loadApkList(getContext());
        // Fallback used only when settings hold no folder list.
        if (!AppUtils.isNotEmpty(values)) values = new ApkExporter(getContext()).scanStorageRoots();

        if (AppUtils.isNotEmpty(values)) {
            FileFilter fileFilter = null;
            ApkUtils apkUtils = new ApkUtils();

            // With file type 0, no filter is built and null is passed to findApkFiles.
            if (AppSettings.getInstance().getApkFileType() != 0) {
                fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // Non-hidden directories always pass the filter; every other file must
                        // pass the name test below.
                        if (file.isDirectory() && !file.isHidden()) return true;

                        // Lower-cased first, so "APP.APK" also matches.
                        String path = file.getAbsolutePath().toLowerCase();

                        // From Lollipop on, ".aspk" and ".apks" files are accepted too; older
                        // versions accept only ".apk".
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            return path.endsWith(".apk") || path.endsWith(".aspk") || path.endsWith(".apks");
                        }

                        return path.endsWith(".apk");
                    }
                };
            }

            List<AppEntry> apps = new ArrayList<>();
            List<AppEntry> items;

            // Each folder's getName2 value is the scan root. Results are appended in folder order.
            for (TreeItem folder : values) {
                items = apkUtils.findApkFiles(getContext(), folder.getName2(), fileFilter);
                if (AppUtils.isNotEmpty(items)) apps.addAll(items);
            }

            return apps;
        }

        return null;
    }

    /**
     * Deletes each AppEntry among items on the thread pool and collects the ones deleteFile
     * reports as deleted. On the UI thread, those rows are removed from apkItems and the adapter,
     * then a count toast is shown and the count text is refreshed.
     */
    @SuppressLint("StaticFieldLeak")
    private void deleteApks(final List<? extends SelectableItem> items) {
        AsyncTask<Void, Void, List<SelectableItem>> deleteFiles = new AsyncTask<Void, Void, List<SelectableItem>>() {
            @Override
            protected List<SelectableItem> doInBackground(Void... params) {
                Context context = getContext();
                // No context or no items yields null instead of an empty list.
                if (context == null || !AppUtils.isNotEmpty(items)) return null;

                List<SelectableItem> deletedItems = new ArrayList<>();
                ApkUtils utils = new ApkUtils();

                String fullPath;

                for (SelectableItem selectableItem : items) {
                    if (!(selectableItem instanceof AppEntry)) continue;
                    AppEntry apkItem = (AppEntry)selectableItem;

                    fullPath = apkItem.getDirectory() + File.separator + selectableItem.getTitle();
                    if (utils.deleteFile(context, fullPath)) deletedItems.add(selectableItem);
                }

                return deletedItems;
            }

            @Override
            protected void onPostExecute(List<SelectableItem> deletedItems) {
                if (!isAdded()) return;

                // Removed from apkItems too, so later filtering or search does not show deleted
                // files again.
                apkItems.removeAll(deletedItems);
                adapter.removeItemsIfPresent(deletedItems);
                // The list may now hold only spacers, in which case the placeholder takes over.
                showPlaceholderIfOnlySpacers();

                // A null result is counted as 0 deleted files.
                int count = AppUtils.isNotEmpty(deletedItems) ? deletedItems.size() : 0;
                Toast.makeText(getContext(), getResources().getQuantityString(R.plurals.delete_files_, count, count), Toast.LENGTH_SHORT).show();
                updateFilterText(AppUtils.countVisibleItems(adapter.getItems()));

                dismissProgressDialog();
            }

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.loading));
            }
        };
        deleteFiles.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Load path for load mode 0. It creates apkItems if needed and hands it to AppInfoLoader
     * before filtering and sorting.
     */
    private List<? extends SelectableItem> loadAndFilterApks() {
        // A detached fragment has no context for the loader, so nothing is built.
        if (!isAdded()) return null;

        if (apkItems == null) apkItems = new ArrayList<>();

        AppInfoLoader.getInstance().loadAppItems(getContext(), apkItems);

        return filterAndSortApks();
    }

    /**
     * Called on every resume. A changed data folder forces one full refreshing reload. Otherwise,
     * unless load mode is 2, a placeholder-only list gets a rebuilt footer and a reload, so a
     * permission change made elsewhere is reflected.
     */
    private void checkReloadOnResume() {
        // The flag is cleared before reloading, so one folder change triggers exactly one
        // refreshing reload.
        if (AppDataStore.getInstance().getBoolean("key_data_folder_changed", false)) {
            AppDataStore.getInstance().putBoolean("key_data_folder_changed", false);
            setRefreshing(true);
            requestLoad(0);
            return;
        }

        // Load mode 2 skips the placeholder check below.
        if (getLoadMode() == 2) return;
        // A placeholder-only list is rebuilt so its footer reflects the current storage
        // permission.
        if (adapter != null && adapter.getItemCount() > 0 && adapter.isPlaceholderOnly()) {
            adapter.setPlaceholder(createFooter());
            requestLoad(0);
        }
    }

    /**
     * Search used by searchItems. An empty keyword returns all of apkItems with spacers, ignoring
     * the file-type filter. Otherwise a row is kept when its directory or title contains the
     * keyword, ignoring case.
     */
    private List<? extends SelectableItem> searchApks(String keyword) {
        if (TextUtils.isEmpty(keyword)) return insertSpacers(apkItems);

        // The keyword is lower-cased with Locale.US, while directory and title are lower-cased
        // with the default locale.
        String lowerSearchTerm = keyword.toLowerCase(Locale.US);

        if (apkItems != null && apkItems.size() > 0) {
            List<AppEntry> filteredModelList = new ArrayList<>();

            String directory;

            for (AppEntry item : apkItems) {
                directory = item.getDirectory();

                // A row with a null directory is skipped even when its title matches.
                if (directory != null && (directory.toLowerCase().contains(lowerSearchTerm) || item.getTitle().toLowerCase().contains(lowerSearchTerm))) {
                    filteredModelList.add(item);
                }
            }

            return insertSpacers(filteredModelList);
        }

        // Null when nothing is cached.
        return null;
    }

    @Override
    protected String getLoadingText() {
        return getString(R.string.scanning_apks);
    }

    @Override
    protected CharSequence getSearchHint() {
        return getString(R.string.search_apk);
    }

    /**
     * Rescans only when the cache is empty or a refresh is in progress, and only while attached to
     * an activity. The scan runs on the calling thread, and the adapter update is posted to the UI
     * thread.
     */
    @Override
    protected ItemHolder buildLoadResult() {
        // PageCache entries are loaded before any scanning.
        PageCache.getInstance().loadEntries(getContext());

        if ((apkItems == null || apkItems.size() < 1 || isRefreshing()) && getActivity() != null) {
            apkItems = scanApkFiles();

            // Adapter changes are posted to the UI thread; the cache is marked clean just before
            // the adapter receives the new list.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PageCache.getInstance().markClean();
                    adapter.setItems(apkItems);
                }
            });
        }

        return super.buildLoadResult();
    }

    /**
     * Mode 0 goes through AppInfoLoader before filtering. Every other mode only re-filters and
     * re-sorts the cached list.
     */
    @Override
    protected List<? extends SelectableItem> getItems() {
        if (getLoadMode() == 0) return loadAndFilterApks();

        return refilterApks();
    }

    /**
     * A progress dialog still open from a running task is closed here. The receiver registered in
     * onCreate is also removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();

        // Any exception from unregistering is swallowed, so destroying never fails here.
        try {
            if (getActivity() != null) LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    protected boolean supportsMultiSelect() {
        return true;
    }

    /**
     * Starts an asynchronous save of PageCache entries each time the fragment becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        PageCache.getInstance().saveEntriesAsync(getContext());
    }

    /**
     * Resume checks whether the data folder or the permission state calls for a reload.
     */
    @Override
    public void onResume() {
        super.onResume();

        checkReloadOnResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Asks to confirm deleting the selected rows, then deletes them through deleteApks. Shows a
     * toast and stops when nothing is selected.
     */
    void confirmDeleteSelected() {
        if (adapter == null) return;

        final List<? extends SelectableItem> selectedItems = adapter.getSelectedItems();
        if (!AppUtils.isNotEmpty(selectedItems)) {
            Toast.makeText(getContext(), getString(R.string.msg_no_selected_items), Toast.LENGTH_SHORT).show();
            return;
        }

        ((BaseActivity)getActivity()).showDialog(getResources().getQuantityString(R.plurals.confirm_delete_files_, selectedItems.size(), selectedItems.size()), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteApks(selectedItems);
            }
        });
    }

    /**
     * Opens the pattern dialog for the selected rows; with no selection it only shows a toast.
     */
    void showCorrectNameDialog() {
        if (adapter == null) return;

        final List<? extends SelectableItem> selectedItems = adapter.getSelectedItems();
        if (!AppUtils.isNotEmpty(selectedItems)) {
            Toast.makeText(getContext(), getString(R.string.msg_no_selected_items), Toast.LENGTH_SHORT).show();
            return;
        }

        CorrectNameDialog nameDialog = new CorrectNameDialog();
        nameDialog.setListener(new CorrectNameDialog.OnNameSelectedListener() {
            @Override
            public void onNameSelected(String pattern) {
                // The name "" is not used, because pattern mode builds names from the pattern.
                renameApks(selectedItems, "", true, pattern);
            }
        });
        nameDialog.show(getFragmentManager(), "CorrectNameDialog");
    }

    /**
     * Code 10 matches the request made from the footer's grant button. On grant the footer is
     * rebuilt and a reload starts; a denial changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 10) return;

        // Permission is re-read instead of trusting grantResults, so the footer matches the real
        // state.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            adapter.setPlaceholder(createFooter());
            requestLoad(0);
        }
    }

    /**
     * The advanced search runs over the whole cached list, not the filtered view.
     */
    @Override
    public void onConditionsChanged(AdvancedSearchDialog dialog, SparseArray<List<SettingItem>> result) {
        if (dialog != null) dialog.searchApps(apkItems);
    }

    /**
     * Maps menu ids to settings. Filter ids 0, 10 to 18, 3 and 4 set file-type values, and sort
     * ids set sort values. Choosing the value already set returns before saving or reloading.
     * Selection actions run and then call resetToList, skipping the save. Separator id -1 and
     * unknown ids do nothing.
     */
    @Override
    public void onActionItemClicked(ActionItem actionItem) {
        switch (actionItem.getItemId()) {
            case 0:
                if (AppSettings.getInstance().getApkFileType() == 0) return;
                AppSettings.getInstance().setApkFileType(0);
                break;

            case 10:
                if (AppSettings.getInstance().getApkFileType() == 100) return;
                AppSettings.getInstance().setApkFileType(100);
                break;

            case 11:
                if (AppSettings.getInstance().getApkFileType() == 110) return;
                AppSettings.getInstance().setApkFileType(110);
                break;

            case 12:
                if (AppSettings.getInstance().getApkFileType() == 120) return;
                AppSettings.getInstance().setApkFileType(120);
                break;

            case 13:
                if (AppSettings.getInstance().getApkFileType() == 130) return;
                AppSettings.getInstance().setApkFileType(130);
                break;

            case 14:
                if (AppSettings.getInstance().getApkFileType() == 135) return;
                AppSettings.getInstance().setApkFileType(135);
                break;

            case 15:
                if (AppSettings.getInstance().getApkFileType() == 140) return;
                AppSettings.getInstance().setApkFileType(140);
                break;

            // Id 17 stores 142 and id 16 stores 145, so the case order here is not the id order.
            case 17:
                if (AppSettings.getInstance().getApkFileType() == 142) return;
                AppSettings.getInstance().setApkFileType(142);
                break;

            case 16:
                if (AppSettings.getInstance().getApkFileType() == 145) return;
                AppSettings.getInstance().setApkFileType(145);
                break;

            case 18:
                if (AppSettings.getInstance().getApkFileType() == 149) return;
                AppSettings.getInstance().setApkFileType(149);
                break;

            case 3:
                if (AppSettings.getInstance().getApkFileType() == 200) return;
                AppSettings.getInstance().setApkFileType(200);
                break;

            case 4:
                if (AppSettings.getInstance().getApkFileType() == 201) return;
                AppSettings.getInstance().setApkFileType(201);
                break;

            // Sort ids 100 and 101 store 0 and 1. Every later sort id is stored as the same
            // number, so 1040 stays 1040 for the grouping in filterAndSortApks.
            case 100:
                if (AppSettings.getInstance().getApkSort() == 0) return;
                AppSettings.getInstance().setApkSort(0);
                break;

            case 101:
                if (AppSettings.getInstance().getApkSort() == 1) return;
                AppSettings.getInstance().setApkSort(1);
                break;

            case 1000:
                if (AppSettings.getInstance().getApkSort() == 1000) return;
                AppSettings.getInstance().setApkSort(1000);
                break;

            case 1001:
                if (AppSettings.getInstance().getApkSort() == 1001) return;
                AppSettings.getInstance().setApkSort(1001);
                break;

            case 1005:
                if (AppSettings.getInstance().getApkSort() == 1005) return;
                AppSettings.getInstance().setApkSort(1005);
                break;

            case 1006:
                if (AppSettings.getInstance().getApkSort() == 1006) return;
                AppSettings.getInstance().setApkSort(1006);
                break;

            case 1010:
                if (AppSettings.getInstance().getApkSort() == 1010) return;
                AppSettings.getInstance().setApkSort(1010);
                break;

            case 1020:
                if (AppSettings.getInstance().getApkSort() == 1020) return;
                AppSettings.getInstance().setApkSort(1020);
                break;

            case 1030:
                if (AppSettings.getInstance().getApkSort() == 1030) return;
                AppSettings.getInstance().setApkSort(1030);
                break;

            case 1031:
                if (AppSettings.getInstance().getApkSort() == 1031) return;
                AppSettings.getInstance().setApkSort(1031);
                break;

            case 1040:
                if (AppSettings.getInstance().getApkSort() == 1040) return;
                AppSettings.getInstance().setApkSort(1040);
                break;

            case 1041:
                if (AppSettings.getInstance().getApkSort() == 1041) return;
                AppSettings.getInstance().setApkSort(1041);
                break;

            // Selection actions return here, so settings are neither saved nor reloaded for them.
            case 1150:
                promptRename(true);
                resetToList();
                return;

            case 1151:
                promptRename(false);
                resetToList();
                return;

            case 1152:
                showCorrectNameDialog();
                resetToList();
                return;

            case 1140:
                confirmDeleteSelected();
                resetToList();
                return;

            case 1130:
                shareSelectedLinks();
                resetToList();
                return;

            default:
                return;
        }

        // Reached only after a filter or sort value actually changed; the new value is saved and
        // the list reloaded.
        AppSettings.getInstance().savePreferences(getContext());
        reloadData();
    }

    /**
     * Wraps a result list, with spacers added, in an ItemHolder and passes it through
     * onLoadResult, so the cache is marked dirty as for a normal load.
     */
    @Override
    public void onResultsReady(List<AppEntry> list) {
        ItemHolder itemHolder = new ItemHolder();
        itemHolder.addItems(insertSpacers(list));

        onLoadResult(itemHolder);
    }

    /**
     * The superclass handles the click first. An app row opens the detail screen, and the footer's
     * action button either asks for storage permission or opens the folder settings. Returns false
     * only when the footer carries no action text.
     */
    @Override
    public boolean onItemClick(View view, BaseViewHolder holder) {
        if (super.onItemClick(view, holder)) return true;

        if (holder instanceof AppItemHolder) {
            ScreenRegistry screenRegistry = ((MyApkApplication)getActivity().getApplication()).getScreenRegistry();
            if (screenRegistry == null) return true;

            // Relies on an AppItemHolder always holding an AppEntry.
            AppEntry apkItem = (AppEntry)holder.getItem();
            Intent intent = new Intent(getActivity(), screenRegistry.getDetailClass());

            ProfileEntry entry = new ProfileEntry();
            // ProfileEntry is set to mode 10 and carries the APK's fields; the subtitle holds the
            // file's full path.
            entry.setMode(10);
            entry.setBuildType(apkItem.getBuildType());
            entry.setInstallState(apkItem.getInstallState());
            entry.setTitle(apkItem.getTitle());
            entry.setSubtitle(apkItem.getDirectory() + File.separatorChar + apkItem.getTitle());
            entry.setSize(apkItem.getSize());
            entry.setTargetSdk(apkItem.getTargetSdk());
            entry.setMinSdk(apkItem.getMinSdk());

            intent.putExtra("com.jallevia.myapk.fwa.intent.app_data_temp", entry);

            startActivity(intent);
        }

        if (holder instanceof ContentViewHolder && view.getId() == R.id.tv_action) {
            DetailItem item = (DetailItem)holder.getItem();
            String action = item.getExtra();
            if (action == null) return false;

            // The footer's extra is compared with the same resource strings createFooter stores,
            // so the two must stay in step.
            if (action.equals(getString(R.string.grant_permission))) {
                // Request code 10 is checked again in onRequestPermissionsResult.
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
            } else if (action.equals(getString(R.string.select_scan_folder))) {
                ScreenRegistry screenRegistry = ((MyApkApplication)getActivity().getApplication()).getScreenRegistry();
                if (screenRegistry == null) return true;

                startActivity(new Intent(getActivity(), screenRegistry.getSettingClass()));
            }
        }

        return true;
    }

    @Override
    protected void onLoadResult(ItemHolder results) {
        // Any new result marks the page cache dirty before the superclass displays it.
        PageCache.getInstance().markDirty();

        super.onLoadResult(results);
    }

    /**
     * Counts only AppEntry rows, so spacers and the footer are left out. Null or empty input gives
     * 0.
     */
    @Override
    protected int countItems(List<? extends SelectableItem> items) {
        int count = 0;

        if (AppUtils.isNotEmpty(items)) {
            for (SelectableItem item : items) {
                if (item instanceof AppEntry) count++;
            }
        }

        return count;
    }

    @Override
    protected List<? extends SelectableItem> searchItems(String term) {
        return searchApks(term);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy. The action string must match what senders
        // broadcast.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter("intent.action.myapk.apk_item_updated"));
    }

    /**
     * Plural text only above one: a count of 0 or 1 shows the singular string.
     */
    @Override
    protected String getItemCountText(int matchingCount) {
        return getString(matchingCount > 1 ? R.string.apks : R.string.apk);
    }

    /**
     * Both paths need a selection. With askForName true, a text-field dialog opens, with an extra
     * note when several rows are selected. With false, a confirmation opens whose message includes
     * the configured name separator, and the rename then builds names from each file.
     */
    void promptRename(boolean askForName) {
        if (adapter == null) return;

        final List<? extends SelectableItem> items = adapter.getSelectedItems();
        if (!AppUtils.isNotEmpty(items)) {
            Toast.makeText(getContext(), getString(R.string.msg_no_selected_items), Toast.LENGTH_SHORT).show();
            return;
        }

        StringBuilder sb;
        String message;

        if (askForName) {
            sb = new StringBuilder();
            if (items.size() > 1) {
                sb.append(getString(R.string.msg_rename_multiple)).append("\n\n");
            }

            sb.append(getString(R.string.msg_rename_note));
            message = sb.toString();
            showRenameDialog(getString(R.string.rename), message, items);
        } else {
            sb = new StringBuilder();
            sb.append(getString(R.string.msg_rename_multiple_correctly, AppSettings.getInstance().getFileNameSeparator()));
            sb.append("\n\n");
            sb.append(getString(R.string.msg_rename_note));
            message = sb.toString();
            showConfirmDialog(getString(R.string.rename), message, items);
        }
    }

    @Override
    public List<ActionItem> getFilterOptions() {
        List<ActionItem> actionItems = new ArrayList<>();

        // 8 dp is converted to pixels for the circle icon; every entry shares one drawable.
        int padding = (int)AppUtils.dpToPx(getContext(), 8.0f);
        Drawable drawable = ViewStyles.createCircleDrawable(padding, AppUtils.getThemeColor(getContext(), R.attr.colorAccent));

        // Id 0 sets file type 0. filterAndSortApks has no branch for 0, so those rows still go
        // through the default date check.
        actionItems.add(new ActionItem(0, drawable, getString(R.string.all_apks)));

        // Entries with id -1 have no icon or text and are ignored by onActionItemClicked.
        actionItems.add(new ActionItem(-1, null, ""));
        actionItems.add(new ActionItem(10, drawable, getString(R.string.today)));
        actionItems.add(new ActionItem(11, drawable, getString(R.string.yesterday)));

        actionItems.add(new ActionItem(-1, null, ""));
        actionItems.add(new ActionItem(12, drawable, getString(R.string.last_7_days)));
        actionItems.add(new ActionItem(13, drawable, getString(R.string.last_14_days)));
        actionItems.add(new ActionItem(14, drawable, getString(R.string.last_30_days)));

        actionItems.add(new ActionItem(-1, null, ""));
        // Shown in display order 15, 16, 17, 18, which set file types 140, 145, 142 and 149.
        actionItems.add(new ActionItem(15, drawable, getString(R.string.not_installed)));
        actionItems.add(new ActionItem(16, drawable, getString(R.string.installed)));
        actionItems.add(new ActionItem(17, drawable, getString(R.string.old_version)));
        actionItems.add(new ActionItem(18, drawable, getString(R.string.new_version)));

        actionItems.add(new ActionItem(-1, null, ""));
        actionItems.add(new ActionItem(3, drawable, getString(R.string.aspk)));
        actionItems.add(new ActionItem(4, drawable, getString(R.string.apks_ext)));

        return actionItems;
    }

    /**
     * Ids handled in onActionItemClicked; each action acts on the current selection and then
     * returns to the list.
     */
    @Override
    public List<ActionItem> getMultipleActions() {
        List<ActionItem> actionItems = new ArrayList<>();

        int padding = (int)AppUtils.dpToPx(getContext(), 8.0f);
        Drawable drawable = ViewStyles.createCircleDrawable(padding, AppUtils.getThemeColor(getContext(), R.attr.colorAccent));

        // These are action ids, not sort ids. The sort ids come from getSortOptions.
        actionItems.add(new ActionItem(1150, drawable, getString(R.string.rename)));
        actionItems.add(new ActionItem(1151, drawable, getString(R.string.correct_name)));
        actionItems.add(new ActionItem(1152, drawable, getString(R.string.correct_name_plus)));

        actionItems.add(new ActionItem(-1, null, ""));
        actionItems.add(new ActionItem(1140, drawable, getString(R.string.delete)));

        actionItems.add(new ActionItem(-1, null, ""));
        actionItems.add(new ActionItem(1130, drawable, getString(R.string.share_play_store_link)));

        return actionItems;
    }

    /**
     * Sort ids handled in onActionItemClicked. The target SDK pair lists 1031 before 1030.
     */
    @Override
    public List<ActionItem> getSortOptions() {
        List<ActionItem> actionItems = new ArrayList<>();

        int padding = (int)AppUtils.dpToPx(getContext(), 8.0f);
        Drawable drawable = ViewStyles.createCircleDrawable(padding, AppUtils.getThemeColor(getContext(), R.attr.colorAccent));

        actionItems.add(new ActionItem(100, drawable, getString(R.string.name_a_z)));
        actionItems.add(new ActionItem(101, drawable, getString(R.string.name_z_a)));

        actionItems.add(new ActionItem(-1, null, ""));
        actionItems.add(new ActionItem(1000, drawable, getString(R.string.path_az)));
        actionItems.add(new ActionItem(1001, drawable, getString(R.string.path_za)));

        actionItems.add(new ActionItem(-1, null, ""));
        actionItems.add(new ActionItem(1005, drawable, getString(R.string.size_smallest)));
        actionItems.add(new ActionItem(1006, drawable, getString(R.string.size_biggest)));

        actionItems.add(new ActionItem(-1, null, ""));
        actionItems.add(new ActionItem(1010, drawable, getString(R.string.date_newest)));
        actionItems.add(new ActionItem(1020, drawable, getString(R.string.date_oldest)));

        actionItems.add(new ActionItem(-1, null, ""));
        actionItems.add(new ActionItem(1031, drawable, getString(R.string.target_sdk_newest)));
        actionItems.add(new ActionItem(1030, drawable, getString(R.string.target_sdk_oldest)));

        actionItems.add(new ActionItem(-1, null, ""));
        actionItems.add(new ActionItem(1040, drawable, getString(R.string.version_code_newest)));
        actionItems.add(new ActionItem(1041, drawable, getString(R.string.version_code_oldest)));

        return actionItems;
    }

    /**
     * Footer for an empty list, chosen by storage permission. The extra holds the action text that
     * onItemClick compares with. Only the permission case sets the note tag.
     */
    @Override
    protected DetailItem createFooter() {
        DetailItem footerItem = super.createFooter();

        int actionTextId;

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            footerItem.setSubtitle(getString(R.string.msg_no_apk_found));
            actionTextId = R.string.select_scan_folder;
        } else {
            footerItem.setSubtitle(getString(R.string.msg_storage_permission));
            footerItem.setNote("action_tag_storage_permission");
            actionTextId = R.string.grant_permission;
        }

        footerItem.setExtra(getString(actionTextId));

        return footerItem;
    }

    /**
     * Both labels come from AppSettings, so they show the values onActionItemClicked saved last.
     */
    @Override
    public String getFilterLabel() {
        return AppSettings.getInstance().getApkFileTypeLabel(getContext());
    }

    @Override
    public String getSortLabel() {
        return AppSettings.getInstance().getApkSortLabel(getContext());
    }
}

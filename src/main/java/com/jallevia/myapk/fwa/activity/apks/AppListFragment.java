/*
 * Shows the installed apps as a selectable list that can be filtered, sorted, searched and acted
 * on in bulk. buildLoadResult fills appList from InstalledAppLister when the list is empty or a
 * refresh is running. getItems then either loads package details and filters (load mode 0) or only
 * refilters, and both paths end in filterAndSortApps, which reads the file type from AppSettings.
 * A menu choice in onActionItemClicked stores a new file type or sort order and calls reloadData.
 * Opening an app starts a detail screen, and a package name sent back from it is passed to
 * onAppUninstalled, which drops the app from both the adapter and appList.
 */
package com.jallevia.myapk.fwa.activity.apks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.jallevia.myapk.framework.MyApkApplication;
import com.jallevia.myapk.framework.ScreenRegistry;
import com.jallevia.myapk.fwa.adapter.holder.AppInfoHolder;
import com.jallevia.myapk.fwa.adapter.holder.BaseViewHolder;
import com.jallevia.myapk.fwa.model.SelectableItem;
import com.jallevia.myapk.appinfo.AppItem;
import com.jallevia.myapk.appinfo.ItemHolder;
import com.jallevia.myapk.appinfo.ProfileEntry;
import com.jallevia.myapk.appinfo.SettingItem;
import com.jallevia.myapk.fwa.dialog.AdvancedSearchDialog;
import com.jallevia.myapk.apk.InstalledAppLister;
import com.jallevia.myapk.apk.ViewStyles;
import com.jallevia.myapk.fwa.loader.AppInfoLoader;
import com.jallevia.myapk.settings.AppSettings;
import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.fwa.view.popup.ActionItem;
import com.bluefile.yun.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AppListFragment extends BaseListFragment implements AdvancedSearchDialog.SearchListener<AppItem> {
    /**
     * Full, unfiltered list of installed apps. Every filter and search reads from it,
     * buildLoadResult replaces it and removeAppByPackage shrinks it. It is null until the first
     * load assigns it.
     */
    private List<AppItem> appList;

    @Override
    protected int countItems(List<? extends SelectableItem> items) {
        // Only AppItem entries whose isMarked() is false are counted, and any other SelectableItem
        // is skipped. Example: two unmarked apps, one marked app and one non-AppItem entry give 2.
        // When AppUtils.isNotEmpty rejects the list, the count is 0.
        if (!AppUtils.isNotEmpty(items)) {
            return 0;
        }

        int count = 0;
        for (SelectableItem item : items) {
            if (item instanceof AppItem && !((AppItem) item).isMarked()) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected List<? extends SelectableItem> searchItems(String keyword) {
        return searchApps(keyword);
    }

    @Override
    protected String getLoadingText() {
        return getString(R.string.loading_apps);
    }

    @Override
    protected String getItemCountText(int size) {
        // The plural string is used only for more than one item, so both 0 and 1 get the singular
        // R.string.app.
        return getString(size > 1 ? R.string.apps : R.string.app);
    }

    @Override
    protected CharSequence getSearchHint() {
        return getString(R.string.search_app);
    }

    /**
     * Builds the filtered, sorted list from appList. File type 1 drops system apps, 2 keeps only
     * system ones, 200 keeps only bundle apps, and 205 keeps only disabled ones; any other
     * type keeps all. Apps without a name are always dropped. Returns null when appList is null or
     * empty.
     */
    private List<? extends SelectableItem> filterAndSortApps() {
        final int visibleType = AppSettings.getInstance().getFileType();
        final int sortBy = AppSettings.getInstance().getSortOrder();

        if (appList != null && appList.size() > 0) {
            final List visible = new ArrayList<>();
            for (AppItem app : appList) {
                if (app.getAppName() == null) continue;
                if (visibleType == 1) {
                    if (app.isSystem()) continue;
                } else if (visibleType == 2) {
                    if (!app.isSystem()) continue;
                } else if (visibleType == 200) {
                    if (!app.isBundleApp()) continue;
                } else if (visibleType == 205) {
                    if (app.isEnabled()) continue;
                }
                visible.add(app);
            }

            // In multi-select mode, selected items that the filter just dropped are added back, so
            // changing the filter does not hide part of the current selection. contains() compares
            // with equals(), so an item that is already visible is not added a second time.
            if (isMultiSelectMode() && AppUtils.isNotEmpty(selectedItems)) {
                for (SelectableItem item : selectedItems) {
                    if (!visible.contains(item)) {
                        visible.add(item);
                    }
                }
            }

            // The raw List lets selected SelectableItems sit beside AppItems. Collections.sort
            // uses the items' own compareTo, so the order comes from how AppItem compares itself.
            Collections.sort(visible);
            return insertSpacers(visible);
        }

        return null;
    }

    @Override
    protected ItemHolder buildLoadResult() {
        // The installed apps are listed again only when the list is empty or a refresh is running;
        // if getActivity() is null, appList stays as it was.
        if (appList == null || appList.size() < 1 || isRefreshing()) {
            if (getActivity() != null) {
                appList = new InstalledAppLister().getInstalledApps(getActivity());
                // runOnUiThread posts the adapter update to the main thread, or runs it at once
                // when already there, so this method can run on a worker thread. The adapter
                // receives the whole appList, not a filtered copy.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(appList);
                    }
                });
            }
        }

        return super.buildLoadResult();
    }

    @Override
    protected List<? extends SelectableItem> getItems() {
        // Load mode 0 also asks AppInfoLoader for package details before filtering. Every other
        // mode only refilters the appList already held in memory.
        if (getLoadMode() == 0)
            return loadAndFilterApps();
        else
            return refilterApps();
    }

    private List<? extends SelectableItem> refilterApps() {
        return filterAndSortApps();
    }

    private List<? extends SelectableItem> loadAndFilterApps() {
        // Returns null without touching the list when isAdded() is false.
        if (!isAdded()) {
            return null;
        }

        if (appList != null && appList.size() > 0) {
            // Package info for appList is requested before filterAndSortApps runs. With a null or
            // empty appList nothing is loaded and null is returned.
            AppInfoLoader.getInstance().loadPackageInfos(getContext(), appList);
            return filterAndSortApps();
        }

        return null;
    }

    /**
     * Removes only the first appList entry whose subtitle equals name, and later entries with the
     * same subtitle stay. name must not be null, because equals is called on it. Nothing changes
     * when no entry matches.
     */
    private void removeAppByPackage(String name) {
        if (AppUtils.isNotEmpty(appList)) {
            int size = appList.size();
            int index = -1;
            for (int i = 0; i < size; i++) {
                AppItem app = appList.get(i);
                if (name.equals(app.getSubtitle())) {
                    index = i;
                    break;
                }
            }
            if (index >= 0 && index < size) {
                appList.remove(index);
            }
        }
    }

    @Override
    protected boolean supportsMultiSelect() {
        return true;
    }

    // Result of the detail screen started from onItemClick
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK with request code 1001 is handled. A null Intent, or a null or empty
        // package-name extra, leaves the list unchanged.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            String name = data.getStringExtra("com.jallevia.myapk.fwa.intent.data.pkg_name");
            if (!TextUtils.isEmpty(name)) {
                onAppUninstalled(name);
            }
        }
    }

    /**
     * Matching ignores case on the app name but not on the package name. The keyword is
     * lower-cased with Locale.US, the name with the default locale, and getPackageName() is
     * compared as it is. Example: the keyword "Photo" becomes "photo" and matches the name "Photo
     * Editor". Search ignores the file-type filter. An empty keyword returns the whole appList,
     * and a keyword with a null or empty appList gives null.
     */
    private List<? extends SelectableItem> searchApps(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return insertSpacers(appList);
        }

        keyword = keyword.toLowerCase(Locale.US);

        if (appList != null && appList.size() > 0) {
            final List<AppItem> visible = new ArrayList<>();
            String appName;
            for (AppItem app : appList) {
                appName = app.getAppName();
                if (appName == null) continue;

                if (appName.toLowerCase().contains(keyword) || app.getPackageName().contains(keyword)) {
                    visible.add(app);
                }
            }
            return insertSpacers(visible);
        }

        return null;
    }

    @Override
    public void onConditionsChanged(AdvancedSearchDialog dialog, SparseArray<List<SettingItem>> components) {
        // The dialog searches over the full appList, not over the filtered view. A null dialog is
        // ignored.
        if (dialog != null) {
            dialog.searchComponents(appList);
        }
    }

    @Override
    public void onActionItemClicked(ActionItem item) {
        // Ids here are menu ids from the option lists below, not stored values. Filter id 0 stores
        // file type 0, id 2 stores 1, id 1 stores 2, id 3 stores 200 and id 5 stores 205. Sort ids
        // 100, 101, 110 and 111 store 0, 1, 10 and 11, and the date, size and target-SDK ids store
        // themselves. Choosing the option already in force returns early, so nothing is saved or
        // reloaded.
        final int id = item.getItemId();

        switch (id) {
            case 5: // disabled apps
                if (AppSettings.getInstance().getFileType() == 205) {
                    return;
                }
                AppSettings.getInstance().setFileType(205);
                break;

            case 0: // all apps
                if (AppSettings.getInstance().getFileType() == 0) {
                    return;
                }
                AppSettings.getInstance().setFileType(0);
                break;

            case 1: // system apps
                if (AppSettings.getInstance().getFileType() == 2) {
                    return;
                }
                AppSettings.getInstance().setFileType(2);
                break;

            case 2: // non-system apps
                if (AppSettings.getInstance().getFileType() == 1) {
                    return;
                }
                AppSettings.getInstance().setFileType(1);
                break;

            case 100: // name a-z
                if (AppSettings.getInstance().getSortOrder() == 0) {
                    return;
                }
                AppSettings.getInstance().setSortOrder(0);
                break;

            case 101: // name z-a
                if (AppSettings.getInstance().getSortOrder() == 1) {
                    return;
                }
                AppSettings.getInstance().setSortOrder(1);
                break;

            case 110: // package name a-z
                if (AppSettings.getInstance().getSortOrder() == 10) {
                    return;
                }
                AppSettings.getInstance().setSortOrder(10);
                break;

            case 111: // package name z-a
                if (AppSettings.getInstance().getSortOrder() == 11) {
                    return;
                }
                AppSettings.getInstance().setSortOrder(11);
                break;

            case 1010: // install date newest
                if (AppSettings.getInstance().getSortOrder() == 1010) {
                    return;
                }
                AppSettings.getInstance().setSortOrder(1010);
                break;

            case 1020: // install date oldest
                if (AppSettings.getInstance().getSortOrder() == 1020) {
                    return;
                }
                AppSettings.getInstance().setSortOrder(1020);
                break;

            case 1011: // update date newest
                if (AppSettings.getInstance().getSortOrder() == 1011) {
                    return;
                }
                AppSettings.getInstance().setSortOrder(1011);
                break;

            case 1021: // update date oldest
                if (AppSettings.getInstance().getSortOrder() == 1021) {
                    return;
                }
                AppSettings.getInstance().setSortOrder(1021);
                break;

            case 1005: // size smallest
                if (AppSettings.getInstance().getSortOrder() == 1005) {
                    return;
                }
                AppSettings.getInstance().setSortOrder(1005);
                break;

            case 1006: // size biggest
                if (AppSettings.getInstance().getSortOrder() == 1006) {
                    return;
                }
                AppSettings.getInstance().setSortOrder(1006);
                break;

            case 1031: // target sdk newest
                if (AppSettings.getInstance().getSortOrder() == 1031) {
                    return;
                }
                AppSettings.getInstance().setSortOrder(1031);
                break;

            case 1030: // target sdk oldest
                if (AppSettings.getInstance().getSortOrder() == 1030) {
                    return;
                }
                AppSettings.getInstance().setSortOrder(1030);
                break;

            case 1110: // save as
                // Bulk actions leave AppSettings alone. Each one runs its action, then
                // resetToList, and returns before savePreferences and reloadData.
                saveSelected(false);
                resetToList();
                return;

            case 1111: // zip and save as
                saveSelected(true);
                resetToList();
                return;

            case 1120:
                shareItems(false);
                resetToList();
                return;

            case 1121:
                shareItems(true);
                resetToList();
                return;

            case 1130: // share play store link
                shareSelectedLinks();
                resetToList();
                return;

            case 3: // bundle apps
                if (AppSettings.getInstance().getFileType() == 200) {
                    return;
                }
                AppSettings.getInstance().setFileType(200);
                break;

            // Entries with id -1 land here, as does any id not listed, so they change nothing.
            default:
                return;
        }

        // Reached only when a filter or sort value actually changed. The new value is saved with
        // the context first, then the list is reloaded.
        AppSettings.getInstance().savePreferences(getContext());
        reloadData();
    }

    @Override
    public List<ActionItem> getFilterOptions() {
        List<ActionItem> items = new ArrayList<>();

        // One circle drawable, built from 8dp converted to pixels and the theme's accent color, is
        // shared by every entry. Entries with id -1, no icon and empty text fall into the default
        // branch of onActionItemClicked.
        Drawable icon = ViewStyles.createCircleDrawable((int) AppUtils.dpToPx(getContext(), 8.0F), AppUtils.getThemeColor(getContext(), R.attr.colorAccent));

        items.add(new ActionItem(0, icon, getString(R.string.all_apps)));
        items.add(new ActionItem(-1, null, ""));
        // List order does not follow the ids: non-system (id 2) is listed before system (id 1).
        items.add(new ActionItem(2, icon, getString(R.string.non_system_apps)));
        items.add(new ActionItem(1, icon, getString(R.string.system_apps)));
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(3, icon, getString(R.string.bundle_app)));
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(5, icon, getString(R.string.disabled_apps)));

        return items;
    }

    @Override
    public List<ActionItem> getMultipleActions() {
        List<ActionItem> items = new ArrayList<>();
        Drawable icon = ViewStyles.createCircleDrawable((int) AppUtils.dpToPx(getContext(), 8.0F), AppUtils.getThemeColor(getContext(), R.attr.colorAccent));

        // These ids match the bulk-action branches of onActionItemClicked, which run an action and
        // then leave multi-select.
        items.add(new ActionItem(1110, icon, getString(R.string.common_text_save_as)));
        items.add(new ActionItem(1111, icon, getString(R.string.common_text_zip_and_save_as)));
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(1130, icon, getString(R.string.share_play_store_link)));

        return items;
    }

    @Override
    public List<ActionItem> getSortOptions() {
        List<ActionItem> items = new ArrayList<>();
        Drawable icon = ViewStyles.createCircleDrawable((int) AppUtils.dpToPx(getContext(), 8.0F), AppUtils.getThemeColor(getContext(), R.attr.colorAccent));

        // Options come in pairs of opposite directions, with id -1 entries between the pairs.
        items.add(new ActionItem(100, icon, getString(R.string.name_a_z)));
        items.add(new ActionItem(101, icon, getString(R.string.name_z_a)));
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(110, icon, getString(R.string.pkg_name_a_z)));
        items.add(new ActionItem(111, icon, getString(R.string.pkg_name_z_a)));
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(1010, icon, getString(R.string.install_date_newest)));
        items.add(new ActionItem(1020, icon, getString(R.string.install_date_oldest)));
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(1011, icon, getString(R.string.update_date_newest)));
        items.add(new ActionItem(1021, icon, getString(R.string.update_date_oldest)));
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(1005, icon, getString(R.string.size_smallest)));
        items.add(new ActionItem(1006, icon, getString(R.string.size_biggest)));
        items.add(new ActionItem(-1, null, ""));
        items.add(new ActionItem(1031, icon, getString(R.string.target_sdk_newest)));
        items.add(new ActionItem(1030, icon, getString(R.string.target_sdk_oldest)));

        return items;
    }

    @Override
    public String getFilterLabel() {
        // Both labels come from AppSettings, so they follow whatever onActionItemClicked last
        // stored.
        return AppSettings.getInstance().getFileTypeLabel(getContext());
    }

    @Override
    public String getSortLabel() {
        return AppSettings.getInstance().getSortLabel(getContext());
    }

    @Override
    public void onResultsReady(List<AppItem> apps) {
        // Advanced-search results skip filterAndSortApps. They are wrapped in an ItemHolder as
        // they arrive and go straight to onLoadResult, so neither the file-type filter nor the
        // sort is applied to them.
        ItemHolder holder = new ItemHolder();
        holder.addItems(insertSpacers(apps));
        onLoadResult(holder);
    }

    @Override
    public boolean onItemClick(View view, BaseViewHolder holder) {
        // When the base class handles the click, nothing else happens here.
        if (super.onItemClick(view, holder)) {
            return true;
        }

        if (holder instanceof AppInfoHolder) {
            AppItem item = (AppItem) holder.getItem();
            // Marked items open nothing. The click still counts as handled, as on every path of
            // this method.
            if (item.isMarked()) {
                return true;
            }

            ScreenRegistry registry = ((MyApkApplication) getActivity().getApplication()).getScreenRegistry();
            if (registry == null) {
                return true;
            }

            // The detail screen class comes from the application's ScreenRegistry, and without a
            // registry the click is swallowed. The ProfileEntry passes mode 0, the app name as
            // title, the package name as subtitle and the system flag.
            Intent intent = new Intent(getActivity(), registry.getDetailClass());
            ProfileEntry entry = new ProfileEntry();
            entry.setMode(0);
            entry.setTitle(item.getAppName());
            entry.setSubtitle(item.getPackageName());
            entry.setSystem(item.isSystem());
            intent.putExtra("com.jallevia.myapk.fwa.intent.app_data_temp", entry);
            // The result comes back through onActivityResult(int, int, Intent) with this request code.
            startActivityForResult(intent, 1001);
        }

        return true;
    }

    /**
     * Removes the first adapter item whose subtitle equals name, then the matching appList entry.
     * Removing it from appList as well keeps the next refilter or search from showing it again.
     * name must be non-null, and a null adapter makes this a no-op.
     */
    public void onAppUninstalled(String name) {
        if (adapter == null) {
            return;
        }

        int position = -1;
        List<SelectableItem> items = adapter.getItems();

        if (AppUtils.isNotEmpty(items)) {
            for (int i = 0; i < items.size(); i++) {
                SelectableItem item = items.get(i);
                if (name.equals(item.getSubtitle())) {
                    position = i;
                    break;
                }
            }

            adapter.removeItemAt(position);

            // The filter text is refreshed with the count from AppUtils.countVisibleItems taken
            // after the removal.
            int count = AppUtils.countVisibleItems(adapter.getItems());
            updateFilterText(count);

            removeAppByPackage(name);
        }
    }
}

/*
 * Builds a bottom dialog where the user sets up search conditions in numbered groups, then filters
 * app lists against them on a background task. Each condition row lives in two places at once: the
 * adapter, and conditionGroups, a SparseArray keyed by group number. Adding and removing a
 * condition update both so they stay in step. The "add" button appends to the last group, the "or"
 * button starts a new group with the next palette color, and tapping a row's label opens a popup
 * of the five condition kinds. The done button hands conditionGroups to the SearchListener.
 * searchApps and searchComponents start a SearchTask that sends its matches back through the
 * listener.
 */
package com.jallevia.myapk.fwa.dialog;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallevia.myapk.appdetail.activity.BaseActivity;
import com.jallevia.myapk.fwa.adapter.AppListAdapter;
import com.jallevia.myapk.fwa.adapter.holder.BaseViewHolder;
import com.jallevia.myapk.fwa.model.SelectableItem;
import com.jallevia.myapk.apk.ColorPalette;
import com.jallevia.myapk.appinfo.AppEntry;
import com.jallevia.myapk.appinfo.AppItem;
import com.jallevia.myapk.appinfo.HeaderItem;
import com.jallevia.myapk.appinfo.ItemFilter;
import com.jallevia.myapk.appinfo.SettingItem;
import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.fwa.view.LinePopupWindow;
import com.jallevia.myapk.fwa.view.popup.ActionItem;
import com.jallevia.myapk.fwa.view.popup.OnActionItemClickListener;
import com.bluefile.yun.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AdvancedSearchDialog extends BottomDialogFragment implements BaseViewHolder.OnItemClickListener, OnActionItemClickListener {

    private ImageButton     doneButton;
    private RecyclerView    recyclerView;
    private LinePopupWindow actionPopup;

    private AppListAdapter conditionAdapter;
    private ProgressDialog progressDialog;
    private SearchTask<?>  searchTask;

    private SparseArray<String>            conditionNames  = new SparseArray<>();
    private SparseArray<List<SettingItem>> conditionGroups = new SparseArray<>();

    private SearchListener listener;
    private SettingItem    selectedCondition;

    @Override
    public void onResume() {
        super.onResume();

        // A new instance starts with a null listener until setSearchListener is called. A dialog
        // with no listener could neither report conditions nor deliver results, so it closes
        // itself.
        if (listener == null) {
            dismiss();
        }
    }

    /**
     * The condition's group number is its key. The condition leaves both its group and the adapter.
     */
    private void removeCondition(SettingItem remove) {
        // Remove from the conditionGroups
        List<SettingItem> conditionList = conditionGroups.get(remove.getGroup());

        // If the group is missing or already empty, conditionGroups is left alone, but the row is
        // still taken out of the adapter below.
        if (AppUtils.isNotEmpty(conditionList)) {
            conditionList.remove(remove);

            // An emptied group is dropped, so addCondition's "last key" lookup and the done
            // button's size check only ever see groups that hold conditions.
            if (conditionList.size() < 1) {
                conditionGroups.remove(remove.getGroup());
            }
        }

        // Remove from adapter
        List<SettingItem> items = new ArrayList<>();
        items.add(remove);

        // removeItemsIfPresent takes a list, so the single item is wrapped in one.
        conditionAdapter.removeItemsIfPresent(items);
    }

    /**
     * Returns false while a popup is already showing, so a second tap never stacks popups.
     * onItemClick relies on this result to decide whether to remember the tapped row. rootView
     * must be a FrameLayout for the cast to succeed.
     */
    private boolean showActionPopup(View anchorView, List<? extends ActionItem> actionList) {
        if (actionPopup != null && actionPopup.isShowing()) {
            return false;
        }

        actionPopup = new LinePopupWindow(getContext());
        actionPopup.setOnActionItemClickedListener(this);
        actionPopup.showInLayout(anchorView, (FrameLayout) rootView, actionList);

        return true;
    }

    private boolean showConditionMenu(View anchor) {
        List<ActionItem> actionList = new ArrayList<>();

        // Each kind key (0, 5, 10, 15, 20) becomes the menu item's id, so the popup's onItemClick
        // can store it straight back with setKind.
        int id = 0;
        for (int i = 0; i < conditionNames.size(); i ++) {
            id = conditionNames.keyAt(i);
            actionList.add(new ActionItem(id, 0, conditionNames.get(id)));
        }

        return showActionPopup(anchor, actionList);
    }

    private void addCondition(boolean isAnd) {
        // Each new condition starts as kind 5 (has_permission). Example with groups {0:[a]}: an
        // AND add gets count 0, list [a], color getColor(0), and is appended to group 0. An OR add
        // makes a fresh list, moves count to 1 and takes getColor(1), giving {0:[a], 1:[new]}.
        // With no groups at all, create is true and an OR add stays in group 0.
        SettingItem addItem = new SettingItem(5, conditionNames.get(5));

        int color   = 0;
        int count   = 0;
        boolean create = false;
        if (conditionGroups.size() > 0) {
            // SparseArray keeps its keys sorted, so the last index holds the highest group number.
            count   = conditionGroups.keyAt(conditionGroups.size() - 1);
            create  = false;
        } else {
            create  = true;
        }

        // When the group at count does not exist yet, a new list is created here and stored by put
        // below.
        List<SettingItem> list = conditionGroups.get(count);
        if (list == null) {
            list = new ArrayList<>();
        }

        SettingItem item = null;
        if (AppUtils.isNotEmpty(list)) {
            item = list.get(list.size() - 1);
        }

        // Color = the last group's color if possible, else the first color.
        color = ColorPalette.getInstance().getColor(0);

        if (item != null) {
            color = ColorPalette.getInstance().getColor(count);
        }

        // If the add item is a "OR" condition
        if (!isAnd) {
            // Create a new group
            list = new ArrayList<>();

            if (!create) {// Next group and its color
                count++;
                color = ColorPalette.getInstance().getColor(count);
            }
        }

        addItem.setGroup(count);
        addItem.setStyle(color);
        list.add(addItem);
        conditionGroups.put(count, list);

        // The position is worked out from the adapter size. With the initial two rows (one
        // condition and the trailing HeaderItem) it is 0.
        int position = conditionAdapter.getItemCount() - 2;
        conditionAdapter.insertItem(addItem, position);
    }

    private void cancelSearchTask() {
        if (searchTask != null) {
            // With true, the thread may be interrupted, and isCancelled turns true for the loop in
            // doInBackground. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
            // stale results never reach the listener.
            searchTask.cancel(true);
        }
    }

    @Override
    public void onItemClick(int position, ActionItem item) {
        // This runs for a popup choice. selectedCondition is set only when a popup actually
        // opened. It is cleared afterwards, so a stray later choice changes nothing.
        if (selectedCondition != null) {
            selectedCondition.setKind(item.getItemId());
            selectedCondition.setText(item.getTitle());

            conditionAdapter.refreshItem(selectedCondition);

            selectedCondition = null;
        }
    }

    public void setSearchListener(SearchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onItemClick(View v, BaseViewHolder viewHolder) {
        switch (v.getId()) {
            case R.id.btn_add:
                addCondition(true);
                break;
            case R.id.btn_or:
                addCondition(false);
                break;
            case R.id.ib_remove:
                removeCondition((SettingItem) viewHolder.getItem());
                break;
            case R.id.tv_condition:
                // The row is remembered only if a new popup opened. A tap that arrives while
                // another popup is showing does not move the target.
                if (showConditionMenu(v)) {
                    selectedCondition = (SettingItem) viewHolder.getItem();
                }
                break;
        }

        return true;
    }

    /**
     * Used when the task ran with useFilter false (app entries). A null list, from a task with no
     * dialog or no input, counts as 0 items. The message stays until OK is tapped, because
     * showMessage is indefinite.
     */
    public <T> void showSearchResults(List<T> items) {
        if (listener != null) {
            listener.onResultsReady(items);
        }

        int count = (items == null ? 0 : items.size());

        showMessage(getResources().getQuantityString(R.plurals.search_items_, count, count));
    }

    /**
     * The same steps as showSearchResults, used when the task ran with useFilter true (component
     * items).
     */
    public <T> void showFilterResults(List<T> results) {
        if (listener != null) {
            listener.onResultsReady(results);
        }

        int count = (results == null ? 0 : results.size());

        showMessage(getResources().getQuantityString(R.plurals.search_items_, count, count));
    }

    public void searchApps(List<AppEntry> entries) {
        // Only one search runs at a time. Starting a new one cancels the previous task first.
        cancelSearchTask();

        // The task is built as a raw type. Its bound requires the list elements to implement
        // ItemFilter, because matches is called on each of them.
        searchTask = new SearchTask(this, entries, false);
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void searchComponents(List<AppItem> items) {
        cancelSearchTask();

        searchTask = new SearchTask(this, items, true);
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getTheme() {
        return R.style.DialogFragmentBottomFullWidthTheme;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_app_advanced_search;
    }

    @Override
    protected void initData() {
        super.initData();

        // Kind keys are spaced five apart. Key 5 is the default kind for new conditions in
        // addCondition and initViews.
        conditionNames.put(0,  getString(R.string.has_activity));
        conditionNames.put(5,  getString(R.string.has_permission));
        conditionNames.put(10, getString(R.string.has_provider));
        conditionNames.put(15, getString(R.string.has_receiver));
        conditionNames.put(20, getString(R.string.has_service));
    }

    @Override
    protected void initViews() {
        super.initViews();

        doneButton   = findView(R.id.ib_done);
        recyclerView = findView(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        conditionAdapter = new AppListAdapter();

        // The starting state is group 0 holding a single has_permission condition. The same object
        // is the adapter's first row, so removeCondition can take that one object out of both.
        List<SettingItem> conditionList = new ArrayList<>();
        SettingItem addItem = new SettingItem(5, conditionNames.get(5));
        conditionList.add(addItem);
        conditionGroups.put(0, conditionList);

        List<SelectableItem> items = new ArrayList<>();
        items.add(addItem);
        // The HeaderItem goes last in the list. addCondition's insert position is measured back
        // from the end, so it depends on this order.
        items.add(new HeaderItem());

        conditionAdapter.setItems(items);
        conditionAdapter.setItemListener(this);

        recyclerView.setAdapter(conditionAdapter);
    }

    @Override
    protected void setListeners() {
        super.setListeners();

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The keyboard is hidden only when the host is a BaseActivity.
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).forceHideKeyBoard(rootView.findFocus());
                }

                // Nothing is reported once every condition has been removed.
                if (conditionGroups != null && conditionGroups.size() > 0) {
                    if (listener != null) {
                        listener.onConditionsChanged(AdvancedSearchDialog.this, conditionGroups);
                    }
                }
            }
        });
    }

    /**
     * Only the dialog stored last by showProgress is closed, and only if it is still showing.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showProgress() {
        // Each call shows a new dialog and replaces the field.
        progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
    }

    /**
     * Keeps only a weak reference to the dialog, so a running task does not keep a closed dialog
     * alive. Each callback fetches the dialog again and skips its work if it is gone. onPreExecute
     * shows progress on the UI thread, doInBackground filters, and onPostExecute closes progress
     * and passes the results on according to useFilter.
     */
    static class SearchTask<T extends ItemFilter> extends AsyncTask<Void, Void, List<T>> {

        private final WeakReference<AdvancedSearchDialog> dialogRef;
        private boolean useFilter;
        private List<T> items;

        SearchTask(AdvancedSearchDialog dialog, List<T> items, boolean useFilter) {
            this.useFilter  = useFilter;
            this.items      = items;

            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        protected List<T> doInBackground(Void... params) {
            AdvancedSearchDialog dialog = dialogRef.get();

            if (dialog != null && AppUtils.isNotEmpty(items)) {
                List<T> results = new ArrayList<>();
                // The task reads the dialog's live condition map, not a copy. Edits made while it
                // runs can therefore affect the items matched after them.
                SparseArray<List<SettingItem>> conditionGroups = dialog.conditionGroups;

                for (T filter : items) {
                    // Cancellation is checked before each item. A cancelled run returns null
                    // instead of partial results.
                    if (!isCancelled()) {
                        if (filter.matches(dialog.getContext(), conditionGroups)) {
                            results.add(filter);
                        }
                    } else {
                        return null;
                    }
                }

                return results;
            }

            // Returns null when the dialog is gone or the input list is null or empty.
            // onPostExecute passes that null on, and it is shown as 0 items.
            return null;
        }

        @Override
        protected void onPostExecute(List<T> ts) {
            AdvancedSearchDialog dialog = dialogRef.get();

            if (dialog != null) {
                dialog.dismissProgress();

                if (useFilter) {
                    dialog.showFilterResults(ts);
                } else {
                    dialog.showSearchResults(ts);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AdvancedSearchDialog dialog = dialogRef.get();

            if (dialog != null) {
                dialog.showProgress();
            }
        }
    }

    /**
     * onConditionsChanged gets the dialog itself, so the receiver can start a search on it.
     * onResultsReady gets whichever list the task produced.
     */
    public interface SearchListener<T> {
        void onConditionsChanged(AdvancedSearchDialog searchDialog, SparseArray<List<SettingItem>> conditionGroups);
        void onResultsReady(List<T> items);
    }

}

/*
 * Provides a list screen whose app bar flips between a filter/sort bar, a search bar and a
 * multi-select bar, with the items supplied by subclasses. Every load goes through requestLoad(),
 * which records the mode in loadMode, cancels any running AsyncTask and fetches getItems() or
 * searchItems() on a background thread. onLoadResult() then fills the adapter on the main thread.
 * loadMode is the shared state: it picks the bar shown, decides whether clicks toggle selection
 * and whether counts are written, and blocks new loads while an initial or refresh load runs.
 * onCreateView() runs initViews() before bindListeners(), and the first load waits for
 * onActivityCreated(); hooks returning null here are meant to be overridden.
 */
package com.jallevia.myapk.fwa.activity.apks;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallevia.myapk.framework.MyApkApplication;
import com.jallevia.myapk.framework.ScreenRegistry;
import com.jallevia.myapk.appdetail.activity.BaseActivity;
import com.jallevia.myapk.appdetail.activity.BaseFragment;
import com.jallevia.myapk.fwa.adapter.AppListAdapter;
import com.jallevia.myapk.fwa.adapter.holder.BaseViewHolder;
import com.jallevia.myapk.fwa.adapter.holder.NativeAdViewHolder;
import com.jallevia.myapk.fwa.model.DetailItem;
import com.jallevia.myapk.fwa.model.SelectableItem;
import com.jallevia.myapk.apk.ApkUtils;
import com.jallevia.myapk.apk.MailComposer;
import com.jallevia.myapk.appinfo.AppItem;
import com.jallevia.myapk.appinfo.ItemHolder;
import com.jallevia.myapk.fwa.dialog.AdvancedSearchDialog;
import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.storage.StorageUtils;
import com.jallevia.myapk.fwa.view.LinePopupWindow;
import com.jallevia.myapk.fwa.view.popup.ActionItem;
import com.jallevia.myapk.fwa.view.popup.OnActionItemClickListener;
import com.bluefile.yun.R;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
    BaseViewHolder.OnItemClickListener,
    BaseViewHolder.OnItemLongClickListener {

  /**
   * Load modes kept in loadMode: the search modes (2 and 6) make the task call loadSearchResult(),
   * and the batch modes (5 and 6) mean multi-select is on. WHAT_IDLE and WHAT_LOAD share the value
   * 1, so any check for one also matches the other. WHAT_NONE (0) marks an initial or
   * pull-to-refresh load, during which requestLoad() ignores further requests.
   */
  private static final int WHAT_LOAD = 1;
  private static final int WHAT_LOAD_SEARCH = 2;
  private static final int WHAT_LOAD_SEARCH_BATCH = 6;
  private static final int WHAT_LOAD_BATCH = 5;
  private static final int WHAT_IDLE = 1;
  private static final int WHAT_NONE = 0;

  /**
   * Starts at -1, which matches no mode, so the first requestLoad(WHAT_NONE) from
   * onActivityCreated() is not ignored.
   */
  protected int loadMode = -1;
  /**
   * Holds items toggled while in search-batch mode; its only effect is setting hasSelection, which
   * makes resetToList() reload the list.
   */
  protected List<SelectableItem> selectedItems;
  protected boolean hasSelection;
  protected AppListAdapter adapter;
  protected RecyclerView recyclerView;
  private String queryText;
  /**
   * At most one load is tracked here; requestLoad() cancels the previous task before starting
   * another, and onDestroy() cancels the last one.
   */
  private AsyncTask<Void, Void, ItemHolder> loadTask;
  private TextView loadingText;
  private SearchView searchView;
  private TextView filterText;
  private TextView sortText;
  private TextView multipleActionsText;
  private TextView multipleCountText;
  private AppBarLayout appBarLayout;
  private View loadingLayout;
  private SwipeRefreshLayout refreshLayout;
  private ViewFlipper viewFlipper;
  private boolean allSelected;
  private boolean refreshing;
  private LinePopupWindow actionPopup;
  /**
   * The item toggled most recently, used by updateAfterLoad() to scroll back to it after a batch
   * reload.
   */
  private SelectableItem lastSelectedItem;
  /**
   * True from requestLoad() until onPostExecute(); while it is set, the filter, sort and
   * multiple-action menus refuse to open.
   */
  private boolean loadingData;
  private ImageButton advanceSearchButton;
  private ImageButton selectAllButton;

  protected String getLoadingText() {
    return getString(R.string.loading);
  }

  protected CharSequence getSearchHint() {
    return null;
  }

  @SuppressLint("ClickableViewAccessibility")
  protected void initViews() {
    appBarLayout = findViewById(R.id.app_bar_layout);
    loadingText = findViewById(R.id.tv_loading);
    loadingText.setText(getLoadingText());
    searchView = findViewById(R.id.search_view);
    advanceSearchButton = findViewById(R.id.ib_search_advance);

    searchView.setQueryHint(getSearchHint());

    // The SearchView's inner text field is looked up by id and recolored only if that id resolves
    // to a view.
    TextView textView = searchView.findViewById(R.id.search_src_text);
    if (textView != null) {
      int textColor = 0xDDFFFFFF;
      int hintTextColor = 0x40FFFFFF;
      textView.setTextColor(textColor);
      textView.setHintTextColor(hintTextColor);
    }

    viewFlipper = findViewById(R.id.view_switcher);
    filterText = findViewById(R.id.tv_filter);
    sortText = findViewById(R.id.tv_sort);
    multipleActionsText = findViewById(R.id.tv_multiple_actions);
    loadingLayout = findViewById(R.id.layout_loading);
    refreshLayout = findViewById(R.id.refresh_layout);

    recyclerView = findViewById(R.id.recycler_view);

    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
    // When scrolling stops, visible ad holders are refreshed first, then the state goes to
    // onListScrollStateChanged(), which by default forwards it to the adapter.
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          refreshVisibleHolders();
        }

        BaseListFragment.this.onListScrollStateChanged(newState);
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
      }
    });

    // The adapter always gets this fragment as its item listener, but as select listener only when
    // supportsMultiSelect() is overridden to return true.
    adapter = new AppListAdapter();
    adapter.setItemListener(this);

    if (supportsMultiSelect()) {
      adapter.setSelectListener(this);
    }

    adapter.setPlaceholder(createFooter());

    recyclerView.setAdapter(adapter);

    // Needs filterText and sortText bound above; both labels come from getFilterLabel() and
    // getSortLabel(), which return null unless overridden.
    refreshHeaderText();

    selectAllButton = findViewById(R.id.ib_select_all);
    multipleCountText = findViewById(R.id.tv_multiple_count);
  }

  /**
   * True in batch mode and in a search started from batch mode, so searching keeps multi-select;
   * for example startSearch() while in mode 5 requests mode 6.
   */
  public boolean isMultiSelectMode() {
    return loadMode == WHAT_LOAD_BATCH || loadMode == WHAT_LOAD_SEARCH_BATCH;
  }

  public boolean isSearchMode() {
    return loadMode == WHAT_LOAD_SEARCH || loadMode == WHAT_LOAD_SEARCH_BATCH;
  }

  public boolean isRefreshing() {
    return refreshing;
  }

  /**
   * Returns whether an open popup was dismissed, so a caller such as a back-press handler can stop
   * there.
   */
  public boolean closeActionPopup() {
    if (actionPopup != null && actionPopup.isShowing()) {
      actionPopup.dismiss();
      return true;
    }

    return false;
  }

  /**
   * Leaving a search started from multi-select returns to the multi-select bar and reloads the
   * full list in batch mode; any other case goes back to the list through showContent(), which
   * also reloads.
   */
  public void handleCancel() {
    if (loadMode == WHAT_LOAD_SEARCH_BATCH) {
      enterMultiSelect();
      requestLoad(WHAT_LOAD_BATCH);
    }
    else {
      showContent();
    }
  }

  /**
   * Runs on the load task's background thread, so getItems() overrides must not touch views.
   */
  protected ItemHolder buildLoadResult() {
    ItemHolder itemHolder = new ItemHolder();
    itemHolder.addItems(getItems());
    return itemHolder;
  }

  protected abstract List<? extends SelectableItem> getItems();

  /**
   * Runs on the main thread before the background work; searches skip the loading overlay so the
   * list stays visible while typing.
   */
  protected void onLoadStart() {
    if (!isSearchMode()) {
      showLoading();
    }
  }

  public void clearSearchFocus() {
    if (searchView != null && searchView.isFocused()) {
      searchView.clearFocus();
    }

    hideKeyboard();
  }

  protected void reloadData() {
    requestLoad(WHAT_LOAD);
  }

  public void refreshHeaderText() {
    filterText.setText(getFilterLabel());
    sortText.setText(getSortLabel());
  }

  public void scrollToTop() {
    if (recyclerView != null) {
      recyclerView.scrollToPosition(0);
    }
  }

  protected void bindListeners() {
    refreshLayout.setOnRefreshListener(this);
    // Every keystroke starts a new search, and requestLoad() cancels the search before it; submit
    // returns false so the SearchView keeps its default handling.
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextChange(String query) {
        startSearch(query);
        return true;
      }

      @Override
      public boolean onQueryTextSubmit(String s) {
        return false;
      }
    });

    advanceSearchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AdvancedSearchDialog dialog = new AdvancedSearchDialog();
        // The fragment is passed to setSearchListener() only when it implements SearchListener.
        if (BaseListFragment.this instanceof AdvancedSearchDialog.SearchListener) {
          dialog.setSearchListener((AdvancedSearchDialog.SearchListener) BaseListFragment.this);
        }

        searchView.clearFocus();
        dialog.show(getFragmentManager(), AdvancedSearchDialog.class.getSimpleName());
      }
    });

    filterText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showFilterMenu();
      }
    });

    sortText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showSortMenu();
      }
    });

    multipleActionsText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showMultipleActionsMenu();
      }
    });

    View button = findViewById(R.id.ib_cancel);
    if (button != null) {
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          resetToList();
          setLoadMode(WHAT_IDLE);
        }
      });
    }

    if (selectAllButton != null) {
      selectAllButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // updateSelectAllIcon() flips allSelected before the branch, so the branch acts on the
          // new state: the first press from false selects every item, the next clears them.
          updateSelectAllIcon(!allSelected);
          if (allSelected) {
            selectAll();
          }
          else {
            deselectAll();
          }
        }
      });
    }
  }

  /**
   * Builds a numbered list of the selected items and hands it to MailComposer; a null adapter does
   * nothing and an empty selection shows a toast instead.
   */
  protected void shareSelectedLinks() {
    if (adapter == null) {
      return;
    }

    final List<SelectableItem> selectedItems = adapter.getSelectedItems();
    if (!AppUtils.isNotEmpty(selectedItems)) {
      Toast.makeText(getContext(), getString(R.string.msg_no_selected_items), Toast.LENGTH_SHORT).show();
      return;
    }

    // With a system app in the selection the mail is composed only after the user confirms the
    // dialog; a null result from formatNumberedList() composes nothing on either path.
    final ApkUtils apkUtils = new ApkUtils();
    // Prompt if list contains system app
    if (apkUtils.containsSystemApp(selectedItems)) {
      ((BaseActivity) getActivity()).showDialog(getString(R.string.msg_confirm_share_system_app_link),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              String links = apkUtils.formatNumberedList(selectedItems);
              if (links != null) {
                new MailComposer().compose(getContext(), links);
              }
            }
          });
    }
    else {
      String links = apkUtils.formatNumberedList(selectedItems);
      if (links != null) {
        new MailComposer().compose(getContext(), links);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancelling here keeps a finished load from running onPostExecute() on a destroyed fragment,
    // since a cancelled AsyncTask calls onCancelled() instead.
    cancelLoadTask();
  }

  protected void showLoading() {
    if (loadingLayout != null) {
      loadingLayout.setVisibility(View.VISIBLE);
    }
  }

  protected boolean supportsMultiSelect() {
    return false;
  }

  @Override
  public void onPause() {
    super.onPause();
    if (searchView != null) {
      searchView.clearFocus();
    }
  }

  public void showContent() {
    showResult(false, true);
  }

  /**
   * The flipper's third child is the multi-select bar; with fewer than three children the mode
   * stays unchanged, so a following handleItemClick() selects nothing. Refresh and header
   * scrolling are turned off while selecting.
   */
  protected void enterMultiSelect() {
    if (viewFlipper.getChildCount() < 3) {
      return;
    }

    setLoadMode(WHAT_LOAD_BATCH);

    viewFlipper.setDisplayedChild(2);
    searchView.clearFocus();
    hideKeyboard();
    appBarLayout.setExpanded(true, true);
    refreshLayout.setEnabled(false);
    setScrollEnabled(false);
  }

  /**
   * Child 1 holds the search bar. The current query is run again at once, so reopening search with
   * text left in it shows matching results.
   */
  public void showSearch() {
    viewFlipper.setDisplayedChild(1);
    searchView.setIconifiedByDefault(false);
    searchView.setFocusable(true);
    searchView.setFocusableInTouchMode(true);
    searchView.requestFocus();
    toggleKeyboard();

    appBarLayout.setExpanded(true, true);
    refreshLayout.setEnabled(false);

    onQueryChanged(searchView != null ? searchView.getQuery().toString() : "");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Views are bound first so the listeners set in bindListeners() find non-null fields.
    rootView = inflater.inflate(R.layout.fragment_with_freshable_list_and_toolbar, container, false);

    initViews();
    bindListeners();

    return rootView;
  }

  /**
   * Mirrors an item's selected flag into selectedItems: a selected item is appended even if
   * already listed, and a deselected one has one occurrence removed. A null item only makes sure
   * the list exists.
   */
  public void updateSelection(SelectableItem item) {
    if (selectedItems == null) {
      selectedItems = new ArrayList<>();
    }

    if (item == null) {
      return;
    }

    if (item.isSelected()) {
      selectedItems.add(item);
    }
    else {
      selectedItems.remove(item);
    }

    hasSelection = AppUtils.isNotEmpty(selectedItems);
  }

  /**
   * The placeholder set by createFooter() then stands as the only row.
   */
  protected void showEmpty(ItemHolder itemHolder) {
    adapter.clear();
    adapter.setPlaceholderOnly();
  }

  public void onActionItemClicked(ActionItem item) {

  }

  /**
   * Does nothing in WHAT_IDLE mode. Otherwise shows the list bar (child 0), re-enables
   * pull-to-refresh and reloads when reload is true.
   */
  public void showResult(boolean resetSearch, boolean reload) {
    if (getLoadMode() == WHAT_IDLE) {
      return;
    }

    viewFlipper.setDisplayedChild(0);
    searchView.clearFocus();
    hideKeyboard();
    appBarLayout.setExpanded(true, true);
    refreshLayout.setEnabled(true);

    if (getActivity() instanceof MainActivity2) {
      ((MainActivity2) getActivity()).setSearchIcon(1);
    }

    if (reload) {
      reloadData();
    }
  }

  /**
   * Outside multi-select the click is not consumed, so the caller's default handling runs.
   */
  @Override
  public boolean onItemClick(View view, BaseViewHolder itemHolder) {
    if (isMultiSelectMode()) {
      return handleItemClick(view, itemHolder);
    }

    return false;
  }

  protected ItemHolder loadSearchResult(String query) {
    ItemHolder itemHolder = new ItemHolder();
    itemHolder.addItems(searchItems(query));

    return itemHolder;
  }

  // Inserts an empty placeholder item wherever AppUtils.isMilestone asks for one
  protected List<? extends SelectableItem> insertSpacers(List<? extends SelectableItem> list) {
    // A null or empty list is returned as given; otherwise a new list is built and the input is
    // left unchanged.
    if (list == null || list.size() < 1) {
      return list;
    }

    List<SelectableItem> newList = new ArrayList<>();
    // count is the 1-based number of real items copied so far and spacerCount the number of
    // spacers added; both go to AppUtils.isMilestone after each item, and a spacer goes right
    // after the item that triggered it.
    int count = 0;
    int spacerCount = 0;
    for (SelectableItem item : list) {
      newList.add(item);
      count++;
      if (AppUtils.isMilestone(count, spacerCount)) {
        AppItem spacer = new AppItem();
        spacer.setAppName("");
        spacer.setPackageName("");
        spacer.mark();
        spacer.setLimit(100);
        newList.add(spacer);
        spacerCount++;
      }
    }

    return newList;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Starts the initial load in WHAT_NONE mode; until it finishes, requestLoad() drops every
    // other request.
    requestLoad(WHAT_NONE);
  }

  protected void onLoadResult(ItemHolder itemHolder) {
    // Runs on the main thread; the loading overlay is hidden however the load ended.
    if (loadingLayout.getVisibility() == View.VISIBLE) {
      loadingLayout.setVisibility(View.GONE);
    }

    // A null holder or one without items shows the empty placeholder and a count of 0.
    if (itemHolder != null && itemHolder.hasItems()) {
      adapter.setItems(itemHolder.getItems());
      updateAfterLoad();
      updateFilterText(countItems(adapter.getItems()));
    }
    else {
      showEmpty(itemHolder);
      updateFilterText(0);
    }

    // Clears both the fragment flag and the swipe spinner, ending a pull-to-refresh started in
    // onRefresh().
    refreshing = false;
    if (refreshLayout.isRefreshing()) {
      refreshLayout.setRefreshing(false);
    }
  }

  protected int countItems(List<? extends SelectableItem> items) {
    if (AppUtils.isNotEmpty(items)) {
      return items.size();
    }

    return 0;
  }

  @Override
  public boolean onItemLongClick(View view, BaseViewHolder itemHolder) {
    // The long press is always consumed. Only in WHAT_IDLE does it open multi-select and toggle
    // the pressed item as the first selection.
    if (isIdle()) {
      enterMultiSelect();
      handleItemClick(view, itemHolder);
    }
    return true;
  }

  protected List<? extends SelectableItem> searchItems(String query) {
    return null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Toggles the item, resets the select-all icon so the next press selects all, updates the count
   * and redraws just that row. In search-batch mode the change is also recorded in selectedItems.
   */
  protected boolean handleItemClick(View view, BaseViewHolder itemHolder) {
    if (isMultiSelectMode()) {
      SelectableItem item = itemHolder.getItem();
      if (item != null) {
        updateSelectAllIcon(false);
        item.setSelected(!item.isSelected());
        updateSelectedCount();
        adapter.notifyItemChanged(itemHolder.getAdapterPosition());
        lastSelectedItem = item;
        if (getLoadMode() == WHAT_LOAD_SEARCH_BATCH) {
          updateSelection(item);
        }

        return true;
      }
    }

    return false;
  }

  public void onQueryChanged(String query) {
    startSearch(query);
  }

  protected String getItemCountText(int count) {
    return null;
  }

  @Override
  public void onRefresh() {
    // Marks a pull-to-refresh and reloads in WHAT_NONE mode, which blocks other requests until the
    // result arrives and the mode becomes WHAT_IDLE.
    refreshing = true;
    requestLoad(WHAT_NONE);
  }

  protected void startSearch(String query) {
    // Stored for the background task, which reads queryText when it runs, not when it is created.
    queryText = query;
    requestLoad(isMultiSelectMode()? WHAT_LOAD_SEARCH_BATCH : WHAT_LOAD_SEARCH);
  }

  protected void onListScrollStateChanged(int state) {
    if (adapter != null) {
      adapter.onListScrollStateChanged();
    }
  }

  @SuppressLint("StaticFieldLeak")
  protected void requestLoad(final int mode) {
    // Requests are dropped while an initial or refresh load runs. Example: typing during a refresh
    // stores the query in queryText but starts no search.
    if (getLoadMode() == WHAT_NONE) {
      Log.d("ContentValues", "requestLoadData() called with: loadMode = [" + mode +
          "]. Request ignored. We are in INIT MODE");
      return;
    }

    // The mode is set before the task starts, so onLoadStart(), onPostExecute() and the mode
    // checks all see the new mode.
    setLoadMode(mode);

    cancelLoadTask();

    loadingData = true;

    loadTask = new AsyncTask<Void, Void, ItemHolder>() {
      @Override
      protected ItemHolder doInBackground(Void... params) {
        // Uses the mode captured for this task rather than the field, so a later mode change does
        // not redirect it.
        if (mode == WHAT_LOAD_SEARCH || mode == WHAT_LOAD_SEARCH_BATCH) {
          return loadSearchResult(queryText);
        }

        return buildLoadResult();
      }

      @Override
      protected void onPostExecute(ItemHolder itemsHolder) {
        loadingData = false;
        // A result arriving after the fragment is detached is dropped without touching views.
        if (!isAdded()) {
          return;
        }
        onLoadResult(itemsHolder);
        loadTask = null;

        // After a WHAT_NONE load the mode becomes WHAT_IDLE and showResult() is called; with the
        // mode now idle it returns at once.
        if (loadMode == WHAT_NONE) {
          setLoadMode(WHAT_IDLE);
          showResult(true, false);
        }
      }

      @Override
      protected void onPreExecute() {
        onLoadStart();
      }
    };

    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void cancelLoadTask() {
    if (loadTask != null && !loadTask.isCancelled()) {
      loadTask.cancel(true);
    }
  }

  public int getLoadMode() {
    return loadMode;
  }

  protected void setLoadMode(int loadMode) {
    this.loadMode = loadMode;
  }

  /**
   * Counts selected flags across all adapter items rather than using selectedItems, which only
   * tracks search-batch toggles.
   */
  private int countSelected() {
    List<? extends SelectableItem> items = adapter.getItems();
    int count = 0;
    if (AppUtils.isNotEmpty(items)) {
      for (SelectableItem item : items) {
        if (item.isSelected()) {
          count++;
        }
      }
    }

    return count;
  }

  /**
   * Only writes in WHAT_LOAD or WHAT_NONE mode, so search results leave the previous count shown.
   * The label, size and getItemCountText(size) fill the format string.
   */
  protected void updateFilterText(int size) {
    if (isLoadingMode()) {
      filterText.setText(getString(R.string.filter_item_count_,
          getFilterLabel(),
          size,
          getItemCountText(size)));
    }
  }

  /**
   * Walks only the views currently attached, calling onNoAd() on each ad holder among them.
   */
  private void refreshVisibleHolders() {
    int count = recyclerView.getChildCount();
    for (int i = 0; i < count; i++) {
      View view = recyclerView.getChildAt(i);
      RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
      if (holder instanceof NativeAdViewHolder) {
        ((NativeAdViewHolder) holder).onNoAd();
      }
    }
  }

  /**
   * The adapter is notified only when it has items.
   */
  private void clearSelection() {
    List<? extends SelectableItem> items = adapter.getItems();
    if (AppUtils.isNotEmpty(items)) {
      for (SelectableItem item : items) {
        if (item.isSelected()) {
          item.setSelected(false);
        }
      }

      adapter.notifyDataSetChanged();
    }
  }

  /**
   * A null adapter does nothing and an empty selection shows a toast; otherwise the items go to
   * the file-saver screen with the zip flag.
   */
  protected void saveSelected(boolean zip) {
    if (adapter == null) {
      return;
    }

    final List<SelectableItem> selectedItems = adapter.getSelectedItems();
    if (!AppUtils.isNotEmpty(selectedItems)) {
      Toast.makeText(getContext(), getString(R.string.msg_no_selected_items), Toast.LENGTH_SHORT).show();
      return;
    }

    openBatchActivity(selectedItems, zip);
  }

  protected void shareItems(boolean zip) {
    if (adapter == null) {
      return;
    }

    final List<SelectableItem> selectedItems = adapter.getSelectedItems();
    if (!AppUtils.isNotEmpty(selectedItems)) {
      Toast.makeText(getContext(), getString(R.string.msg_no_selected_items), Toast.LENGTH_SHORT).show();
      return;
    }

    if (!zip) {
      shareSelected(selectedItems);
    }
  }

  /**
   * The target activity comes from the application's ScreenRegistry; without an activity or
   * registry nothing starts. The items are passed as a parcelable ArrayList, so the list must be
   * an ArrayList instance at run time.
   */
  private void openBatchActivity(List<? extends SelectableItem> items, boolean zip) {
    if (getActivity() == null) {
      return;
    }

    ScreenRegistry screenRegistry = ((MyApkApplication) getActivity().getApplication()).getScreenRegistry();
    if (screenRegistry == null) {
      return;
    }

    Intent intent = new Intent(getActivity(), screenRegistry.getFileSaverClass());
    intent.putExtra("com.jallevia.myapk.fwa.intent.data.zip", zip);
    intent.putExtra("com.jallevia.myapk.fwa.intent.data.is_batch", true);
    intent.putParcelableArrayListExtra("com.jallevia.myapk.fwa.intent.data.app_items", (ArrayList) items);
    startActivity(intent);
  }

  private void selectAll() {
    setAllSelected(true);
  }

  private void showFilterMenu() {
    if (loadingData) {
      // The menu is blocked while a load is running. Only one actionPopup is shown at a time, and
      // closeActionPopup() dismisses it.
      return;
    }

    List<ActionItem> items = getFilterOptions();
    if (!AppUtils.isNotEmpty(items)) {
      return;
    }

    // A popup already showing blocks a second one; otherwise actionPopup is pointed at the new
    // popup so closeActionPopup() can dismiss it.
    if (actionPopup != null && actionPopup.isShowing()) {
      return;
    }

    actionPopup = new LinePopupWindow(getContext());
    actionPopup.setOnActionItemClickedListener(new OnActionItemClickListener() {
      @Override
      public void onItemClick(int position, ActionItem item) {
        onActionItemClicked(item);
      }
    });
    actionPopup.showFromActivity(filterText, items);
  }

  private void showMultipleActionsMenu() {
    if (loadingData) {
      return;
    }

    // Items come from getMultipleActions().
    List<ActionItem> items = getMultipleActions();
    if (!AppUtils.isNotEmpty(items)) {
      return;
    }

    if (actionPopup != null && actionPopup.isShowing()) {
      return;
    }

    actionPopup = new LinePopupWindow(getContext());
    actionPopup.setOnActionItemClickedListener(new OnActionItemClickListener() {
      @Override
      public void onItemClick(int position, ActionItem item) {
        onActionItemClicked(item);
      }
    });
    actionPopup.showFromActivity(multipleActionsText, items);
  }

  /**
   * Only selected AppItem entries add a file URI, built from each app's source directory by
   * StorageUtils. If no activity handles ACTION_SEND_MULTIPLE, a toast is shown instead of
   * starting one.
   */
  private void shareSelected(List<? extends SelectableItem> items) {
    ArrayList<Uri> fileUris = new ArrayList<>();
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
    intent.setType("*/*");

    for (SelectableItem item: items) {
      if (item.isSelected() && item instanceof AppItem) {
        AppItem appItem = (AppItem) item;
        Uri uri = StorageUtils.getFileUri(getContext(), appItem.getSourceDir());
        fileUris.add(uri);
      }
    }

    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);

    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
      startActivity(intent);
    }
    else {
      Toast.makeText(getContext(), getString(R.string.toast_no_app), Toast.LENGTH_SHORT).show();
    }
  }

  public List<ActionItem> getFilterOptions() {
    return null;
  }

  private void showSortMenu() {
    if (loadingData) {
      return;
    }

    // Items come from getSortOptions(). The sort label is refreshed after the subclass handles
    // the choice.
    List<ActionItem> items = getSortOptions();
    if (!AppUtils.isNotEmpty(items)) {
      return;
    }

    if (actionPopup != null && actionPopup.isShowing()) {
      return;
    }

    actionPopup = new LinePopupWindow(getContext());
    actionPopup.setOnActionItemClickedListener(new OnActionItemClickListener() {
      @Override
      public void onItemClick(int position, ActionItem item) {
        onActionItemClicked(item);
        updateSortText();
      }
    });
    actionPopup.showFromActivity(sortText, items);
  }

  public List<ActionItem> getMultipleActions() {
    return null;
  }

  public List<ActionItem> getSortOptions(){
    return null;
  }

  /**
   * True for WHAT_LOAD and WHAT_NONE; because WHAT_IDLE has the same value as WHAT_LOAD, idle
   * counts as well.
   */
  protected boolean isLoadingMode() {
    return getLoadMode() == WHAT_LOAD || getLoadMode() == WHAT_NONE;
  }

  protected boolean isIdle() {
    return getLoadMode() == WHAT_IDLE;
  }

  private void deselectAll() {
    setAllSelected(false);
  }

  public void clearSelectedItems() {
    if (selectedItems != null) {
      selectedItems.clear();
    }
  }

  private void updateSelectedCount() {
    int count = countSelected();
    multipleCountText.setText(getString(R.string.selected_, count));
  }

  private void updateSortText() {
    sortText.setText(getSortLabel());
  }

  public String getFilterLabel() {
    return null;
  }

  public String getSortLabel() {
    return null;
  }

  protected DetailItem createFooter() {
    DetailItem item = new DetailItem();
    item.setSubtitle(getString(R.string.msg_empty));

    return item;
  }

  /**
   * Applies the flag to every adapter item and redraws all rows when there are any, then updates
   * the count text in either case.
   */
  private void setAllSelected(boolean allSelected) {
    List<? extends SelectableItem> items = adapter.getItems();
    if (AppUtils.isNotEmpty(items)) {
      for (SelectableItem item : items) {
        item.setSelected(allSelected);
      }

      adapter.notifyDataSetChanged();
    }

    updateSelectedCount();
  }

  /**
   * Only in batch mode: scrolls to the last toggled item if it is still in the new list (indexOf
   * above -1) and refreshes the count.
   */
  protected void updateAfterLoad() {
    if (loadMode == WHAT_LOAD_BATCH) {
      if (lastSelectedItem != null) {
        int position = adapter.indexOf(lastSelectedItem);
        if (position > -1) {
          recyclerView.getLayoutManager().scrollToPosition(position);
        }
      }

      updateSelectedCount();
    }
  }

  /**
   * Leaves search or multi-select for the plain list: clears selection flags in the adapter,
   * empties selectedItems, and reloads only if hasSelection was set by a search-batch toggle.
   */
  public void resetToList() {
    setLoadMode(WHAT_IDLE);
    viewFlipper.setDisplayedChild(0);
    searchView.clearFocus();
    hideKeyboard();
    appBarLayout.setExpanded(true, true);
    refreshLayout.setEnabled(true);
    setScrollEnabled(true);
    clearSelection();
    clearSelectedItems();

    if (hasSelection) {
      reloadData();
      hasSelection = false;
    }
  }

  /**
   * Returns early when the state is unchanged, so the icon resource is set only on a real change.
   */
  private void updateSelectAllIcon(boolean allSelected) {
    if (this.allSelected == allSelected) {
      return;
    }

    selectAllButton.setImageResource(allSelected ?
        R.drawable.ic_select_all_white_24dp :
        R.drawable.ic_unselect_all_white_24dp);
    this.allSelected = allSelected;
  }

  /**
   * Applies only when the flipper's layout params are AppBarLayout ones; 0 clears all scroll flags
   * so the bar stays fixed while selecting.
   */
  public void setScrollEnabled(boolean enabled) {
    if (viewFlipper != null) {
      ViewGroup.LayoutParams params = viewFlipper.getLayoutParams();
      if (params instanceof AppBarLayout.LayoutParams) {
        ((AppBarLayout.LayoutParams) params).setScrollFlags(enabled ? 5 : 0);
        viewFlipper.requestLayout();
      }
    }
  }

  /**
   * Sets only the flag read by isRefreshing(); the swipe spinner is left as it is.
   */
  public void setRefreshing(boolean refreshing) {
    this.refreshing = refreshing;
  }

}

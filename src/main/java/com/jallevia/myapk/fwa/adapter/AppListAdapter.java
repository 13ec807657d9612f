/*
 * Backs a RecyclerView with one mutable list of SelectableItem rows, where each item's getLimit()
 * value is its view type and decides which holder class and layout onCreateViewHolder inflates.
 * Insert, append, remove and replace methods edit that list, then send the narrowest change notice
 * they can, and fall back to a full refresh when the placeholder path is taken. An empty result
 * shows a single DetailItem placeholder: either the one given to setPlaceholder or a default built
 * by createPlaceholder. Both listeners are passed to holders only when the holders are created, so
 * set them before rows are first laid out.
 */
package com.jallevia.myapk.fwa.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jallevia.myapk.fwa.adapter.holder.AddHolder;
import com.jallevia.myapk.fwa.adapter.holder.AppGridHolder;
import com.jallevia.myapk.fwa.adapter.holder.AppItemHolder;
import com.jallevia.myapk.fwa.adapter.holder.AppListHolder;
import com.jallevia.myapk.fwa.adapter.holder.BaseViewHolder;
import com.jallevia.myapk.fwa.adapter.holder.ConstraintHolder;
import com.jallevia.myapk.fwa.adapter.holder.ContentViewHolder;
import com.jallevia.myapk.fwa.adapter.holder.FileViewHolder;
import com.jallevia.myapk.fwa.adapter.holder.NativeAdViewHolder;
import com.jallevia.myapk.fwa.model.DetailItem;
import com.jallevia.myapk.fwa.model.SelectableItem;
import com.jallevia.myapk.storage.AppUtils;
import com.bluefile.yun.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Created lazily by ensureList or clearOrCreateList and then kept, so the reference getItems
     * returns stays live across clear and setItems.
     */
    private List<SelectableItem> items;
    private DetailItem placeholder;
    private BaseViewHolder.OnItemClickListener itemListener;
    private BaseViewHolder.OnItemLongClickListener selectListener;

    private void ensureList() {
        if (items == null) {
            items = new ArrayList<>();
        }
    }

    private void clearOrCreateList() {
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
    }

    @Override
    public int getItemCount() {
        // A list that was never created counts as zero rows.
        return items != null ? items.size() : 0;
    }

    /**
     * Compares with equals, not identity, and returns the first match; a null item or an empty
     * list gives -1.
     */
    public int indexOf(SelectableItem item) {
        if (item != null) {
            if (AppUtils.isNotEmpty(items)) {
                for (int i = 0; i < items.size(); i++) {
                    if (item.equals(items.get(i))) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Public and non-final, so a subclass can supply its own default; ensurePlaceholder calls it
     * with an empty title when no placeholder was set.
     */
    public DetailItem createPlaceholder(String title) {
        return new DetailItem(title);
    }

    public void setItemListener(BaseViewHolder.OnItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setSelectListener(BaseViewHolder.OnItemLongClickListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Called by the list on every scroll-state change. Rows start no work that depends on the
     * scroll state, so there is nothing to pause or resume here.
     */
    public void onListScrollStateChanged() {
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        // Lets the holder drop work tied to its old item before the view is reused, such as the
        // thumbnail loads the app holders cancel.
        holder.onRecycled();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Holders read everything they show from the item; position must be below getItemCount().
        holder.setItem(items.get(position));
    }

    public void setPlaceholder(DetailItem placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * Wraps the one item so it follows insertItems' rules, including landing after index rather
     * than at it.
     */
    public void insertItem(SelectableItem item, int index) {
        List<SelectableItem> data = new ArrayList<>();
        data.add(item);

        insertItems(data, index);
    }

    public void appendItems(List<? extends SelectableItem> data) {
        ensureList();

        // Copies the references into the adapter's own list and announces only the new tail, e.g.
        // 3 rows plus 2 items notifies start 3, count 2.
        if (AppUtils.isNotEmpty(data)) {
            int pos = items.size();
            int count = data.size();
            items.addAll(data);
            notifyItemRangeInserted(pos, count);
        } else {
            // Nothing to add: an empty list gets the placeholder, and a full refresh goes out
            // either way.
            ensurePlaceholder();
            notifyDataSetChanged();
        }
    }

    // inserts after the given position; a negative position inserts at the start
    public void insertItems(List<? extends SelectableItem> data, int index) {
        ensureList();

        // Clamping to -1 makes index + 1 equal 0 for any negative input.
        if (index < 0) {
            index = -1;
        }

        // An index at or past the last row goes to appendItems, so a stale large index still
        // inserts at the end.
        if (index >= items.size()) {
            appendItems(data);
        } else {
            if (AppUtils.isNotEmpty(data)) {
                int count = data.size();
                // e.g. with 4 rows and index 1, the data starts at position 2 and the notice
                // covers that range.
                items.addAll(index + 1, data);
                notifyItemRangeInserted(index + 1, count);
            } else {
                // The list has rows here except when index is -1 on an empty list, the only case
                // where ensurePlaceholder adds anything.
                ensurePlaceholder();
                notifyDataSetChanged();
            }

        }
    }

    @Override
    public int getItemViewType(int position) {
        // The returned code must be one that onCreateViewHolder switches on.
        return items.get(position).getLimit();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        BaseViewHolder holder;

        // Each code maps to one holder class and layout; the click listener is fixed now, so a
        // later setItemListener does not reach rows already created.
        switch (viewType) {
            case 1: {
                holder = new AppListHolder(itemListener, inflater.inflate(R.layout.holder_app_list_small, parent, false));
                break;
            }

            case 20: {
                holder = new AppGridHolder(itemListener, inflater.inflate(R.layout.holder_app_grid, parent, false));
                break;
            }
            case 1210: {
                holder = new AddHolder(itemListener, inflater.inflate(R.layout.holder_advanced_search_add, parent, false));
                break;
            }

            case 10000: {
                holder = new ContentViewHolder(itemListener, inflater.inflate(R.layout.holder_empty, parent, false));
                break;
            }
            case 1200: {
                holder = new ConstraintHolder(itemListener, inflater.inflate(R.layout.holder_advanced_search_constrain, parent, false));
                break;
            }
            case 1100: {
                holder = new FileViewHolder(itemListener, LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_scan_folder, parent, false));
                break;
            }
            case 100: {
                holder = new NativeAdViewHolder(itemListener, inflater.inflate(R.layout.holder_fb_native_small, parent, false));
                break;
            }
            case 500: {
                holder = new AppItemHolder(itemListener, inflater.inflate(R.layout.holder_apk_list_small, parent, false));
                break;
            }
            default: {
                holder = null;
                break;
            }
        }

        if (holder != null) {
            // The long-click listener is likewise captured at creation time.
            holder.setOnItemLongClickListener(selectListener);
        }

        return holder;
    }

    // refreshes the row that shows the item; the list itself is left unchanged
    public void refreshItem(SelectableItem item) {
        // Goes through indexOf, so an equal but different instance still finds its row; no match
        // does nothing.
        int index = indexOf(item);

        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    public boolean removeItemsIfPresent(List<? extends SelectableItem> data) {
        if (AppUtils.isNotEmpty(items) && AppUtils.isNotEmpty(data)) {
            // pos is the current element's index in the list as it stands after earlier removals,
            // so it advances only for kept items; e.g. removing A and C from [A, B, C] notifies 0
            // then 1.
            int pos = 0;
            Iterator<SelectableItem> iterator = items.iterator();

            while (iterator.hasNext()) {
                if (data.contains(iterator.next())) {
                    iterator.remove();
                    notifyItemRemoved(pos);
                } else {
                    pos++;
                }
            }

            // True whenever both lists were non-empty, whether or not anything matched.
            return true;
        }

        return false;
    }

    public void setItems(List<? extends SelectableItem> data) {
        // List.equals compares element by element, so an equal list skips all work and notices;
        // null or empty data goes to setPlaceholderOnly.
        if (data == null || !data.equals(items)) {
            if (AppUtils.isNotEmpty(data)) {
                clearOrCreateList();
                items.addAll(data);
                notifyDataSetChanged();

            } else {
                setPlaceholderOnly();
            }
        }
    }

    /**
     * Each item goes through refreshItem, so matching rows are refreshed and the list contents
     * stay.
     */
    public void refreshItems(List<? extends SelectableItem> data) {
        // Does nothing if either list is empty.
        if (AppUtils.isNotEmpty(data) && AppUtils.isNotEmpty(items)) {
            for (SelectableItem item : data) {
                refreshItem(item);
            }
        }
    }

    public void clear() {
        // Leaves the list empty with no placeholder; setPlaceholderOnly is the call that shows the
        // empty state.
        if (items != null) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * True only if every row has that view type; an empty or missing list gives false.
     */
    public boolean isAllViewType(int type) {
        if (AppUtils.isNotEmpty(items)) {
            for (SelectableItem item : items) {
                if (item.getLimit() != type) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the live list, not a copy; changing it without a notify call leaves the view out of
     * step.
     */
    public List<SelectableItem> getItems() {
        return items;
    }

    public void removeItemAt(int index) {
        // An empty list and an out-of-range index both return without a notice.
        if (!AppUtils.isNotEmpty(items)) {
            return;
        }

        if (index < 0 || index >= items.size()) {
            return;
        }

        items.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Null for a missing or empty list; an empty list when rows exist but none is selected.
     */
    public List<SelectableItem> getSelectedItems() {
        if (AppUtils.isNotEmpty(items)) {
            List<SelectableItem> list = new ArrayList<>();

            for (SelectableItem item : items) {
                if (item.isSelected()) {
                    list.add(item);
                }
            }

            return list;
        }

        return null;
    }

    public boolean isPlaceholderOnly() {
        // Any single DetailItem counts, not only the instance held in placeholder.
        return AppUtils.isNotEmpty(items) && items.size() == 1 && items.get(0) instanceof DetailItem;
    }

    /**
     * Adds the placeholder only to an empty list and builds a default one through
     * createPlaceholder if none was set. Does not notify; callers must.
     */
    public void ensurePlaceholder() {
        ensureList();

        if (items.size() < 1) {
            if (placeholder == null) {
                placeholder = createPlaceholder("");
            }

            items.add(placeholder);
        }
    }

    public void setPlaceholderOnly() {
        // Unlike ensurePlaceholder this builds no default, so with no placeholder set the list
        // ends up empty; a full refresh is always sent.
        clearOrCreateList();

        if (placeholder != null) {
            items.add(placeholder);
        }

        notifyDataSetChanged();
    }
}

/*
 * Collects selectable items across calls into one list that is created on the first add and reset
 * by a null add.
 */
package com.jallevia.myapk.appinfo;

import com.jallevia.myapk.fwa.model.SelectableItem;

import java.util.ArrayList;
import java.util.List;

public class ItemHolder {
    private List<SelectableItem> items;

    public List<SelectableItem> getItems() {
        // Returns the held list itself, so changes made by the caller show up here.
        return items;
    }

    public boolean hasItems() {
        return items != null && items.size() > 0;
    }

    public void addItems(List<? extends SelectableItem> items) {
        if (items == null) {
            // A null argument discards everything collected so far instead of adding nothing.
            this.items = null;
            return;
        }
        // The list is created lazily, so adding an empty list still makes getItems non-null while
        // hasItems stays false.
        if (this.items == null) {
            this.items = new ArrayList<>();
        }

        this.items.addAll(items);
    }
}

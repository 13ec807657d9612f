package com.jallevia.myapk.fwa.view.popup;

/**
 * Event listener for popup window menu item
 */
public interface OnActionItemClickListener {
    /**
     * id is the item's position in the shown list, not getItemId.
     */
    void onItemClick(final int id, final ActionItem item);
}

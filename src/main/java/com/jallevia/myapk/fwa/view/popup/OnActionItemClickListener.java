package com.jallevia.myapk.fwa.view.popup;

/**
 * Event listener for popup window menu item
 */
public interface OnActionItemClickListener {
    /**
     * position is the item's index in the shown list, not getItemId.
     */
    void onItemClick(final int position, final ActionItem item);
}

/*
 * Holds one menu entry, with an id, a title and an icon given either as a resource id or a
 * Drawable. LinePopupWindow builds one row per entry, shows an id of -1 as a divider, and prefers
 * a positive iconResId over the Drawable.
 */
package com.jallevia.myapk.fwa.view.popup;

import android.graphics.drawable.Drawable;

/**
 * Containing information of popup window item
 */
public class ActionItem {
    private Drawable icon;
    private int iconResId;
    private String title;
    private int itemId;

    /**
     * This constructor leaves itemId and iconResId at 0 and icon and title at null.
     */
    public ActionItem() {

    }

    public ActionItem(final int itemId, final int iconResId, final String title) {
        this.itemId = itemId;
        this.iconResId = iconResId;
        this.title = title;
    }

    public ActionItem(final int itemId, final Drawable icon, final String title) {
        this.itemId = itemId;
        this.icon = icon;
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(final Drawable icon) {
        this.icon = icon;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }
}

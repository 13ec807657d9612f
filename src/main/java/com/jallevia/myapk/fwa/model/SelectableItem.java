/*
 * Contract for parcelable, comparable list items with a title, subtitle, limit and selection flag.
 */
package com.jallevia.myapk.fwa.model;

import android.os.Parcelable;

public interface SelectableItem extends Parcelable, Comparable<SelectableItem>
{
    String getSubtitle();

    int getLimit();

    String getTitle();

    void setSelected(boolean selected);

    boolean isSelected();
}

/*
 * Plain selectable list item holding a title, subtitle, limit and selection flag that can travel
 * through an Android Parcel. writeToParcel and the Parcel constructor must write and read the same
 * fields in the same order. Subclasses append their own fields after calling super.
 */
package com.jallevia.myapk.fwa.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseItem implements SelectableItem
{
    protected String name;
    protected String title;
    protected int sortOrder;
    protected String subtitle;
    /**
     * Returned as is by getLimit here; DetailItem replaces zero or negative values with a default.
     */
    protected int limit;
    private boolean selected;

    public BaseItem()
    {

    }

    @Override
    public String getSubtitle()
    {
        return subtitle;
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    @Override
    public int getLimit()
    {
        return limit;
    }

    @Override
    public int compareTo(SelectableItem o)
    {
        // Every pair compares equal, so a stable sort such as Collections.sort keeps the list
        // order.
        return 0;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    @Override
    public boolean isSelected()
    {
        return selected;
    }

    protected BaseItem(Parcel in)
    {
        name = in.readString();
        title = in.readString();
        sortOrder = in.readInt();
        subtitle = in.readString();
        limit = in.readInt();
        // selected travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        selected = in.readByte() != 0;
    }

    /**
     * Builds only a BaseItem; subclasses declare their own CREATOR so their extra fields are read.
     */
    public static final Parcelable.Creator<BaseItem> CREATOR = new Parcelable.Creator<BaseItem>() {
        @Override
        public BaseItem createFromParcel(Parcel in) {
            return new BaseItem(in);
        }

        @Override
        public BaseItem[] newArray(int size) {
            return new BaseItem[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(name);
        parcel.writeString(title);
        parcel.writeInt(sortOrder);
        parcel.writeString(subtitle);
        parcel.writeInt(limit);
        parcel.writeByte((byte)(selected ? 1 : 0));
    }
}

/*
 * BaseItem with an extra string, shown by ContentViewHolder as the action label, and a default
 * limit.
 */
package com.jallevia.myapk.fwa.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DetailItem extends BaseItem
{
    private String extra;

    public DetailItem()
    {

    }

    protected DetailItem(Parcel in)
    {
        super(in);
        // Read after the base fields because writeToParcel writes it after super.writeToParcel.
        extra = in.readString();
    }

    public static final Parcelable.Creator<DetailItem> CREATOR = new Parcelable.Creator<DetailItem>() {
        @Override
        public DetailItem createFromParcel(Parcel in) {
            return new DetailItem(in);
        }

        @Override
        public DetailItem[] newArray(int size) {
            return new DetailItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        super.writeToParcel(parcel, i);
        parcel.writeString(extra);
    }

    public DetailItem(String note)
    {
        // The note becomes the subtitle, which ContentViewHolder shows as the content text.
        this.subtitle = note;
    }

    @Override
    public int getLimit()
    {
        // Zero or negative means unset: limit 0 yields 10000, limit 50 yields 50.
        return limit > 0? limit : 10000;
    }

    public void setNote(String note)
    {
    }

    public void setExtra(String extra)
    {
        this.extra = extra;
    }

    public String getExtra()
    {
        return extra;
    }
}

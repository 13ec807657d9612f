package com.jallevia.myapk.appinfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable record of one profile. Field order in the Parcel constructor must match
 * writeToParcel.
 */
public class ProfileEntry implements Parcelable {
    private int mode;
    private String title;
    private String subtitle;
    private long lastUsed;
    private boolean enabled;
    private int count;
    private int position;
    private int order;
    private int index;
    private String key;

    public ProfileEntry(){
    }

    protected ProfileEntry(Parcel in) {
        mode = in.readInt();
        title = in.readString();
        subtitle = in.readString();
        lastUsed = in.readLong();
        // The boolean travels as a byte: 1 for true, 0 for false. Any byte other than 1 reads back
        // as false.
        enabled = in.readByte() == 1;
        count = in.readInt();
        position = in.readInt();
        order = in.readInt();
        index = in.readInt();
        key = in.readString();
    }

    public static final Creator<ProfileEntry> CREATOR = new Creator<ProfileEntry>() {
        @Override
        public ProfileEntry createFromParcel(Parcel in) {
            return new ProfileEntry(in);
        }

        @Override
        public ProfileEntry[] newArray(int size) {
            return new ProfileEntry[size];
        }
    };

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mode);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeLong(lastUsed);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeInt(count);
        dest.writeInt(position);
        dest.writeInt(order);
        dest.writeInt(index);
        dest.writeString(key);
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getMode() {
        return mode;
    }

    /**
     * A null key and an empty key both count as having no key.
     */
    public boolean hasKey(){
        return key != null && key.length() > 0;
    }

    public boolean getEnabled() {
        return enabled;
    }
}

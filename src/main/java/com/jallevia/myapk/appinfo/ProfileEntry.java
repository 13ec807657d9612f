/*
 * Holds summary fields for one entry, namely mode, title, subtitle, size, system flag, build type,
 * install state, SDK levels and an optional note, and carries them between components as a
 * Parcelable. Values go in through setters and come out through getters. writeToParcel and the
 * Parcel constructor keep the same field order. buildType, minSdk and targetSdk can be set and are
 * parceled, but this class has no getter for them.
 */
package com.jallevia.myapk.appinfo;

import android.os.Parcel;
import android.os.Parcelable;

public class ProfileEntry implements Parcelable {
    private int mode;
    private String title;
    private String subtitle;
    private long size;
    private boolean system;
    private int buildType;
    private int installState;
    private int minSdk;
    private int targetSdk;
    private String note;

    public ProfileEntry(){
    }

    /**
     * Reads in writeToParcel's order. The boolean travels as a byte, and only the value 1 reads
     * back as true.
     */
    protected ProfileEntry(Parcel in) {
        mode = in.readInt();
        title = in.readString();
        subtitle = in.readString();
        size = in.readLong();
        system = in.readByte() == 1;
        buildType = in.readInt();
        installState = in.readInt();
        minSdk = in.readInt();
        targetSdk = in.readInt();
        note = in.readString();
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

    public void setInstallState(int installState) {
        this.installState = installState;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public void setBuildType(int buildType) {
        this.buildType = buildType;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setMinSdk(int minSdk) {
        this.minSdk = minSdk;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTargetSdk(int targetSdk) {
        this.targetSdk = targetSdk;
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
        dest.writeLong(size);
        // The flag is written as byte 1 or 0 because the reader compares the byte with 1.
        dest.writeByte((byte) (system ? 1 : 0));
        dest.writeInt(buildType);
        dest.writeInt(installState);
        dest.writeInt(minSdk);
        dest.writeInt(targetSdk);
        dest.writeString(note);
    }

    public int getInstallState() {
        return installState;
    }

    public String getTitle() {
        return title;
    }

    public String getNote() {
        return note;
    }

    public long getSize() {
        return size;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getMode() {
        return mode;
    }

    /**
     * A null note and an empty note both count as having no note.
     */
    public boolean hasNote(){
        return note != null && note.length() > 0;
    }

    public boolean isSystem() {
        return system;
    }
}

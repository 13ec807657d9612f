/*
 * Carries the package details of an app report across component boundaries as a Parcelable. It is
 * filled either field by field through its setters or in one step from an AppDetail with copyFrom,
 * and read back through its getters. The Parcel constructor and writeToParcel handle the same
 * eighteen fields in the same order. That shared order is the only link between them, so a field
 * added to one must be added at the same place in the other, or every later value is read into the
 * wrong field.
 */
package com.jallevia.myapk.appinfo;

import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Parcel;
import android.os.Parcelable;

public class AppPackageInfo implements Parcelable {
    private String sourcePath;
    private String appName;
    private String versionName;
    private int versionCode;
    private String packageName;
    private long size;
    private int minSdk;
    private int targetSdk;
    private String[] permissions;
    private ActivityInfo[] activities;
    private ActivityInfo[] receivers;
    private ServiceInfo[] services;
    private ProviderInfo[] providers;
    private Signature[] signatures;
    private String other;
    /**
     * Starts empty, but copyFrom replaces it with the AppDetail value. A null written to the
     * Parcel also reads back as null, so callers of getExtraText cannot count on a non-null
     * string.
     */
    private String extraText = "";
    private String[] extraStrings;
    private int buildType;

    public AppPackageInfo(){

    }

    /**
     * Rebuilds an instance by reading in writeToParcel's order. createStringArray and
     * createTypedArray return null when a null array was written, so an absent array survives the
     * round trip as null rather than as an empty array.
     */
    protected AppPackageInfo(Parcel in) {
        sourcePath = in.readString();
        appName = in.readString();
        versionName = in.readString();
        versionCode = in.readInt();
        packageName = in.readString();
        size = in.readLong();
        minSdk = in.readInt();
        targetSdk = in.readInt();
        permissions = in.createStringArray();
        activities = in.createTypedArray(ActivityInfo.CREATOR);
        // Receivers are ActivityInfo objects, so they are rebuilt with the same creator as
        // activities. A different creator here would misread every later field.
        receivers = in.createTypedArray(ActivityInfo.CREATOR);
        services = in.createTypedArray(ServiceInfo.CREATOR);
        providers = in.createTypedArray(ProviderInfo.CREATOR);
        signatures = in.createTypedArray(Signature.CREATOR);
        other = in.readString();
        extraText = in.readString();
        extraStrings = in.createStringArray();
        buildType = in.readInt();
    }

    /**
     * Required by Parcelable. Android calls it to recreate single instances and arrays of them
     * from a Parcel.
     */
    public static final Creator<AppPackageInfo> CREATOR = new Creator<AppPackageInfo>() {
        @Override
        public AppPackageInfo createFromParcel(Parcel in) {
            return new AppPackageInfo(in);
        }

        @Override
        public AppPackageInfo[] newArray(int size) {
            return new AppPackageInfo[size];
        }
    };

    public void setBuildType(int buildType) {
        this.buildType = buildType;
    }

    /**
     * The setters only assign, so the arrays are shared with appDetail, not copied. Some fields
     * are renamed on the way: extraLines becomes extraStrings, and
     * otherInfo becomes other. Fields with no counterpart here, such as icon and the install
     * times, are dropped.
     */
    public void copyFrom(AppDetail appDetail){
        setSourcePath(appDetail.sourcePath);
        setAppName(appDetail.appName);
        setVersionName(appDetail.versionName);
        setVersionCode(appDetail.versionCode);
        setPackageName(appDetail.packageName);
        // Copies the raw size, not the size divided by 1024 that AppDetail's report shows, so the
        // value here keeps AppDetail's original unit.
        setSize(appDetail.size);
        setMinSdk(appDetail.minSdk);
        setTargetSdk(appDetail.targetSdk);
        setPermissions(appDetail.permissions);
        setActivities(appDetail.activities);
        setReceivers(appDetail.receivers);
        setServices(appDetail.services);
        setProviders(appDetail.providers);
        setSignatures(appDetail.signatures);
        setBuildType(appDetail.buildType);
        setExtraText(appDetail.extraText);
        setExtraStrings(appDetail.extraLines);
        setOther(appDetail.otherInfo);
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setActivities(ActivityInfo[] activities) {
        this.activities = activities;
    }

    public void setProviders(ProviderInfo[] providers) {
        this.providers = providers;
    }

    public void setServices(ServiceInfo[] services) {
        this.services = services;
    }

    public void setSignatures(Signature[] signatures) {
        this.signatures = signatures;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public void setMinSdk(int minSdk) {
        this.minSdk = minSdk;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public void setReceivers(ActivityInfo[] receivers) {
        this.receivers = receivers;
    }

    public void setExtraStrings(String[] extraStrings) {
        this.extraStrings = extraStrings;
    }

    public void setTargetSdk(int targetSdk) {
        this.targetSdk = targetSdk;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The caller's flags are passed to writeTypedArray, which hands them on to each element's own
     * writeToParcel. Null arrays are accepted and marked so the reader gets null back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sourcePath);
        dest.writeString(appName);
        dest.writeString(versionName);
        dest.writeInt(versionCode);
        dest.writeString(packageName);
        dest.writeLong(size);
        dest.writeInt(minSdk);
        dest.writeInt(targetSdk);
        dest.writeStringArray(permissions);
        dest.writeTypedArray(activities, flags);
        dest.writeTypedArray(receivers, flags);
        dest.writeTypedArray(services, flags);
        dest.writeTypedArray(providers, flags);
        dest.writeTypedArray(signatures, flags);
        dest.writeString(other);
        dest.writeString(extraText);
        dest.writeStringArray(extraStrings);
        dest.writeInt(buildType);
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public ActivityInfo[] getActivities() {
        return activities;
    }

    public int getBuildType() {
        return buildType;
    }

    public int getMinSdk() {
        return minSdk;
    }

    public String getAppName() {
        return appName;
    }

    public String getOther() {
        return other;
    }

    public String getPackageName() {
        return packageName;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public ProviderInfo[] getProviders() {
        return providers;
    }

    public ActivityInfo[] getReceivers() {
        return receivers;
    }

    public ServiceInfo[] getServices() {
        return services;
    }

    public String[] getExtraStrings() {
        return extraStrings;
    }

    public String getExtraText() {
        return extraText;
    }

    public Signature[] getSignatures() {
        return signatures;
    }

    public long getSize() {
        return size;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public int getTargetSdk() {
        return targetSdk;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }


}

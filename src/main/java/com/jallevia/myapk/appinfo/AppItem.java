/*
 * Models one installed app as a selectable, parcelable list item that holds package, label,
 * version, SDK, size, time and split-path data. Items are built with setters or fromRecord and
 * sorted through compareTo by a numeric sort code read from AppSettings. They test themselves
 * against groups of component and permission filters through the PackageManager. They travel as a
 * Parcel whose field order is fixed by writeToParcel and the Parcel constructor. One state field
 * holds the system and marked flags, and a marked item ignores selection changes.
 */
package com.jallevia.myapk.appinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.SparseArray;

import com.jallevia.myapk.fwa.model.BaseItem;
import com.jallevia.myapk.fwa.model.SelectableItem;
import com.jallevia.myapk.settings.AppSettings;
import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.storage.ArrayFormatter;

import java.text.Collator;
import java.util.List;

public class AppItem extends BaseItem implements ItemFilter, AppItemInfo {
    private String packageName, appName;
    private String sourceDir, versionName;
    private String[] splitSourceDirs;
    private long updateTime, installTime;
    private long size;
    private int versionCode;
    private int buildType;
    private int targetSdk, minSdk;
    private boolean bundleApp;
    /**
     * Starts true and is not written to the parcel, so an item rebuilt from a Parcel is always
     * enabled again.
     */
    private boolean enabled = true;
    // 0 = nothing, 1 = system, 10 = marked
    private int state = 0;

    public AppItem() {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the base class has read
     * its own part; adding, removing or reordering a field on one side without the other shifts
     * every later value.
     */
    protected AppItem(Parcel in) {
        super(in);
        packageName = in.readString();
        appName = in.readString();
        state = in.readInt();
        installTime = in.readLong();
        updateTime = in.readLong();
        size = in.readLong();
        sourceDir = in.readString();
        buildType = in.readInt();
        versionCode = in.readInt();
        versionName = in.readString();
        targetSdk = in.readInt();
        minSdk = in.readInt();
        splitSourceDirs = in.createStringArray();
        // The bundle flag travels as one byte, 1 for true and 0 for false.
        bundleApp = in.readByte() == 1;
    }

    /**
     * Android uses this creator to rebuild items and arrays of items from a Parcel.
     */
    public static final Parcelable.Creator<AppItem> CREATOR = new Parcelable.Creator<AppItem>() {
        @Override
        public AppItem createFromParcel(Parcel in) {
            return new AppItem(in);
        }

        @Override
        public AppItem[] newArray(int size) {
            return new AppItem[size];
        }
    };

    /**
     * The build type and split paths are copied as well. Size, install time and
     * update time stay 0 until set separately.
     */
    public static AppItem fromRecord(AppDetail rd) {
        // State stays 0 (neither system nor marked), enabled stays true and the bundle flag stays
        // false.
        AppItem item = new AppItem();
        item.setAppName(rd.appName);
        item.setPackageName(rd.packageName);
        item.setVersionName(rd.versionName);
        item.setVersionCode(rd.versionCode);
        item.setBuildType(rd.buildType);
        item.setSourceDir(rd.sourcePath);
        item.setSplitSourceDirs(rd.splitSourceDirs);
        item.setMinSdk(rd.minSdk);
        item.setTargetSdk(rd.targetSdk);
        return item;
    }

    @Override
    public int compareTo(SelectableItem item) {
        // The sort order is read from AppSettings on every comparison, so changing the setting
        // changes the next sort without rebuilding items; the argument must be an AppItem or the
        // cast throws ClassCastException.
        return compareBy((AppItem) item, AppSettings.getInstance().getSortOrder());
    }

    /**
     * Maps a sort code to one comparison: 0/1 and 10/11 compare title or package text, and the
     * 10xx codes compare numbers, each code with its own fixed direction.
     */
    public int compareBy(AppItem item, int sortBy) {
        // A null argument or title makes the pair compare as equal rather than throwing.
        if (item == null || item.getTitle() == null) {
            return 0;
        }

        Collator collator = Collator.getInstance();
        // PRIMARY strength ignores case and accents, so "Éclair" and "eclair" compare as 0 and
        // keep their relative order.
        collator.setStrength(Collator.PRIMARY);
        switch (sortBy) {
            case 0: // name, ascending
                return collator.compare(getTitle(), item.getTitle());
            case 1: // name, descending
                return -collator.compare(getTitle(), item.getTitle());
            case 10: // package, ascending
                return collator.compare(getPackageName(), item.getPackageName());
            case 11: // package, descending
                return -collator.compare(getPackageName(), item.getPackageName());
            // Descending by install time: with this item at 2000 and the other at 1000, the second
            // branch returns -1, so the newer item sorts first.
            case 1010: // install time, descending
                if (getInstallTime() < item.getInstallTime()) {
                    return 1;
                } else if (getInstallTime() > item.getInstallTime()) {
                    return -1;
                }
                return 0;
            case 1020: // install time, ascending
                if (getInstallTime() < item.getInstallTime()) {
                    return -1;
                } else if (getInstallTime() > item.getInstallTime()) {
                    return 1;
                }
                return 0;
            // Ascending by size: sizes 5 and 9 give -1 here, so the smaller item comes first; case
            // 1006 flips both signs.
            case 1005: // size, ascending
                if (getSize() < item.getSize()) {
                    return -1;
                } else if (getSize() > item.getSize()) {
                    return 1;
                }
                return 0;
            case 1006: // size, descending
                if (getSize() < item.getSize()) {
                    return 1;
                } else if (getSize() > item.getSize()) {
                    return -1;
                }
                return 0;
            case 1011: // update time, descending
                if (getUpdateTime() < item.getUpdateTime()) {
                    return 1;
                } else if (getUpdateTime() > item.getUpdateTime()) {
                    return -1;
                }
                return 0;
            case 1021: // update time, ascending
                if (getUpdateTime() < item.getUpdateTime()) {
                    return -1;
                } else if (getUpdateTime() > item.getUpdateTime()) {
                    return 1;
                }
                return 0;
            case 1030: // target sdk, ascending
                if (getTargetSdk() < item.getTargetSdk()) {
                    return -1;
                } else if (getTargetSdk() > item.getTargetSdk()) {
                    return 1;
                }
                return 0;
            case 1031: // target sdk, descending
                if (getTargetSdk() < item.getTargetSdk()) {
                    return 1;
                } else if (getTargetSdk() > item.getTargetSdk()) {
                    return -1;
                }
                return 0;
            // Any other code makes every pair equal, leaving the list order unchanged.
            default:
                return 0;
        }
    }

    @Override
    public String getSubtitle() {
        return getPackageName();
    }

    public int getSplitCount() {
        // A null split array counts as zero splits.
        return splitSourceDirs != null ? splitSourceDirs.length : 0;
    }

    public long getSize() {
        return size;
    }

    public String getSizeText() {
        return AppUtils.formatFileSize(size);
    }

    public long getInstallTime() {
        return installTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public int getTargetSdk() {
        return targetSdk;
    }

    public int getMinSdk() {
        return minSdk;
    }

    @Override
    public String getLabel() {
        return appName;
    }

    @Override
    public String getStoreUrl() {
        if (packageName != null) {
            // For package a.b the result is the Play Store details address ending in id=a.b.
            return "https://play.google.com/store/apps/details?id=" + packageName;
        }
        return null;
    }

    public void setSplitSourceDirs(String[] splitSourceDirs) {
        this.splitSourceDirs = splitSourceDirs;
    }

    public void setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
    }

    public String getSourceDir() {
        return sourceDir;
    }

    public void setBundleApp(boolean bundleApp) {
        this.bundleApp = bundleApp;
    }

    public boolean isBundleApp() {
        return bundleApp;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setMinSdk(int minSdk) {
        this.minSdk = minSdk;
    }

    public void setTargetSdk(int targetSdk) {
        this.targetSdk = targetSdk;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setVersionCode(int code) {
        versionCode = code;
    }

    public void setVersionName(String name) {
        versionName = name;
    }

    public void setBuildType(int buildType) {
        this.buildType = buildType;
    }

    public int getBuildType() {
        return buildType;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String[] getSplitSourceDirs() {
        return splitSourceDirs;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getTitle() {
        // Never returns null: a missing app name gives "", so callers can sort and display without
        // a null check.
        if (getAppName() == null) {
            return "";
        }
        return getAppName();
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only the package name, which matches hashCode below, so two items for one
        // package count as duplicates whatever their other fields hold.
        if (!(obj instanceof AppItem)) {
            return false;
        }
        return (((AppItem)obj).getPackageName().equals(getPackageName()));
    }

    @Override
    public int hashCode() {
        // A null package name hashes to 0.
        return getPackageName() != null ? getPackageName().hashCode() : 0;
    }

    @Override
    public boolean matches(Context context, SparseArray<List<SettingItem>> filterMatrix) {
        // Any throwable, including NameNotFoundException when the package cannot be found, is
        // printed and the item is treated as not matching.
        try {
            return matchesFilter(context.getPackageManager(), filterMatrix);
        }catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    public boolean hasSplits() {
        // True only for a non-null, non-empty split array.
        return splitSourceDirs != null && splitSourceDirs.length > 0;
    }

    /**
     * Treats each sparse-array entry as one group of filter items: the results of items inside a
     * group are folded through AppUtils.andNullable, and the app matches as soon as any group
     * folds to true, so groups act as alternatives.
     */
    private boolean matchesFilter(PackageManager pm, SparseArray<List<SettingItem>> filterMatrix) throws PackageManager.NameNotFoundException {
        // With no filters at all, every app matches.
        if (filterMatrix == null || filterMatrix.size() < 1) {
            return true;
        }
        List<SettingItem> items;
        PackageInfo pkgInfo;
        Boolean isOk;
        boolean matches;
        int size = filterMatrix.size();
        for (int i = 0; i < size; i++) {
            items = filterMatrix.get(filterMatrix.keyAt(i));
            if (AppUtils.isNotEmpty(items)) {
                // Reset for each group so one group's result never leaks into the next.
                isOk = null;
                for (SettingItem item : items) {
                    switch (item.getKind()) {
                        case 0: // activities
                            // Each filter item queries the PackageManager again, asking only for
                            // the component type its kind needs.
                            pkgInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                            if (pkgInfo == null) {
                                // With no package info the item is skipped and leaves isOk
                                // untouched.
                                continue;
                            }
                            // Matching is a case-insensitive substring test: the joined names are
                            // lowered and searched for the item's lowered label.
                            matches = ArrayFormatter.joinActivityNames(pkgInfo.activities).toLowerCase().contains(item.getLowerLabel());
                            break;
                        case 10: // providers
                            pkgInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
                            if (pkgInfo == null) {
                                continue;
                            }
                            matches = ArrayFormatter.joinProviderNames(pkgInfo.providers).toLowerCase().contains(item.getLowerLabel());
                            break;
                        case 15: // receivers
                            pkgInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_RECEIVERS);
                            if (pkgInfo == null) {
                                continue;
                            }
                            matches = ArrayFormatter.joinActivityNames(pkgInfo.receivers).toLowerCase().contains(item.getLowerLabel());
                            break;
                        case 20: // services
                            pkgInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SERVICES);
                            if (pkgInfo == null) {
                                continue;
                            }
                            matches = ArrayFormatter.joinServiceNames(pkgInfo.services).toLowerCase().contains(item.getLowerLabel());
                            break;
                        case 5: // requested permissions
                            pkgInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                            if (pkgInfo == null) {
                                continue;
                            }
                            matches = ArrayFormatter.joinStrings(pkgInfo.requestedPermissions).toLowerCase().contains(item.getLowerLabel());
                            break;
                        default:
                            // Unknown kinds are skipped, so they never change the group's result.
                            continue;
                    }
                    isOk = AppUtils.andNullable(isOk, matches);
                }
                // A group passes only when isOk is non-null and true; a group whose items were all
                // skipped leaves isOk null and cannot pass.
                if (isOk != null && isOk) {
                    return true;
                }
            }
        }
        // Reached when the matrix had entries but no group passed, including when every group was
        // empty.
        return false;
    }

    public String getFormattedInstallTime(Context context) {
        // Stored times are milliseconds and are passed on in whole seconds, so 90,500 ms becomes
        // 90.
        return AppUtils.formatRelativeTime(context, getInstallTime() / DateUtils.SECOND_IN_MILLIS);
    }

    public String getFormattedUpdateTime(Context context) {
        return AppUtils.formatRelativeTime(context, getUpdateTime() / DateUtils.SECOND_IN_MILLIS);
    }

    @Override
    public void setSelected(boolean selected) {
        // A marked item keeps its current selection; a call to select or deselect it is ignored.
        if (isMarked()) {
            return;
        }

        super.setSelected(selected);
    }

    /**
     * markSystem, mark and unmark share one state field, so each call replaces the previous state.
     */
    public void markSystem() {
        state = 1;
    }

    public boolean isSystem() {
        return state == 1;
    }

    public void mark() {
        state = 10;
    }

    public void unmark() {
        state = 0;
    }

    public boolean isMarked() {
        return state == 10;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must stay identical to the read order in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(packageName);
        dest.writeString(appName);
        dest.writeInt(state);
        dest.writeLong(installTime);
        dest.writeLong(updateTime);
        dest.writeLong(size);
        dest.writeString(sourceDir);
        dest.writeInt(buildType);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeInt(targetSdk);
        dest.writeInt(minSdk);
        dest.writeStringArray(splitSourceDirs);
        dest.writeByte((byte) (bundleApp ? 1 : 0));
    }
}

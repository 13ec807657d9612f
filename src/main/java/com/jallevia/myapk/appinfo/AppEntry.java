/*
 * Describes one package archive file, identified by a directory and a file name, as a list item
 * that can be sorted, filtered, grouped and passed through a Parcel. Sorting runs through
 * compareTo, which reads the current sort code from AppSettings and hands it to compareBy.
 * Filtering runs through matches, which opens the file at getFilePath with the PackageManager and
 * searches its component and permission names for the labels of SettingItem entries.
 * groupByPackage and flatten turn a list into package groups and back again. The Parcel
 * constructor and writeToParcel must keep the same field order after the BaseItem part.
 */
package com.jallevia.myapk.appinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.SparseArray;

import com.jallevia.myapk.fwa.model.BaseItem;
import com.jallevia.myapk.fwa.model.SelectableItem;
import com.jallevia.myapk.settings.AppSettings;
import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.storage.ArrayFormatter;

import java.io.File;
import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppEntry extends BaseItem implements Serializable, ItemFilter, AppItemInfo {
    private long size;
    private long modifiedTime;
    private String directory;
    private int installState;
    private int buildType = 0;
    private String packageName;
    private int versionCode;
    private String versionName;
    /**
     * Has no setter here. Only the Parcel constructor assigns it; otherwise it stays 0.
     */
    private int rank;
    private int targetSdk;
    private int minSdk;
    private String note;

    public AppEntry(){
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, after BaseItem reads its
     * own part. A new field must be added at the same position in both methods, or every later
     * value is read into the wrong field.
     */
    protected AppEntry(Parcel in) {
        super(in);
        size = in.readLong();
        modifiedTime = in.readLong();
        directory = in.readString();
        installState = in.readInt();
        buildType = in.readInt();
        packageName = in.readString();
        versionCode = in.readInt();
        versionName = in.readString();
        rank = in.readInt();
        targetSdk = in.readInt();
        minSdk = in.readInt();
        note = in.readString();
    }

    /**
     * Android uses this to rebuild entries and entry arrays from a Parcel through the protected
     * constructor.
     */
    public static final Creator<AppEntry> CREATOR = new Creator<AppEntry>() {
        @Override
        public AppEntry createFromParcel(Parcel in) {
            return new AppEntry(in);
        }

        @Override
        public AppEntry[] newArray(int size) {
            return new AppEntry[size];
        }
    };

    /**
     * Concatenates the lists in the map's iteration order. With the TreeMap from groupByPackage
     * that is key order, so the null-package list stored under "zzz" follows keys that sort before
     * it. A key mapped to null is skipped, and an empty map gives an empty list.
     */
    public static List<AppEntry> flatten(Map<String, List<AppEntry>> entries){
        List<AppEntry> list = new ArrayList<>();

        for(String key: entries.keySet()){
            List<AppEntry> children = entries.get(key);

            if(children != null) {
                list.addAll(children);
            }
        }

        return list;
    }

    /**
     * Builds a TreeMap from package name to entries, keeping input order within each group.
     * Entries without a package name all go to one list under "zzz", which is added before the
     * loop so it exists even when empty. Example: a(com.x), b(null), c(com.x) give {com.x=[a, c],
     * zzz=[b]}.
     */
    public static Map<String, List<AppEntry>> groupByPackage(List<AppEntry> entries){
        Map<String, List<AppEntry>> groups = new TreeMap<>();
        List<AppEntry> ngros = new ArrayList<>();
        groups.put("zzz", ngros);

        for(AppEntry entry: entries){
            String pkg = entry.getPackageName();

            if(pkg != null){
                List<AppEntry> children = groups.get(entry.getPackageName());

                if(children == null){
                    children = new ArrayList<>();
                }

                children.add(entry);
                groups.put(pkg, children);
            }else{
                ngros.add(entry);
            }
        }

        return groups;
    }

    /**
     * With no filter groups every entry passes. Otherwise the groups are ORed: the entry passes as
     * soon as one group's evaluated items, combined through AppUtils.andNullable, give true. An
     * entry with no file path fails any non-empty filter.
     */
    private boolean matchesFilter(PackageManager pm, SparseArray<List<SettingItem>> list){
        if(list == null || list.size() < 1){
            return true;
        }

        Boolean result;
        final int size = list.size();
        final String filePath = getFilePath();

        if(filePath == null){
            return false;
        }

        for(int i = 0; i < size; i++){
            int key = list.keyAt(i);
            List<SettingItem> items = list.get(key);
            // Resets for each group, so one group's outcome never carries into the next.
            result = null;

            if(AppUtils.isNotEmpty(items)){
                for(SettingItem item: items){
                    boolean ok = false;

                    // kind: 0 activities, 15 receivers, 10 providers, 20 services, 5 permissions
                    if(item.getKind() == 0){
                        // Each item parses the archive again, asking only for the component type
                        // it searches. A null result, meaning the file could not be parsed, skips
                        // the item without touching result.
                        PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);

                        if(info == null){
                            continue;
                        }

                        // A case-insensitive substring test: the label "login" matches an activity
                        // named com.example.app.LoginActivity once both sides are lowercased.
                        ok = ArrayFormatter.joinActivityNames(info.activities).toLowerCase().contains(item.getLowerLabel());
                    }else if(item.getKind() == 15){
                        PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_RECEIVERS);

                        if(info == null){
                            continue;
                        }

                        ok = ArrayFormatter.joinActivityNames(info.receivers).toLowerCase().contains(item.getLowerLabel());
                    }else if(item.getKind() == 10){
                        PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_PROVIDERS);

                        if(info == null){
                            continue;
                        }

                        ok = ArrayFormatter.joinProviderNames(info.providers).toLowerCase().contains(item.getLowerLabel());
                    }else if(item.getKind() == 20){
                        PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SERVICES);

                        if(info == null){
                            continue;
                        }

                        ok = ArrayFormatter.joinServiceNames(info.services).toLowerCase().contains(item.getLowerLabel());
                    }else if(item.getKind() == 5){
                        PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_PERMISSIONS);

                        if(info == null){
                            continue;
                        }

                        // Kind 5 searches the permissions the package requests, as listed in
                        // requestedPermissions.
                        ok = ArrayFormatter.joinStrings(info.requestedPermissions).toLowerCase().contains(item.getLowerLabel());
                    }else{
                        continue;
                    }

                    result = AppUtils.andNullable(result, ok);
                }

                // A group counts only if at least one item was evaluated and the combined value is
                // true. A group whose items were all skipped, through an unknown kind or an
                // unreadable archive, leaves result null and is passed over.
                if(result != null && result){
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public int compareTo(SelectableItem appItem) {
        // Only another AppEntry is ordered; any other SelectableItem compares as equal. The sort
        // code is read from AppSettings on every comparison, so changing the setting changes the
        // next sort.
        if(appItem instanceof AppEntry){
            return compareBy((AppEntry) appItem, AppSettings.getInstance().getApkSort());
        }

        return 0;
    }

    /**
     * A null item, an item with a null title, or an unknown sort code gives 0, leaving that pair
     * tied. Titles and directories use a default-locale Collator at PRIMARY strength, which
     * ignores case differences, so "Notes.apk" and "notes.apk" compare equal.
     */
    public int compareBy(AppEntry item, int sortBy){
        if(item == null || item.getTitle() == null){
            return 0;
        }

        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);

        switch (sortBy){
            // title ascending
            case 0:
                return collator.compare(getTitle(), item.getTitle());
            // title descending
            case 1:
                return -collator.compare(getTitle(), item.getTitle());
            // directory ascending
            case 1000:
                return collator.compare(getDirectory(), item.getDirectory());
            // directory descending
            case 1001:
                return -collator.compare(getDirectory(), item.getDirectory());
            // target SDK descending
            case 1031:
                // Example for 1031: this entry's target 28 against 33 returns 1, so the entry with
                // the higher target SDK sorts first.
                if(targetSdk < item.getTargetSdk()){
                    return 1;
                }else if(targetSdk > item.getTargetSdk()){
                    return -1;
                }else{
                    return 0;
                }
            // target SDK ascending
            case 1030:
                if(targetSdk < item.getTargetSdk()){
                    return -1;
                }else if(targetSdk > item.getTargetSdk()){
                    return 1;
                }else{
                    return 0;
                }
            // modified time ascending
            case 1020:
                if(getModifiedTime() < item.getModifiedTime()){
                    return -1;
                }else if(getModifiedTime() > item.getModifiedTime()){
                    return 1;
                }else{
                    return 0;
                }
            // modified time descending
            case 1010:
                if(getModifiedTime() < item.getModifiedTime()){
                    return 1;
                }else if(getModifiedTime() > item.getModifiedTime()){
                    return -1;
                }else{
                    return 0;
                }
            // size ascending
            case 1005:
                if(getSize() < item.getSize()){
                    return -1;
                }else if(getSize() > item.getSize()){
                    return 1;
                }else{
                    return 0;
                }
            // size descending
            case 1006:
                if(getSize() < item.getSize()){
                    return 1;
                }else if(getSize() > item.getSize()){
                    return -1;
                }else{
                    return 0;
                }
            default:
                return 0;
        }
    }

    public String getFormattedTime(Context context){
        // Integer division before formatting, so 1,999 becomes 1.
        return AppUtils.formatRelativeTime(context, modifiedTime / 1000);
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    @Override
    public boolean matches(Context context, SparseArray<List<SettingItem>> list) {
        try{
            // Any Throwable from the PackageManager or from parsing, errors included, turns into
            // false, so a file that fails to read is simply filtered out.
            return matchesFilter(context.getPackageManager(), list);
        }catch (Throwable e){
            return false;
        }
    }

    @Override
    public int getLimit() {
        // Falls back to 500 when the inherited limit is zero or negative.
        return limit > 0? limit: 500;
    }

    public void setBuildType(int buildType) {
        this.buildType = buildType;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String getLabel() {
        // Unlike getTitle, returns the raw title, which may be null.
        return title;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setMinSdk(int minSdk) {
        this.minSdk = minSdk;
    }

    @Override
    public String getStoreUrl() {
        // Builds a store page address from the package name. Without a package name there is
        // nothing to point to, so null is returned.
        if(getPackageName() != null){
            return "https://play.google.com/store/apps/details?id=" + getPackageName();
        }

        return null;
    }

    public void setInstallState(int installState) {
        this.installState = installState;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFilePath(){
        // Joins the directory and title with the platform separator: a/b and app.apk give
        // a/b/app.apk where the separator is a slash. If either part is null or empty the result
        // is null, which makes matchesFilter reject the entry.
        if(!TextUtils.isEmpty(directory) && !TextUtils.isEmpty(title)) {
            return directory + File.separatorChar + title;
        }

        return null;
    }

    public void setTargetSdk(int targetSdk) {
        this.targetSdk = targetSdk;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public int getBuildType() {
        return buildType;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getFormattedSize(){
        // Integer division, so sizes below 1024 reach the formatter as 0, and 2,047 gives 1.
        return AppUtils.formatFileSize(size / 1024);
    }

    @Override
    public String getTitle() {
        // Never returns null: a missing title becomes an empty string, so compareBy's null-title
        // check does not trigger for entries of this class.
        return title != null? title: "";
    }

    public int getRank() {
        return rank;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public int getMinSdk() {
        return minSdk;
    }

    public String getNote() {
        return note;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getSize() {
        return size;
    }

    public String getDirectory() {
        return directory;
    }

    public int getInstallState() {
        return installState;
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // BaseItem's part must be written first, followed by the fields in the order the Parcel
        // constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeLong(size);
        dest.writeLong(modifiedTime);
        dest.writeString(directory);
        dest.writeInt(installState);
        dest.writeInt(buildType);
        dest.writeString(packageName);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeInt(rank);
        dest.writeInt(targetSdk);
        dest.writeInt(minSdk);
        dest.writeString(note);
    }
}

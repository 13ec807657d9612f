package com.jallevia.myapk.apk;

import com.jallevia.myapk.appinfo.AppDetail;
import com.jallevia.myapk.appinfo.AppPackageInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide, in-memory store that hands data from one screen, task or service to another.
 * Nothing is written to disk, so everything is gone when the process ends.
 */
public class AppDataStore {
    private static final AppDataStore INSTANCE = new AppDataStore();

    /**
     * Keyed values of any kind: booleans, AppDetails by file path, app names by install session id.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    /**
     * The file's package info handed from the detail screen to the compare screen.
     */
    private volatile AppPackageInfo apkDataItem;

    private AppDataStore() {
    }

    public static AppDataStore getInstance() {
        return INSTANCE;
    }

    public void setApkDataItem(AppPackageInfo item) {
        apkDataItem = item;
    }

    public AppPackageInfo getApkDataItem() {
        return apkDataItem;
    }

    /**
     * Drops the compare screen's hand-over item. The keyed values stay.
     */
    public void clearApkDataItem() {
        apkDataItem = null;
    }

    public void putItem(String key, AppDetail item) {
        values.put(key, item);
    }

    /**
     * Returns null if no AppDetail is stored under key. With remove set the item is taken out.
     */
    public AppDetail takeItem(String key, boolean remove) {
        if (key == null) {
            return null;
        }

        Object value = remove ? values.remove(key) : values.get(key);
        return value instanceof AppDetail ? (AppDetail) value : null;
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key, boolean def) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public void putValue(String key, Object value) {
        values.put(key, value);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void removeValue(String key) {
        values.remove(key);
    }
}

package com.jallevia.myapk.appinfo;

/**
 * Gives a display label and a store address for an app item.
 */
public interface AppItemInfo {
    String getLabel();
    String getStoreUrl();
}

/*
 * Lets an item decide whether it passes the given grouped filter settings.
 */
package com.jallevia.myapk.appinfo;

import android.content.Context;
import android.util.SparseArray;

import java.util.List;

public interface ItemFilter {
    public boolean matches(Context context, SparseArray<List<SettingItem>> list);
}

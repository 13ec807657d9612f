/*
 * List row that reuses all of AppInfoHolder's binding unchanged.
 */
package com.jallevia.myapk.fwa.adapter.holder;

import android.view.View;

public class AppListHolder extends AppInfoHolder {
    public AppListHolder(OnItemClickListener listener, View itemView) {
        super(listener, itemView);
    }
}

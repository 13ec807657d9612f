/*
 * Grid row that reuses all of AppInfoHolder's binding unchanged.
 */
package com.jallevia.myapk.fwa.adapter.holder;

import android.view.View;

public class AppGridHolder extends AppInfoHolder {
    public AppGridHolder(OnItemClickListener listener, View itemView) {
        super(listener, itemView);
    }
}

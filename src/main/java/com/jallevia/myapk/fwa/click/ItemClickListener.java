/*
 * Turns a View click into a callback that also carries the fixed position given at construction,
 * so one callback can serve many rows.
 */
package com.jallevia.myapk.fwa.click;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    final OnItemClickCallback callback;
    final int position;

    public ItemClickListener(OnItemClickCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        callback.onItemClick(position, v);
    }

    public interface OnItemClickCallback {
        void onItemClick(int position, View v);
    }
}

/*
 * Row with add and or buttons; both send their clicks to the holder itself as its
 * View.OnClickListener.
 */
package com.jallevia.myapk.fwa.adapter.holder;

import android.view.View;

import com.bluefile.yun.R;

public class AddHolder extends BaseViewHolder {
    private View addButton;
    private View orButton;

    public AddHolder(OnItemClickListener listener, View itemView) {
        super(listener, itemView);
    }

    @Override
    protected void initViews() {
        super.initViews();

        addButton = findView(R.id.btn_add);
        orButton = findView(R.id.btn_or);

        addButton.setOnClickListener(this);
        orButton.setOnClickListener(this);
    }
}

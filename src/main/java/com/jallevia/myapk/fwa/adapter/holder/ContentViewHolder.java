/*
 * Shows a DetailItem as a content line plus an optional action label whose taps reach the item
 * click listener.
 */
package com.jallevia.myapk.fwa.adapter.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jallevia.myapk.fwa.model.DetailItem;
import com.jallevia.myapk.fwa.model.SelectableItem;
import com.bluefile.yun.R;

public class ContentViewHolder extends BaseViewHolder
{
    private TextView actionView;
    private TextView contentView;

    @Override
    protected void initViews()
    {
        super.initViews();

        contentView = findView(R.id.tv_content);
        actionView = findView(R.id.tv_action);
        // Action taps go through BaseViewHolder.onClick, which passes this holder to the click
        // listener.
        actionView.setOnClickListener(this);
    }

    @Override
    public void setItem(SelectableItem item)
    {
        super.setItem(item);

        // Other item types leave the views unchanged, so a recycled row keeps its previous text.
        if(item instanceof DetailItem)
        {
            DetailItem detailItem = (DetailItem) item;
            contentView.setText(item.getSubtitle());
            actionView.setText(detailItem.getExtra());
            // GONE rather than INVISIBLE, so an item with a null or empty extra leaves no space
            // for the label.
            actionView.setVisibility(TextUtils.isEmpty(detailItem.getExtra()) ? View.GONE : View.VISIBLE);
        }
    }

    public ContentViewHolder(OnItemClickListener clickListener, View view)
    {
        super(clickListener, view);
    }
}

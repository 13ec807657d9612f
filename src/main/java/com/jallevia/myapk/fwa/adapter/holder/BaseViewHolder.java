/*
 * Base for RecyclerView rows that hold one SelectableItem and pass taps and long presses to
 * listeners supplied by the adapter. The constructor calls initViews so subclasses can look up
 * child views with findView. setItem stores the item that subclasses then draw.
 */
package com.jallevia.myapk.fwa.adapter.holder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jallevia.myapk.fwa.model.SelectableItem;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    protected OnItemClickListener clickListener;
    protected OnItemLongClickListener longClickListener;

    protected SelectableItem item;

    protected void initViews()
    {

    }

    public Context getContext()
    {
        return itemView != null ? itemView.getContext() : null;
    }

    public void onRecycled()
    {

    }

    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener)
    {
        this.longClickListener = longClickListener;
    }

    public void setItem(SelectableItem item)
    {
        this.item = item;
    }

    public SelectableItem getItem()
    {
        return item;
    }

    /**
     * Returns the listener's result, or false when none is set, so the long press is not consumed.
     */
    protected boolean dispatchLongClick(View view)
    {
        if(longClickListener != null)
        {
            return longClickListener.onItemLongClick(view, this);
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int viewId)
    {
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException
        // where the result is assigned, not here.
        return itemView == null ? null : (T) itemView.findViewById(viewId);
    }

    public BaseViewHolder(OnItemClickListener itemClickListener, View view)
    {
        super(view);
        this.clickListener = itemClickListener;
        // Runs before subclass field initializers, so any field a subclass sets in initViews must
        // not also have an initializer, or it will be overwritten.
        initViews();
    }

    @Override
    public void onClick(View view)
    {
        if(clickListener != null)
        {
            // The listener's boolean result is ignored here.
            clickListener.onItemClick(view, this);
        }
    }

    public interface OnItemClickListener
    {
        boolean onItemClick(View view, BaseViewHolder viewHolder);
    }

    public interface OnItemLongClickListener
    {
        boolean onItemLongClick(View view, BaseViewHolder viewHolder);
    }
}

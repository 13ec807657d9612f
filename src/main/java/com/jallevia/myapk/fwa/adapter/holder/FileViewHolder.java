/*
 * Draws a TreeItem as an indented tree row with a checkbox, an optional underline, a loading bar
 * and a rotatable icon. setItem reads the item's selection flags and depth. It then sets the text,
 * the visibility of the bar and icon, the icon rotation and the left padding, in that order. Both
 * the row and its checkbox send clicks to the shared item click listener.
 */
package com.jallevia.myapk.fwa.adapter.holder;

import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallevia.myapk.appinfo.TreeItem;
import com.jallevia.myapk.fwa.model.SelectableItem;
import com.bluefile.yun.R;

public class FileViewHolder extends BaseViewHolder
{
    private TextView titleView;
    private ImageView iconView;
    private ProgressBar loadingBar;
    private CheckBox checkBox;

    @Override
    protected void initViews()
    {
        super.initViews();

        titleView = findView(R.id.tv_name);
        iconView = findView(R.id.iv_nav);
        loadingBar = findView(R.id.pb_loading);
        checkBox = findView(R.id.chk_box_selected);

        itemView.setOnClickListener(this);
        checkBox.setOnClickListener(this);
    }

    private void bindState(TreeItem item)
    {
        // The loading bar shows for checked items, and the icon only for unchecked, partially
        // selected ones, so the two never show together.
        setVisible(loadingBar, item.isChecked());
        setVisible(iconView, !item.isChecked() && item.isPartiallySelected());
    }

    private void setIconExpanded(boolean expand)
    {
        // A hidden icon keeps whatever rotation it had; setItem calls bindState first so this
        // check sees the new visibility.
        if(iconView.getVisibility() != View.VISIBLE)
            return;

        iconView.setRotation(expand? 90 : 0);
    }

    private void applyIndent(int level)
    {
        int spacing = itemView.getResources().getDimensionPixelOffset(R.dimen.margin_normal);
        // Left padding grows by one margin per level: with a 16px margin, depth 2 gives 32px on
        // the left and 16px on the right.
        itemView.setPadding(level * spacing, 0, spacing, 0);
    }

    public void setVisible(View view, boolean visible)
    {
        // INVISIBLE keeps the view's space, so rows line up whether or not the bar or icon shows.
        view.setVisibility(visible? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setItem(SelectableItem item)
    {
        super.setItem(item);

        if(item instanceof TreeItem)
        {
            TreeItem treeItem = (TreeItem) item;
            boolean selected = treeItem.isSelected();
            checkBox.setChecked(selected);
            boolean anySelected = selected || (treeItem.isAllSelected());
            // The flag is cleared explicitly in the other branch because recycled rows keep their
            // previous paint flags.
            if(anySelected && treeItem.isPartiallySelected())
            {
                titleView.setPaintFlags(titleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
            else
            {
                titleView.setPaintFlags(titleView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }

            // Top-level rows show the full path, deeper rows the title.
            if(treeItem.getDepth() == 0)
            {
                titleView.setText(treeItem.getName2());
            }
            else
            {
                titleView.setText(treeItem.getTitle());
            }

            bindState(treeItem);
            setIconExpanded(treeItem.isExpanded());
            applyIndent(treeItem.getDepth());
        }
    }

    public FileViewHolder(OnItemClickListener clickListener, View view)
    {
        super(clickListener, view);
    }
}

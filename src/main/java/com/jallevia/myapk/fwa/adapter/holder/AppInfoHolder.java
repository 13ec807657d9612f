/*
 * Binds an AppItem to a row: numbered title, package subtitle, a type label, a detail line, a
 * thumbnail, a selection marker and a split marker. The detail line joins the version name with
 * one value picked by the current sort order from AppSettings, so a changed sort shows only on
 * rebind. Views are looked up once in initViews, and the foreground view takes clicks and long
 * clicks. onRecycled cancels the thumbnail load so a reused row does not receive an old image.
 */
package com.jallevia.myapk.fwa.adapter.holder;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevia.myapk.fwa.model.SelectableItem;
import com.jallevia.myapk.apk.ColorPalette;
import com.jallevia.myapk.appinfo.AppItem;
import com.jallevia.myapk.settings.AppSettings;
import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.storage.ArrayFormatter;
import com.jallevia.myapk.hash.ImageLoader;
import com.bluefile.yun.R;

import java.util.Locale;

public class AppInfoHolder extends BaseViewHolder {
    protected ImageView thumbView;
    protected TextView nameText;
    protected TextView packageText;
    protected TextView appTypeText;

    protected TextView sortInfoText;
    protected View foregroundView;
    protected ImageView selectedIcon;
    protected ImageView splitIcon;

    public AppInfoHolder(OnItemClickListener listener, View itemView) {
        super(listener, itemView);
    }

    // appends the value of the current sort order to the version name
    private void showSortInfo(AppItem item) {
        // Layouts without the detail view skip the whole line.
        if (sortInfoText == null) {
            return;
        }

        int sort = AppSettings.getInstance().getSortOrder();
        String info = item.getVersionName();
        String sortInfo = null;

        // 1005/1006 add the size, 1010/1020 the install time, 1011/1021 the update time and
        // 1030/1031 the target SDK with its name; any other sort leaves sortInfo null.
        switch (sort) {
            case 1005:
            case 1006: {
                sortInfo = getContext().getString(R.string.size_, item.getSizeText());

                break;
            }
            case 1010:
            case 1020: {
                // Only non-system items show the install time.
                if (!item.isSystem()) {
                    sortInfo = getContext().getString(R.string.installed_, item.getFormattedInstallTime(getContext()));
                }

                break;
            }
            case 1011:
            case 1021: {
                // A system item shows the update time only once it was updated after install; a
                // non-system item always does.
                if (!item.isSystem() || item.getUpdateTime() > item.getInstallTime()) {
                    sortInfo = getContext().getString(R.string.updated_, item.getFormattedUpdateTime(getContext()));
                }
                break;
            }

            case 1030:
            case 1031: {
                sortInfo = getContext().getString(R.string.sdk_, item.getTargetSdk(), ArrayFormatter.getSdkNameOrInit(item.getTargetSdk()));
                break;
            }
        }

        // e.g. version "2.1" with a size gives "2.1", two spaces, then the size text; a null or
        // empty version gives the sort value alone; no sort value keeps the version as it is.
        if (info != null && info.length() > 0 && sortInfo != null) {
            info = info + "  " + sortInfo;
        } else if (sortInfo != null) {
            info = sortInfo;
        }

        sortInfoText.setText(info);

        // Hidden only when both parts are null; an empty version with no sort value stays visible
        // but blank.
        if (info == null) {
            sortInfoText.setVisibility(View.GONE);
        } else {
            sortInfoText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        thumbView = findView(R.id.iv_app_thumb);
        nameText = findView(R.id.tv_name);
        packageText = findView(R.id.tv_pkg_name);
        appTypeText = findView(R.id.tv_app_type);
        sortInfoText = findView(R.id.tv_sort_info);

        ImageButton menuButton = findView(R.id.ib_menu);
        selectedIcon = findView(R.id.iv_selected);
        splitIcon = findView(R.id.iv_split);
        foregroundView = findView(R.id.view_fg);

        // Only the foreground view handles clicks; long clicks are passed on through
        // dispatchLongClick.
        if (foregroundView != null) {
            foregroundView.setOnClickListener(this);
            foregroundView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return dispatchLongClick(v);
                }
            });
        }
    }

    @Override
    public void onRecycled() {
        ImageLoader.getInstance().cancel(thumbView);
    }

    @Override
    public void setItem(SelectableItem item) {
        // The base stores the item first; a null item returns and leaves the views showing what
        // they had.
        super.setItem(item);

        if (item == null) {
            return;
        }

        if (item instanceof AppItem) {
            AppItem appItem = (AppItem) item;

            // The row number comes from the adapter position at bind time; Locale.US keeps the
            // formatted digits the same on every device locale.
            nameText.setText(String.format(Locale.US, "%1$d. %2$s", AppUtils.getRowNumber(getAdapterPosition()), appItem.getTitle()));
            packageText.setText(appItem.getSubtitle());

            // System takes precedence over marked when both hold.
            if (appItem.isSystem()) {
                appTypeText.setVisibility(View.VISIBLE);
                appTypeText.setText(getContext().getString(R.string.system));
            } else if (appItem.isMarked()) {
                appTypeText.setVisibility(View.VISIBLE);
                appTypeText.setText(getContext().getString(R.string.ad));
            } else {
                appTypeText.setVisibility(View.GONE);
                appTypeText.setText(null);
            }

            showSortInfo(appItem);
            // The thumbnail is keyed by package name; onRecycled cancels this load.
            ImageLoader.getInstance().load(thumbView, appItem.getPackageName(), 0, 0, 1);

            if (appItem.isSelected()) {
                // The selection colour is chosen from the palette by the row's position.
                selectedIcon.setBackgroundColor(ColorPalette.getInstance().getColor(getAdapterPosition()));
                selectedIcon.setVisibility(View.VISIBLE);
            } else {
                selectedIcon.setBackgroundColor(Color.TRANSPARENT);
                selectedIcon.setVisibility(View.GONE);
            }

            if (appItem.hasSplits()) {
                splitIcon.setVisibility(View.VISIBLE);
            } else {
                splitIcon.setVisibility(View.GONE);
            }
        }
    }
}

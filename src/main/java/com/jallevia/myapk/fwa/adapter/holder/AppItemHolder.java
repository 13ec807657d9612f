/*
 * Binds an AppEntry, the file at directory plus separator plus title, to a row: numbered title,
 * directory, size, time, target SDK, install state, thumbnail, selection and archive markers,
 * version text and a build-type label. Build-type work runs only while PageCache reports dirty: a
 * nonzero cached value is shown at once, otherwise the type is read on a background task through
 * ThreadPools.executor, stored in both the entry and the cache, and shown when the task ends.
 * checkTask holds that one task; cancelTask stops it before a new load and on recycle so a
 * cancelled task does not update a row now bound to another entry.
 */
package com.jallevia.myapk.fwa.adapter.holder;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jallevia.myapk.fwa.model.SelectableItem;
import com.jallevia.myapk.apk.ApkUtils;
import com.jallevia.myapk.apk.ColorPalette;
import com.jallevia.myapk.apk.PageCache;
import com.jallevia.myapk.appinfo.AppEntry;
import com.jallevia.myapk.settings.AppSettings;
import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.storage.ArrayFormatter;
import com.jallevia.myapk.fwa.task.ThreadPools;
import com.jallevia.myapk.hash.ImageLoader;
import com.bluefile.yun.R;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

public class AppItemHolder extends BaseViewHolder {
    protected TextView targetSdkText;
    protected TextView installedText;
    protected TextView sourceText;
    protected TextView sizeText;
    protected TextView modifyTimeText;
    protected TextView descText;
    protected TextView versionNameText;

    protected ImageView thumbView;
    protected TextView nameText;
    protected ImageView splitIcon;

    protected View foregroundView;
    protected ImageView selectedIcon;
    protected TextView buildTypeText;

    /**
     * At most one task per holder; replaced on each load.
     */
    private AsyncTask<Void, Void, Void> checkTask;

    public AppItemHolder(OnItemClickListener listener, View itemView) {
        super(listener, itemView);
    }

    private void cancelTask() {
        // cancel(true) may interrupt the worker, and a cancelled AsyncTask skips onPostExecute, so
        // the row is not written.
        if (checkTask != null && !checkTask.isCancelled()) {
            checkTask.cancel(true);
        }
    }

    // shows the cached build type of the file, or loads it when nothing is cached yet
    private void checkBuildType() {
        // When the cache is not dirty no lookup runs and the label stays "-" as set by setItem.
        if (!PageCache.getInstance().isDirty()) {
            return;
        }

        // The cast holds because checkBuildType is reached only from setItem after the AppEntry
        // check.
        final AppEntry appEntry = (AppEntry) getItem();
        // Key is directory + separator + title, the same path loadBuildType stores under.
        int cachedBuildType = PageCache.getInstance().getCachedCount(appEntry.getDirectory() + File.separatorChar + appEntry.getTitle());

        // 0 stands for nothing cached, so only a nonzero value skips the load.
        if (cachedBuildType != 0) {
            showBuildTypeCode(cachedBuildType);
            return;
        }

        loadBuildType(appEntry);
    }

    @SuppressLint("StaticFieldLeak")
    private void loadBuildType(final AppEntry appEntry) {
        // Any task from an earlier bind is stopped first, so only the current entry's result
        // reaches the row.
        cancelTask();

        // A nonzero build type means it was already loaded for this entry.
        if (appEntry.getBuildType() != 0) {
            showBuildType(appEntry);

            return;
        }

        // The archive is read off the main thread, where entry and cache are updated;
        // onPostExecute then shows the value on the main thread.
        checkTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String path = appEntry.getDirectory() + File.separatorChar + appEntry.getTitle();
                int buildType = ArrayFormatter.getArchiveBuildType(getContext(), path);

                // Kept on the entry so a later bind of the same entry takes the nonzero check
                // above and starts no task.
                appEntry.setBuildType(buildType);

                PageCache.getInstance().putEntry(path, buildType);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                showBuildType(appEntry);
            }
        };

        try {
            // If the executor refuses the task nothing is shown and the label keeps "-"; the next
            // bind tries again.
            checkTask.executeOnExecutor(ThreadPools.executor, new Void[] {});
        } catch (RejectedExecutionException ex) {}
    }

    private void showBuildType(AppEntry appEntry) {
        if (buildTypeText != null) {
            buildTypeText.setText(ArrayFormatter.getBuildTypeName(appEntry.getBuildType()));
        }
    }

    private void showInstallStatus(int code) {
        int color;

        // 0, 10, 100, 500 and 900 each pick a label and a colour; any other code clears the text
        // and sets colour 0, a fully transparent ARGB value.
        switch (code) {
            case 0: {
                color = ContextCompat.getColor(getContext(), R.color.text_normal_color_secondary);
                installedText.setText(getContext().getString(R.string.not_installed));

                break;
            }

            case 10: {
                color = ContextCompat.getColor(getContext(), R.color.installed);
                installedText.setText(getContext().getString(R.string.installed));

                break;
            }

            case 100: {
                color = ContextCompat.getColor(getContext(), R.color.old_version);
                installedText.setText(getContext().getString(R.string.old_version));

                break;
            }

            case 500: {
                color = ContextCompat.getColor(getContext(), R.color.new_version);
                installedText.setText(getContext().getString(R.string.new_version));

                break;
            }

            case 900: {
                color = ContextCompat.getColor(getContext(), R.color.text_normal_color_secondary);
                installedText.setText("Ukn");

                break;
            }

            default: {
                color = 0;
                installedText.setText(null);
            }
        }

        installedText.setTextColor(color);
    }

    /**
     * Same label lookup as showBuildType, for a code read from the cache instead of the entry.
     */
    private void showBuildTypeCode(int code) {
        if (buildTypeText != null) {
            buildTypeText.setText(ArrayFormatter.getBuildTypeName(code));
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        thumbView = findView(R.id.iv_app_thumb);
        nameText = findView(R.id.tv_name);
        sourceText = findView(R.id.tv_src);
        targetSdkText = findView(R.id.tv_target_sdk);
        installedText = findView(R.id.tv_installed);
        sizeText = findView(R.id.tv_size);
        modifyTimeText = findView(R.id.tv_modify_time);

        selectedIcon = findView(R.id.iv_selected);
        buildTypeText = findView(R.id.tv_build_type);

        versionNameText = findView(R.id.tv_v_name);
        splitIcon = findView(R.id.iv_split);

        descText = findView(R.id.tv_desc);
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
        // Stops both the thumbnail load and any build-type task so neither lands in the next bound
        // row.
        cancelTask();
    }

    @Override
    public void setItem(SelectableItem item) {
        // The base stores the item first; checkBuildType reads it back through getItem.
        super.setItem(item);

        if (item == null) {
            return;
        }

        if (item instanceof AppEntry) {
            AppEntry appEntry = (AppEntry) item;

            // The row number comes from the adapter position at bind time.
            nameText.setText(String.format(Locale.US, "%1$d. %2$s", AppUtils.getRowNumber(getAdapterPosition()), appEntry.getTitle()));
            sourceText.setText(appEntry.getDirectory());
            sizeText.setText(appEntry.getFormattedSize());
            modifyTimeText.setText(appEntry.getFormattedTime(getContext()));
            // The target SDK label is shown only when getTargetSdk() is above zero.
            targetSdkText.setText(appEntry.getTargetSdk() > 0 ? getContext().getString(R.string.sdk_, appEntry.getTargetSdk(), ArrayFormatter.getSdkNameOrInit(appEntry.getTargetSdk())) : "");
            showInstallStatus(appEntry.getInstallState());
            // The thumbnail is keyed by the full file path, the same path the build-type lookup
            // uses.
            ImageLoader.getInstance().load(thumbView, appEntry.getDirectory() + File.separatorChar + appEntry.getTitle(), 10, R.drawable.img_apk_def, 1);

            if (appEntry.isSelected()) {
                selectedIcon.setBackgroundColor(ColorPalette.getInstance().getColor(getAdapterPosition()));
                selectedIcon.setVisibility(View.VISIBLE);
            } else {
                selectedIcon.setBackgroundColor(Color.TRANSPARENT);
                selectedIcon.setVisibility(View.GONE);
            }

            // The marker follows ApkUtils.isPackageArchive on the file name.
            if (ApkUtils.isPackageArchive(appEntry.getTitle())) {
                splitIcon.setVisibility(View.VISIBLE);
            } else {
                splitIcon.setVisibility(View.GONE);
            }

            // Resets before checkBuildType so a reused row does not keep the previous entry's
            // build type.
            buildTypeText.setText("-");
            checkBuildType();

            // Apk sort 1040 or 1041 adds the package-name line and appends the version code in
            // parentheses, e.g. "2.1 (21)"; other sorts show the version name alone.
            int sort = AppSettings.getInstance().getApkSort();

            if (sort == 1040 || sort == 1041) {
                descText.setVisibility(View.VISIBLE);
                descText.setText(appEntry.getPackageName());
                versionNameText.setText(String.format(Locale.US, "%1$s (%2$s)", appEntry.getVersionName(), appEntry.getVersionCode()));
            } else {
                descText.setVisibility(View.GONE);
                versionNameText.setText(appEntry.getVersionName());
            }

        }
    }
}

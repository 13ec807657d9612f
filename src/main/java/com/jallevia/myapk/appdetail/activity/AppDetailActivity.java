/*
 * Shows a detail screen for one app: either an installed package (mode 0) or an APK file (mode
 * 10), described by the ProfileEntry passed in the starting intent. onCreate reads that entry,
 * binds the views, registers a receiver for system package removals and a local receiver for item
 * updates, then starts loadDetails. loadDetails fetches an AppDetail off the main thread, and
 * bindAppInfo uses it to fill every text view and build the inline action buttons. The floating
 * button opens a popup built by buildActionItems, and both the popup and the inline buttons pass
 * an ActionItem id to onActionItemClicked, which starts the matching save, share, zip, rename,
 * delete, install, uninstall or store action. appInfo, apkPath, appName and checksum are written
 * by the load, rename and checksum tasks and read by those actions, and the background tasks skip
 * their UI work once the activity is finishing.
 */
package com.jallevia.myapk.appdetail.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallevia.myapk.framework.MyApkApplication;
import com.jallevia.myapk.framework.ScreenRegistry;
import com.jallevia.myapk.apk.ApkExporter;
import com.jallevia.myapk.apk.ApkUtils;
import com.jallevia.myapk.apk.AppDataStore;
import com.jallevia.myapk.apk.AspkHelper;
import com.jallevia.myapk.apk.ViewStyles;
import com.jallevia.myapk.appinfo.AppDetail;
import com.jallevia.myapk.appinfo.AppItem;
import com.jallevia.myapk.appinfo.AppPackageInfo;
import com.jallevia.myapk.appinfo.ProfileEntry;
import com.jallevia.myapk.fwa.databinding.ActivityAppDetailBinding;
import com.jallevia.myapk.settings.AppSettings;
import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.storage.ArrayFormatter;
import com.jallevia.myapk.storage.FileHashUtils;
import com.jallevia.myapk.storage.StorageUtils;
import com.jallevia.myapk.fwa.view.LinePopupWindow;
import com.jallevia.myapk.fwa.view.popup.ActionItem;
import com.jallevia.myapk.fwa.view.popup.OnActionItemClickListener;
import com.bluefile.yun.R;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppDetailActivity extends BaseActivity {

    /**
     * The entry read from the starting intent. Its mode, install state, note flag and system flag
     * decide which actions are offered and how the header icon and removal broadcasts are handled.
     */
    private ProfileEntry appData;
    /**
     * Assigned only when loadDetails returns a non-null detail, so it stays null while loading or
     * after a failed load. Several actions return early while it is null.
     */
    private AppDetail appInfo;
    private View loadingView;
    private FloatingActionButton fab;
    private TextView checksumView;
    /**
     * The running load task. Its onPostExecute resets this to null, and installApk refuses to
     * start while it is non-null.
     */
    private AsyncTask<Void, Void, AppDetail> loadTask;
    /**
     * Non-null while an icon export runs, so a second request is ignored until that export's
     * onPostExecute clears it.
     */
    private AsyncTask<Void, Void, Boolean> extractIconTask;
    /**
     * One dialog reference shared by every task. Each new task overwrites it, and onDestroy
     * dismisses whatever is still showing.
     */
    private ProgressDialog progressDialog;
    /**
     * appName and apkPath are copied from appInfo in bindAppInfo, and a successful rename updates
     * apkPath. checksum holds the last hash text from ChecksumTask and is passed along when app
     * info is copied (action 1050).
     */
    private String appName, apkPath, checksum;
    private NestedScrollView scrollView;
    private AppBarLayout appBar;
    /**
     * True while a finger is on the scroll view. The scroll listener re-expands the app bar at the
     * top only when this is false, that is after a fling or other non-touch scroll reaches the
     * top.
     */
    private boolean userTouching;

    /**
     * Handles ACTION_PACKAGE_REMOVED for any package. With no entry or no package name the screen
     * closes, replacements are ignored, and every other removal goes to onPackageChanged to be
     * matched against this screen's package.
     */
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            if (appData == null) {
                finish();
                return;
            }
            String packageName = null;
            Uri uri = data.getData();
            if (uri != null) {
                // For a data Uri "package:com.example.app" the scheme-specific part is
                // "com.example.app".
                packageName = uri.getSchemeSpecificPart();
            }
            if (packageName == null) {
                finish();
                return;
            }
            // An update removes the old copy before adding the new one; the app stays installed.
            if (data.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }
            onPackageChanged(packageName);
        }
    };

    /**
     * Shared by every inline action button. Each button carries its ActionItem as the view tag,
     * and a tag of null is ignored.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActionItem tag = (ActionItem) v.getTag();
            if (tag != null) {
                onActionItemClicked(tag);
            }
        }
    };

    /**
     * Data binding for the layout. It is package-visible so that BannerAdListener can reach the ad
     * container through it.
     */
    ActivityAppDetailBinding binding;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Posted 500 ms after onResume when adView is null, and removed again in onPause.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            onDelayedRefresh();
        }
    };
    private LinePopupWindow actionMenu;
    private AdView adView;
    /**
     * Closes this screen when an item-updated broadcast reports a deletion. deleteApk sends
     * exactly such a broadcast, so this screen also receives its own delete notice.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, and every type other than 5 is ignored.
            int type = intent.getIntExtra("apk_item_updated.type", 0);
            // 5: the apk item was deleted
            if (type == 5) {
                finish();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // When the action popup is open, a back press only closes the popup; the screen finishes
        // only when no popup is showing.
        if (actionMenu != null && actionMenu.isShowing()) {
            actionMenu.dismiss();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);
        // The entry is read before any view or receiver is set up.
        appData = getIntent().getParcelableExtra("com.jallevia.myapk.fwa.intent.app_data_temp");
        // On this early return no receiver is registered, so the unregister calls in onDestroy
        // throw and are caught there.
        if (appData == null) {
            showShortToast(getString(R.string.msg_invalid_app_data));
            finish();
            return;
        }
        // This inflates the same layout again through data binding and makes it the content.
        // bindViews runs afterwards, so its findViewById calls find the same views the binding
        // holds.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_app_detail);
        bindViews();
        bindListeners();

        // Package broadcasts carry a "package:" data Uri. Without this data scheme the filter
        // would match no removal intent.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        registerReceiver(packageReceiver, intentFilter);
        // Item updates travel only inside this app through LocalBroadcastManager, so the local
        // instance is used for both registering and unregistering.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("intent.action.myapk.apk_item_updated"));
        // Views show their layout text until bindAppInfo fills them.
        loadDetails();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled task delivers onCancelled instead of onPostExecute, so a late load result
        // never touches views that are being destroyed.
        cancelLoad();
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which happens when onCreate returned early; the catch ignores it.
        try {
            unregisterReceiver(packageReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        } catch (Exception e) {
        }
        // A dialog still showing when the window goes away would be leaked, so it is dismissed
        // here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the pending refresh and anything else posted to this handler while the screen is
        // not visible.
        handler.removeCallbacksAndMessages(null);
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 199 is the request code that action 1030 uses when asking for storage write permission.
        // The permission is checked again instead of reading grantResults, and a refusal simply
        // does nothing.
        switch (requestCode) {
            case 199:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    extractAppIcon();
                }
                break;
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After the activity is recreated, the hash result view shows "--" again, so a new
        // checksum has to be requested by tapping.
        binding.tvChecksumResult.setText("--");
    }

    /**
     * Asks for confirmation before deleting an APK file. Installed apps are excluded, and the
     * dialog's positive button runs deleteApk.
     */
    void confirmDelete() {
        // 10: apk file
        if (appInfo == null || appInfo.mode != 10) {
            return;
        }
        // A quantity of 1 selects the singular plural form, and appName fills its placeholder.
        String msg = getResources().getQuantityString(R.plurals.confirm_delete_files_, 1, appInfo.appName);
        showDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteApk();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When adView is null a delayed refresh is scheduled; otherwise only the ad is resumed.
        if (adView == null) {
            scheduleRefresh();
        } else {
            adView.resume();
        }
    }

    private void onDelayedRefresh() {
    }

    /**
     * Runs AspkHelper.installApks on apkPath in the background behind a progress dialog. Below API
     * 21 it does nothing and still returns true, and installApk starts it only for apkPath values
     * that ApkUtils.isPackageArchive accepts.
     */
    private class ApkPermissionTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(AppDetailActivity.this, null, getString(R.string.processing));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AspkHelper.instance.installApks(AppDetailActivity.this, apkPath);
                return true;
            } else {
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // When the screen is finishing, the dialog is left for onDestroy to dismiss.
            if (isFinishing()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Prepares the file for the send action (110). Without split APKs, apkPath is shared as it is.
     * With split APKs, ApkExporter builds an archive, the archive is copied into the external
     * cache's temp folder, and that copy is shared. Any failure falls back to sharing apkPath.
     */
    private class CopyApkTask extends AsyncTask<Void, Void, Boolean> {

        String outputPath;

        @Override
        protected Boolean doInBackground(Void... params) {
            // With no split APKs, true is returned with outputPath still null, and onPostExecute
            // then shares apkPath directly.
            if (appInfo.splitSourceDirs == null) {
                return true;
            }
            try {
                File cacheFolder = getExternalCacheDir();
                // getExternalCacheDir returns null when shared storage is not available. Returning
                // false makes onPostExecute share apkPath instead.
                if (cacheFolder == null) {
                    return false;
                }
                String tempFolderPath = cacheFolder.getAbsolutePath() + "/temp/";
                File tempFolder = new File(tempFolderPath);
                if (!tempFolder.exists()) {
                    // The temp folder is created on demand. If it is still missing, the
                    // FileOutputStream below throws FileNotFoundException, which is caught and
                    // turns into false.
                    tempFolder.mkdirs();
                }

                String apkArchivePath = ApkExporter.buildAppArchive(AppDetailActivity.this, AppItem.fromRecord(appInfo));
                // For example, appName "Foo" and versionName "1.2" give "<cache>/temp/Foo_1.2",
                // followed by the split extension from AppSettings.
                outputPath = tempFolderPath + appName + "_" + appInfo.versionName + AppSettings.getInstance().getBackupSplitExt();
                FileInputStream inputStream = new FileInputStream(apkArchivePath);
                FileOutputStream outputStream = new FileOutputStream(outputPath);
                boolean success = StorageUtils.copyStreamAndClose(inputStream, outputStream, true);
                if (apkArchivePath != null) {
                    // Context.deleteFile takes a bare file name and works inside the app's private
                    // files directory, so only the archive's last path segment is passed. The
                    // archive is deleted after the copy finishes.
                    deleteFile(new File(apkArchivePath).getName());
                }
                return success;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            // The dialog appears only in the split case, which matches the quick early return in
            // doInBackground when there are no split APKs.
            if (appInfo.splitSourceDirs != null) {
                progressDialog = ProgressDialog.show(AppDetailActivity.this, null, getString(R.string.loading));
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (isFinishing()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (success == null) {
                return;
            }

            // Both a failed copy and the no-split case, where outputPath is still null, share the
            // original apkPath.
            if (!success || outputPath == null) {
                shareFile(apkPath);
                return;
            }

            shareFile(outputPath);
        }
    }

    // need to zip & send as archive
    private class ZipApkTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set to "<cache>/temp/<appName>.zip" before writing starts. onPostExecute shares it only
         * when doInBackground returned true.
         */
        String outputPath;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                File cacheFolder = getExternalCacheDir();
                if (cacheFolder == null) {
                    return false;
                }
                String tempFolderPath = cacheFolder.getAbsolutePath() + "/temp/";
                File tempFolder = new File(tempFolderPath);
                if (!tempFolder.exists()) {
                    tempFolder.mkdirs();
                }

                // targetPath stays null when there are no split APKs. That selects apkPath as the
                // input below and skips the cleanup delete.
                String targetPath = null;
                String targetName;
                // When split APKs exist, the entry holds the built archive with the split
                // extension; otherwise it holds the APK itself named
                // "<appName>_<versionName>.apk".
                if (appInfo.splitSourceDirs != null) {
                    targetPath = ApkExporter.buildAppArchive(AppDetailActivity.this, AppItem.fromRecord(appInfo));
                    targetName = appName + "_" + appInfo.versionName + AppSettings.getInstance().getBackupSplitExt();
                } else {
                    targetName = appName + "_" + appInfo.versionName + ".apk";
                }

                // For example, appName "Foo" gives "<cache>/temp/Foo.zip". FileOutputStream
                // truncates, so an earlier zip with the same name is overwritten.
                outputPath = tempFolderPath + appName + ".zip";
                FileOutputStream fileOutputStream = new FileOutputStream(outputPath);
                ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
                zipOutputStream.putNextEntry(new ZipEntry(targetName));
                // Reads from the built archive when one was made, otherwise from apkPath itself.
                FileInputStream inputStream = targetPath != null ? new FileInputStream(targetPath) : new FileInputStream(apkPath);

                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read returns -1 at end of stream. Every chunk
                // goes into the one entry opened above.
                while ((length = inputStream.read(buffer)) > 0) {
                    zipOutputStream.write(buffer, 0, length);
                }
                inputStream.close();
                // Complete the entry
                zipOutputStream.closeEntry();
                if (targetPath != null) {
                    // As in CopyApkTask, only the archive's file name is passed to
                    // Context.deleteFile.
                    deleteFile(new File(targetPath).getName());
                }
                // Closing the ZipOutputStream writes the zip's central directory. Without this
                // step the archive could not be read.
                zipOutputStream.close();
                fileOutputStream.close();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(AppDetailActivity.this, null, getString(R.string.common_text_zipping));
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (isFinishing()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (success == null) {
                return;
            }

            if (!success || outputPath == null) {
                showLongToast(getString(R.string.toast_error_zipping_to_send));
                // fall back to sending the original file
                shareFile(apkPath);
                return;
            }

            shareFile(outputPath);
        }
    }

    /**
     * Hashes the file at appInfo.sourcePath with MD5, SHA-1 and SHA-256 in the background and
     * shows the HTML text from FileHashUtils in resultView. The progress bar with the given id is
     * shown while the work runs.
     */
    private class ChecksumTask extends AsyncTask<Void, Void, CharSequence> {

        ProgressBar progressBar;
        int progressBarId;
        TextView resultView;

        ChecksumTask(int pbId, TextView resultView) {
            super();
            this.progressBarId = pbId;
            this.resultView = resultView;
        }

        @Override
        protected void onPreExecute() {
            // The progress bar is looked up by id when the task starts. If no view has that id,
            // the visibility changes are skipped.
            progressBar = findViewById(progressBarId);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // While hashing runs, the result view is disabled and shows the "--" placeholder.
            resultView.setEnabled(false);
            setTextOrPlaceholder(resultView, null);
        }

        @Override
        protected CharSequence doInBackground(Void... params) {
            if (appInfo == null || TextUtils.isEmpty(appInfo.sourcePath)) {
                // Without a path the result is "--", and onPostExecute also stores that string as
                // checksum.
                return "--";
            }
            File dataFile = new File(appInfo.sourcePath);
            return FileHashUtils.computeHashesHtml(dataFile, "MD5", "SHA-1", "SHA-256");
        }

        @Override
        protected void onPostExecute(CharSequence cs) {
            if (isFinishing()) {
                return;
            }
            if (cs != null) {
                // Kept for the copy-app-info action (1050), which passes it to buildDetailText.
                checksum = cs.toString();
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            setTextOrPlaceholder(resultView, cs);
            resultView.setEnabled(true);
        }
    }

    /**
     * Must run after the binding inflation in onCreate. bindListeners calls methods on fab,
     * checksumView and scrollView, so running it first would throw a NullPointerException.
     */
    private void bindViews() {
        loadingView = findViewById(R.id.layout_loading);
        fab = findViewById(R.id.fab_action);
        checksumView = findViewById(R.id.tv_checksum);
        scrollView = findViewById(R.id.scroll_view);
        appBar = findViewById(R.id.appbar_header);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOrBack();
            }
        });
        // The floating button toggles the popup: a tap while the popup is open only closes it.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionMenu != null && actionMenu.isShowing()) {
                    actionMenu.dismiss();
                    return;
                }
                showActionMenu();
            }
        });
        checksumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new task on the thread pool executor rather than the serial
                // default executor.
                new ChecksumTask(R.id.pb_checksum, binding.tvChecksumResult).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // Tapping the header icon installs an APK entry or launches an installed app; see
        // openOrInstall.
        findViewById(R.id.img_app_detail_icon_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appData != null) {
                    openOrInstall();
                }
            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN and MOVE mark the touch as ongoing, while UP and CANCEL end it. Returning
                // false leaves the event to the scroll view so scrolling still works.
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    userTouching = false;
                } else {
                    userTouching = true;
                }
                return false;
            }
        });
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Once scrolling reaches the top without a finger down, the app bar expands again
                // with an animation.
                if (scrollY <= 0 && !userTouching) {
                    appBar.setExpanded(true, true);
                }
            }
        });
    }

    /**
     * Creates a new LinePopupWindow each time the menu opens and anchors it at the floating
     * button. Nothing opens before loading has set appInfo or when buildActionItems gives no
     * items.
     */
    private void showActionMenu() {
        if (appInfo == null) {
            return;
        }
        List<ActionItem> actionItemList = buildActionItems();
        if (!AppUtils.isNotEmpty(actionItemList)) {
            return;
        }
        actionMenu = new LinePopupWindow(this);
        actionMenu.setOnActionItemClickedListener(new OnActionItemClickListener() {
            @Override
            public void onItemClick(int position, ActionItem item) {
                onActionItemClicked(item);
            }
        });
        actionMenu.showFromActivity(fab, actionItemList);
    }

    /**
     * Called when loading returns no detail. The message depends on the mode, and confirming the
     * dialog finishes the screen.
     */
    private void showUninstalledDialog() {
        if (appData == null) {
            return;
        }
        String msg;
        // 0: installed app
        if (appData.getMode() == 0) {
            msg = getString(R.string.msg_app_uninstalled);
        } else {
            msg = getString(R.string.msg_apk_removed);
        }
        showOkDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Prefills the name without its extension. Confirming an empty name, or the same name ignoring
     * case, does nothing; any other name goes to renameFile with the extension of the current
     * name. For example, "Foo.apk" is prefilled as "Foo", and entering "Bar" passes "Bar" together
     * with the extension from getExtension.
     */
    private void showRenameDialog() {
        // Renaming applies only to APK files (mode 10).
        if (appInfo == null || appInfo.mode != 10) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.rename));
        builder.setMessage(getString(R.string.msg_rename_note));

        final View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_rename_content, null);
        final EditText editText = contentView.findViewById(R.id.et_content);
        String orgAppName = appInfo.appName;
        if (orgAppName != null && orgAppName.length() > 0) {
            orgAppName = ApkUtils.stripExtension(orgAppName);
            editText.setText(orgAppName);
            // Puts the cursor after the last character so the user can type straight on.
            editText.setSelection(orgAppName.length());
        }
        // A final copy is needed because the anonymous click listener reads it.
        final String originalName = orgAppName;
        builder.setView(contentView);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String rName = editText.getText().toString();
                if (TextUtils.isEmpty(rName)) {
                    return;
                }
                if (originalName != null && originalName.equalsIgnoreCase(rName)) {
                    return;
                }
                //if original name is null or diff from the new one
                renameFile(originalName, rName, ApkUtils.getExtension(appInfo.appName));
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Used by the toolbar back button. Like onBackPressed, it only closes an open popup before it
     * would finish the screen.
     */
    private void closeOrBack() {
        if (isFinishing()) {
            return;
        }
        if (actionMenu != null && actionMenu.isShowing()) {
            actionMenu.dismiss();
            return;
        }
        finish();
    }

    private void scheduleRefresh() {
        // removeCallbacksAndMessages(null) removes everything posted to this handler, so repeated
        // onResume calls leave only one pending refresh.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(refreshRunnable, 500);
    }

    @SuppressLint("StaticFieldLeak")
    private void loadDetails() {
        cancelLoad();
        loadTask = new AsyncTask<Void, Void, AppDetail>() {
            @Override
            protected void onPreExecute() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected AppDetail doInBackground(Void... params) {
                // Runs on a worker thread; ApkUtils.loadAppInfo is given the activity as its
                // Context and the entry to load.
                return new ApkUtils().loadAppInfo(AppDetailActivity.this, appData);
            }

            @Override
            protected void onPostExecute(AppDetail info) {
                if (isFinishing()) {
                    return;
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (info == null) {
                    showUninstalledDialog();
                } else {
                    appInfo = info;
                    bindAppInfo(appInfo);
                }
                // Resetting loadTask here is what allows installApk to proceed.
                loadTask = null;
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * cancel(true) also interrupts the worker thread. loadTask keeps its value after a cancel,
     * because it is only reset in onPostExecute or replaced by the next loadDetails.
     */
    private void cancelLoad() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void deleteApk() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(AppDetailActivity.this, null, getString(R.string.loading));
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return appInfo != null && new ApkUtils().deleteFile(AppDetailActivity.this, appInfo.sourcePath);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (isFinishing()) {
                    return;
                }
                // doInBackground always returns a non-null Boolean, so unboxing it here cannot
                // throw.
                if (success) {
                    Intent intent = new Intent("intent.action.myapk.apk_item_updated");
                    intent.putExtra("apk_item_updated.type", 5);
                    intent.putExtra("apk_item_updated.name", appInfo.appName);
                    intent.putExtra("apk_item_updated.path", apkPath);
                    LocalBroadcastManager.getInstance(AppDetailActivity.this).sendBroadcast(intent);
                    finish();
                } else {
                    Toast.makeText(AppDetailActivity.this, getResources().getString(R.string.msg_invalid_app_data), Toast.LENGTH_SHORT).show();
                }
                dismissProgress();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only acts for installed apps (mode 0). When ApkUtils.uninstallApp returns false, the no-app
     * toast is shown.
     */
    private void uninstallApp() {
        if (appData == null || appData.getMode() != 0) {
            return;
        }
        if (!new ApkUtils().uninstallApp(this, appInfo.packageName)) {
            showNoAppToast();
        }
    }

    private void resetActions() {
        // addActionButtons only appends, so the old buttons are removed first to avoid
        // duplicates.
        binding.layoutActions.removeAllViews();
        addActionButtons();
    }

    /**
     * For an installed app, four buttons are added: save (100), send (110), system app info (125)
     * and uninstall (131). For an APK file with a package name, send, copy link and Play Store
     * buttons are added, with compare first when the install state allows it. An APK without a
     * package name gets no buttons.
     */
    private void addActionButtons() {
        if (appInfo == null){
            return;
        }
        if (appData == null) {
            return;
        }
        if (appData.getMode() == 0) {
            binding.layoutActions.addView(createActionButton(new ActionItem(100, R.drawable.ic_save_white_24dp, "")));
            binding.layoutActions.addView(createActionButton(new ActionItem(110, R.drawable.ic_share_white_24dp, "")));
            binding.layoutActions.addView(createActionButton(new ActionItem(125, R.drawable.ic_info_outline_white_24dp, "")));
            binding.layoutActions.addView(createActionButton(new ActionItem(131, R.drawable.ic_delete_white_24dp, "")));
        } else {
            if (appInfo.packageName == null) {
                return;
            }
            // The compare button appears only when getInstallState() is neither 0 nor 900.
            if (appData.getInstallState() != 0 && appData.getInstallState() != 900) {
                binding.layoutActions.addView(createActionButton(new ActionItem(1010, R.drawable.ic_compare_arrows_white_24dp, "")));
            }
            binding.layoutActions.addView(createActionButton(new ActionItem(160, R.drawable.ic_insert_link_white_24dp, "")));
            binding.layoutActions.addView(createActionButton(new ActionItem(110, R.drawable.ic_share_white_24dp, "")));
            binding.layoutActions.addView(createActionButton(new ActionItem(170, R.drawable.ic_play_store_white_24dp, "")));
        }
    }

    /**
     * Builds a square borderless ImageButton with the item's icon. The item is stored as the tag
     * so that actionClickListener can dispatch it.
     */
    private View createActionButton(ActionItem item) {
        ImageButton imageButton = new ImageButton(this);
        // 48 dp is converted to pixels, so the button keeps the same physical size on every screen
        // density.
        final int buttonSize = (int) AppUtils.dpToPx(this, 48);
        imageButton.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        imageButton.setImageResource(item.getIconResId());
        ViewStyles.setBorderlessBackground(imageButton);
        imageButton.setOnClickListener(actionClickListener);
        imageButton.setTag(item);
        return imageButton;
    }

    /**
     * Called when this screen's installed package is removed. The entry's subtitle is returned as
     * the package-name extra with RESULT_OK before the screen finishes.
     */
    private void returnResult() {
        if (appData != null) {
            Intent intent = new Intent();
            intent.putExtra("com.jallevia.myapk.fwa.intent.data.pkg_name", appData.getSubtitle());
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows "--" when the text is null or empty, and ignores a null view.
     */
    private void setTextOrPlaceholder(TextView textView, CharSequence text) {
        if (textView == null) {
            return;
        }
        textView.setText(TextUtils.isEmpty(text) ? "--" : text);
    }

    /**
     * Mode 10 installs. Any other mode goes to launchApp, which itself acts only for mode 0.
     */
    private void openOrInstall() {
        if (appData.getMode() == 10) {
            installApk();
        } else {
            launchApp();
        }
    }

    /**
     * Does nothing while a load is still running. Paths accepted by ApkUtils.isPackageArchive need
     * API 21 or higher and go through ApkPermissionTask; all other paths go to
     * ApkUtils.installApk, and a false result shows a toast.
     */
    private void installApk() {
        if (loadTask != null) {
            return;
        }
        if (ApkUtils.isPackageArchive(apkPath)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                new ApkPermissionTask().execute();
            } else {
                showShortToast(getString(R.string.msg_apk_invalid));
            }
            return;
        }
        if (!new ApkUtils().installApk(this, apkPath)) {
            showShortToast(getString(R.string.msg_open_installer_failed));
        }
    }

    private void launchApp() {
        if (appData.getMode() != 0) {
            return;
        }
        if (!new ApkUtils().launchApp(this, appData.getSubtitle())) {
            showShortToast(getString(R.string.msg_launch_failed_no_intent));
        }
    }

    /**
     * A time of zero or below shows "--". Any other value is read as milliseconds since the epoch
     * and formatted on a 12-hour clock with an AM/PM marker in the default locale, for example
     * "03-05-2021 02:07:09 PM".
     */
    private String formatDate(long time) {
        if (time <= 0) {
            return "--";
        }
        Date date = new Date(time);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a", Locale.getDefault());
        return dateFormat.format(date);
    }

    private void setIconImage(int id, Drawable drawable) {
        ImageView iconView = findViewById(id);
        if (iconView != null) {
            iconView.setImageDrawable(drawable);
        }
    }

    /**
     * Copies appName and apkPath from the detail and fills every text field through
     * setTextOrPlaceholder, so missing values show "--". It then colors the header with the app's
     * theme color, animates the floating button and adds the inline action buttons.
     */
    private void bindAppInfo(AppDetail info) {
        if (info == null) {
            return;
        }
        if (info.packageName == null) {
            // The package info section is hidden when the detail has no package name; the fields
            // below are still filled.
            binding.layoutPackageInfo.setVisibility(View.GONE);
        }
        appName = info.appName;
        apkPath = info.sourcePath;

        setTextOrPlaceholder(binding.tvAppName, appName);
        setTextOrPlaceholder(binding.tvPackageName, info.packageName);
        setTextOrPlaceholder(binding.tvBackupAgent, info.backupAgentName);
        setTextOrPlaceholder(binding.tvMainClass, info.mainClassName);
        setTextOrPlaceholder(binding.tvDataPath, info.dataPath);

        // If formatText returns "arm64-v8a", the line reads "<build type name> ● arm64-v8a"; with
        // no ABI text, only the build type name is shown.
        String abiString = ArrayFormatter.formatText(info.abiList);
        String installLocationString;
        if (TextUtils.isEmpty(abiString)) {
            installLocationString = ArrayFormatter.getBuildTypeName(info.buildType);
        } else {
            installLocationString = ArrayFormatter.getBuildTypeName(info.buildType) + " \u25cf ";
            installLocationString += abiString;
        }
        // info.size is divided by 1024 before formatting, so 2,097,152 becomes 2048. The text
        // combines version name, version code and size, then a line break and the build type/ABI
        // line.
        setTextOrPlaceholder(binding.tvVersionSize, getString(R.string.version_size_,
                info.versionName, info.versionCode, AppUtils.formatFileSize(info.size / 1024)) + '\n'
                + installLocationString);

        setTextOrPlaceholder(binding.tvInstallTime, formatDate(info.installTime));
        setTextOrPlaceholder(binding.tvUpdateTime, formatDate(info.updateTime));
        setTextOrPlaceholder(binding.tvNativeLibPath, info.nativeLibPath);

        // When appData has a note, the note is shown in place of the file path and library list.
        if (appData.hasNote()) {
            setTextOrPlaceholder(binding.tvApkPath, appData.getNote());
        } else {
            // The base path comes first, followed on a new line by the split APK paths when there
            // are any.
            StringBuilder pathBuilder = new StringBuilder(apkPath);
            if (info.splitSourceDirs != null && info.splitSourceDirs.length > 0) {
                pathBuilder.append('\n');
                pathBuilder.append(ArrayFormatter.joinStrings(info.splitSourceDirs));
            }
            setTextOrPlaceholder(binding.tvApkPath, pathBuilder.toString());
        }
        setTextOrPlaceholder(binding.tvSharedLibs, ArrayFormatter.joinStrings(info.sharedUserLibs));
        setTextOrPlaceholder(binding.tvFeatures, ArrayFormatter.joinFeatureNames(info.features));
        setTextOrPlaceholder(binding.tvPermissions, ArrayFormatter.joinStrings(info.permissions));
        // Section titles get a count only when the array is non-empty; otherwise they keep their
        // layout text.
        if (info.permissions != null && info.permissions.length > 0) {
            setTextOrPlaceholder(binding.tvPermissionTitle,
                    getString(R.string.permission_q_, info.permissions.length));
        }
        setTextOrPlaceholder(binding.tvActivities, ArrayFormatter.joinActivityNames(info.activities));
        if (info.activities != null && info.activities.length > 0) {
            setTextOrPlaceholder(binding.tvActivityTitle,
                    getString(R.string.activity_q_, info.activities.length));
        }
        setTextOrPlaceholder(binding.tvReceivers, ArrayFormatter.joinActivityNames(info.receivers));
        if (info.receivers != null && info.receivers.length > 0) {
            setTextOrPlaceholder(binding.tvReceiverTitle,
                    getString(R.string.receiver_q_, info.receivers.length));
        }
        setTextOrPlaceholder(binding.tvServices, ArrayFormatter.joinServiceNames(info.services));
        if (info.services != null && info.services.length > 0) {
            setTextOrPlaceholder(binding.tvServiceTitle,
                    getString(R.string.service_q_, info.services.length));
        }
        setTextOrPlaceholder(binding.tvProviders, ArrayFormatter.joinProviderNames(info.providers));
        if (info.providers != null && info.providers.length > 0) {
            setTextOrPlaceholder(binding.tvProviderTitle,
                    getString(R.string.provider_q_, info.providers.length));
        }
        // The signature text is built as the joined signatures, a line break, extraText, another
        // line break and then, when extraLines is present, a "********" line followed by those
        // lines.
        StringBuilder signatureBuilder = new StringBuilder();
        signatureBuilder.append(ArrayFormatter.joinSignatures(info.signatures));
        signatureBuilder.append('\n');
        signatureBuilder.append(info.extraText);
        signatureBuilder.append('\n');
        signatureBuilder
                .append(info.extraLines != null ? "********\n" + ArrayFormatter.joinStrings(info.extraLines)
                        + '\n' : "");
        setTextOrPlaceholder(binding.tvSignatures, signatureBuilder.toString());
        setTextOrPlaceholder(binding.tvInstrumentations, ArrayFormatter.joinInstrumentationNames(info.instrumentations));
        setTextOrPlaceholder(binding.tvTargetSdk, ArrayFormatter.getSdkNameOrInit(info.targetSdk));
        setTextOrPlaceholder(binding.tvMinSdk, ArrayFormatter.getSdkNameOrInit(info.minSdk));
        setTextOrPlaceholder(binding.tvOtherInfo, info.otherInfo);

        setIconImage(R.id.img_app_detail_icon_header, info.icon);
        // info.themeColor is used as a color for the app bar, the toolbar scrim and, on API 21 and above,
        // the status bar.
        findViewById(R.id.appbar_header).setBackgroundColor(info.themeColor);
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapse_toolbar);
        collapsingToolbarLayout.setContentScrimColor(info.themeColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(info.themeColor);
        }

        // After a 350 ms delay, the floating button scales to full size over 250 ms with an
        // overshoot bounce.
        fab.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(250)
                .setStartDelay(350)
                .setInterpolator(new OvershootInterpolator()).start();
        addActionButtons();
    }

    /**
     * For an installed entry, only the removal of its own package returns a result and closes the
     * screen. For an APK entry, the removal of the matching installed package keeps the screen
     * open and only changes the actions. Removals of other packages are ignored.
     */
    private void onPackageChanged(String packageName) {
        if (appData.getMode() == 0) {
            if (packageName.equals(appData.getSubtitle())) {
                returnResult();
            }
        } else if (appInfo != null && packageName.equals(appInfo.packageName)) {
            // The installed copy of this APK is gone, so the install state is set to 0 and the
            // buttons are rebuilt; install state 0 drops the compare button.
            appData.setInstallState(0);
            resetActions();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void renameFile(final String originalName, final String renameName, final String extension) {
        new AsyncTask<Void, Void, Integer>() {
            private String oldPath;

            @Override
            protected void onPreExecute() {
                oldPath = apkPath;
                progressDialog = ProgressDialog.show(AppDetailActivity.this, null, getString(R.string.loading));
            }

            @Override
            protected Integer doInBackground(Void... params) {
                if (renameName == null || renameName.length() < 1) {
                    // -1 marks an empty name; onPostExecute handles it the same as 0.
                    return -1;
                }
                // The new name always gets the original extension back. For example, "Bar" with
                // the extension of "Foo.apk" goes to ApkUtils.withExtension.
                String newName = ApkUtils.withExtension(renameName, extension);
                String newPath = new ApkUtils().renameFile(AppDetailActivity.this, appInfo.sourcePath, newName);
                if (newPath != null) {
                    appInfo.sourcePath = newPath;
                    apkPath = appInfo.sourcePath;
                    appInfo.appName = newName;
                    return 1;
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer affected) {
                if (isFinishing()) {
                    return;
                }
                // The name and path fields are refreshed even on failure, in which case they show
                // the unchanged values.
                setTextOrPlaceholder(binding.tvApkPath, apkPath);
                setTextOrPlaceholder(binding.tvAppName, appInfo.appName);
                if (affected == null) {
                    affected = 0;
                }
                if (affected == 1) {
                    Toast.makeText(AppDetailActivity.this, getResources().getQuantityString(R.plurals.rename_files_, affected, originalName), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent("intent.action.myapk.apk_item_updated");
                    intent.putExtra("apk_item_updated.type", 1);
                    // The old full name is rebuilt from the stripped original name and the same
                    // extension.
                    intent.putExtra("apk_item_old.name", ApkUtils.withExtension(originalName, extension));
                    intent.putExtra("apk_item_updated.name", appInfo.appName);
                    intent.putExtra("apk_item_updated.path", apkPath);
                    intent.putExtra("apk_item_old.path", oldPath);
                    LocalBroadcastManager.getInstance(AppDetailActivity.this).sendBroadcast(intent);
                }
                dismissProgress();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Needs the screen registry and an APK-file entry. A copy of the detail is handed over through
     * AppDataStore instead of the intent, and then the registry's compare screen is opened.
     */
    private void openCompareActivity() {
        MyApkApplication screenHost = (MyApkApplication) getApplication();
        ScreenRegistry screenRegistry = screenHost.getScreenRegistry();
        if (screenRegistry == null) {
            return;
        }
        if (appInfo == null || appInfo.mode != 10) {
            return;
        }
        AppPackageInfo appPackageInfo = new AppPackageInfo();
        appPackageInfo.copyFrom(appInfo);
        Intent intent = new Intent(this, screenRegistry.getCompareClass());
        // The item is stored before startActivity, so it is already in place when the compare
        // screen starts.
        AppDataStore.getInstance().setApkDataItem(appPackageInfo);
        startActivity(intent);
    }

    /**
     * Sends the launcher's INSTALL_SHORTCUT broadcast with the app's launch intent and name, and
     * with the icon bitmap when the icon is a BitmapDrawable. When the package has no launch
     * intent, nothing is sent and only a message is shown.
     */
    private void createShortcut() {
        if (appInfo == null){
            return;
        }
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(appInfo.packageName);
        String message;
        if (launchIntent == null) {
            message = getString(R.string.msg_shortcut_created_no_intent);
        } else {
            Intent shortcut = new Intent();
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appInfo.appName);
            if (appInfo.icon instanceof BitmapDrawable) {
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, ((BitmapDrawable) appInfo.icon).getBitmap());
            }
            shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(shortcut);
            message = getString(R.string.msg_shortcut_created_, appInfo.appName);
        }
        showShortToast(message);
    }

    /**
     * Opens the file saver screen. zip asks for an archive, originalName keeps the current file
     * name, and deleteAfterSave is passed as the "dac" flag.
     */
    private void openFileSaver(boolean zip, boolean originalName, boolean deleteAfterSave) {
        MyApkApplication screenHost = (MyApkApplication) getApplication();
        ScreenRegistry screenRegistry = screenHost.getScreenRegistry();
        if (screenRegistry == null) {
            return;
        }
        Intent intent = new Intent(this, screenRegistry.getFileSaverClass());
        intent.putExtra("com.jallevia.myapk.ada.apkpi", apkPath);
        if (appInfo.splitSourceDirs != null) {
            intent.putExtra("com.jallevia.myapk.ada.apkspi", appInfo.splitSourceDirs);
        }
        // With originalName the current name is kept without its extension. Otherwise the pattern
        // joins appName, versionCode and versionName with the configured separator: "Foo", 12 and
        // "1.2" with separator "_" give "Foo_12_1.2".
        intent.putExtra("com.jallevia.myapk.fwa.intent.data.name", originalName ? ApkUtils.stripExtension(appName)
                : String.format(Locale.US, "%1$s%4$s%2$d%4$s%3$s", appName, appInfo.versionCode, appInfo.versionName, AppSettings.getInstance().getFileNameSeparator()));
        intent.putExtra("com.jallevia.myapk.fwa.intent.data.zip", zip);
        intent.putExtra("com.jallevia.myapk.fwa.intent.data.dac", deleteAfterSave);
        // The detail is stored in AppDataStore under apkPath for the saver screen.
        AppDataStore.getInstance().putItem(apkPath, appInfo);
        startActivity(intent);
        // Fades the saver screen in and uses no exit animation for this one.
        overridePendingTransition(R.anim.fade_in, 0);
    }

    /**
     * Action items call back
     */
    private void onActionItemClicked(ActionItem actionItem) {
        if (actionItem == null) {
            return;
        }
        // Ids come from buildActionItems and addActionButtons. Unknown ids, including the -1
        // separators, fall to default and do nothing.
        switch (actionItem.getItemId()) {
            case 100:
                openFileSaver(false, false, false);
                break;
            case 101:
                openFileSaver(true, false, false);
                break;
            case 110:
                new CopyApkTask().execute();
                break;

            case 111:
                new ZipApkTask().execute();
                break;
            case 120: {
                TextView textView = binding.tvDataPath;
                if (textView != null) {
                    // Passes the data path text as shown, so "--" is passed when the detail had no
                    // data path.
                    openFolder(textView.getText().toString());
                }
            }
            break;
            case 121: {
                // On the usual storage layout the cache folder is "<storage>/Android/data/<own
                // package>/cache". Two parents up gives "<storage>/Android/data", and adding the
                // shown package name gives that app's external data folder.
                File cacheFolder = getExternalCacheDir();
                if (cacheFolder == null) {
                    break;
                }
                File androidRoot = cacheFolder.getParentFile();
                if (androidRoot == null) {
                    break;
                }
                File dataRoot = androidRoot.getParentFile();
                if (dataRoot == null) {
                    break;
                }

                TextView textView = binding.tvPackageName;
                if (textView != null) {
                    String path = dataRoot.getAbsolutePath() + File.separatorChar + textView.getText();
                    openFolder(path);
                }
            }
            break;
            case 125: {
                TextView textView = binding.tvPackageName;
                if (textView != null) {
                    // The package name is read from the text view, so "--" is passed when the
                    // detail had none.
                    openAppSettings(textView.getText().toString());
                }
            }
            break;
            case 131:
                uninstallApp();
                break;
            case 150:
                if (appInfo == null) {
                    break;
                }
                // Opens the folder that holds the APK file.
                File apkFile = new File(appInfo.sourcePath);
                File containFolder = apkFile.getParentFile();
                if (containFolder != null) {
                    openFolder(containFolder.getAbsolutePath());
                }
                break;
            case 130:
                searchPlayStore();
                break;
            case 170:
                openPlayStoreDetail();
                break;
            case 160:
                if (appInfo == null) {
                    // return has the same effect as break here, since nothing follows the switch.
                    return;
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard == null) {
                    return;
                }
                ClipData clip = ClipData.newPlainText("",
                        "https://play.google.com/store/apps/details?id=" + appInfo.packageName);
                clipboard.setPrimaryClip(clip);
                showShortSnackbar(getString(R.string.msg_copied_to_clipboard));
                break;
            case 1050:
                if (appInfo == null) {
                    return;
                }
                ClipboardManager infoClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (infoClipboard == null) {
                    return;
                }
                try {
                    // A null checksum is passed when no hash has been computed. Any exception from
                    // buildDetailText shows the empty message instead.
                    ClipData infoClip = ClipData.newPlainText("", appInfo.buildDetailText(this, checksum));
                    infoClipboard.setPrimaryClip(infoClip);
                    showShortSnackbar(getString(R.string.msg_copied_app_info_to_clipboard));
                } catch (Exception e) {
                    showShortSnackbar(getString(R.string.msg_empty));
                }
                break;
            case 1010:
                openCompareActivity();
                break;
            case 1080:
                // copy
                openFileSaver(false, true, false);
                break;
            case 1090:
                // move
                openFileSaver(false, true, true);
                break;
            case 1070:
                showRenameDialog();
                break;
            case 1060:
                confirmDelete();
                break;
            case 1000:
                createShortcut();
                break;
            case 1030:
                // Exporting the icon needs storage write permission. Without it, the permission is
                // requested with code 199, and onRequestPermissionsResult starts the export once
                // it is granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    extractAppIcon();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 199);
                }
                break;
            case 140:
                installApk();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the system app details screen for the package when some activity can handle that
     * intent; otherwise the no-app toast is shown.
     */
    private void openAppSettings(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + packageName));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            showNoAppToast();
        }
    }

    private void openFolder(String path) {
        Uri definedUri = Uri.parse(path);
        Intent intent = new Intent(Intent.ACTION_VIEW, definedUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(definedUri, "resource/folder");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(StorageUtils.getFileUri(this, path), "*/*");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                showNoAppToast();
            }
        }
    }

    private boolean shareFile(String filePath) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("*/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, StorageUtils.getFileUri(this, filePath));
        if (sendIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(sendIntent);
            return true;
        }
        showNoAppToast();
        return false;
    }

    @SuppressLint("StaticFieldLeak")
    private void extractAppIcon() {
        if (extractIconTask != null) {
            return;
        }
        // The drawable is read here on the main thread, because views must not be touched from the
        // worker thread.
        final Drawable drawable = ((ImageView) findViewById(R.id.img_app_detail_icon_header)).getDrawable();
        if (appInfo == null || !(drawable instanceof BitmapDrawable)) {
            showShortToast(getString(R.string.msg_extract_icon_failed));
            return;
        }

        extractIconTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap == null) {
                    return false;
                }
                String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String folderPath = externalStoragePath + File.separatorChar + getString(R.string.app_icon_folder);
                File folder = new File(folderPath);
                if (!folder.exists()) {
                    if (!folder.mkdirs()) {
                        return false;
                    }
                }
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(folder.getAbsolutePath() + File.separatorChar + appInfo.packageName + ".png");
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed on both the success and the failure path, and an error
                    // while closing is ignored.
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            //no op
                        }
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (isFinishing()) {
                    return;
                }
                String message = success ? getString(R.string.msg_extract_icon_success,
                        getString(R.string.app_icon_folder)) : getString(R.string.msg_extract_icon_failed);
                showShortToast(message);
                // Resetting the field allows the next export to start.
                extractIconTask = null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tries the market: scheme first, then the Play Store web page, and shows a toast when neither
     * intent resolves.
     */
    private void openPlayStoreDetail() {
        if (appInfo == null) {
            return;
        }
        if (appName == null) {
            return;
        }
        //try to open app directly with market scheme
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appInfo.packageName));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            return;
        }
        //try to open in web interface
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appInfo.packageName));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            return;
        }
        showNoAppToast();
    }

    private void searchPlayStore() {
        if (appName == null) {
            return;
        }

        //try to open app directly with market scheme
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(appName)));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            return;
        }
        //try to open in web interface
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=" + Uri.encode(appName)));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            return;
        }
        showNoAppToast();
    }

    /**
     * Builds the popup list for the entry's mode, using items with id -1 as separators. Returns
     * null without an entry. The APK branch reads appInfo, which showActionMenu has already
     * checked for null.
     */
    private List<ActionItem> buildActionItems() {
        if (appData == null) {
            return null;
        }
        List<ActionItem> actionItems = new ArrayList<>();
        Drawable iconDrawable = ViewStyles.createCircleDrawable((int) AppUtils.dpToPx(this, 8),
                AppUtils.getThemeColor(this, R.attr.colorAccent));
        // -1 marks a separator
        if (appData.getMode() == 0) {
            actionItems.add(new ActionItem(100, iconDrawable, getString(R.string.common_text_save_as)));
            actionItems.add(new ActionItem(101, iconDrawable, getString(R.string.common_text_zip_and_save_as)));
            actionItems.add(new ActionItem(-1, 0, null));
            actionItems.add(new ActionItem(110, iconDrawable, getString(R.string.common_text_send)));
            actionItems.add(new ActionItem(111, iconDrawable, getString(R.string.common_text_zip_and_send)));
            actionItems.add(new ActionItem(-1, 0, null));
            actionItems.add(new ActionItem(1030, iconDrawable, getString(R.string.extract_app_icon)));
            actionItems.add(new ActionItem(1050, iconDrawable, getString(R.string.copy_app_info)));
            actionItems.add(new ActionItem(-1, 0, null));
            actionItems.add(new ActionItem(170, iconDrawable, getString(R.string.open_play_store)));
            actionItems.add(new ActionItem(160, iconDrawable, getString(R.string.copy_play_store_link)));
            actionItems.add(new ActionItem(-1, 0, null));
            if (appData != null && appData.getMode() == 0) {
                actionItems.add(new ActionItem(1000, iconDrawable, getString(R.string.create_shortcut)));
                actionItems.add(new ActionItem(-1, 0, null));
            }
            actionItems.add(new ActionItem(120, iconDrawable, getString(R.string.open_internal_data_path)));
            actionItems.add(new ActionItem(121, iconDrawable, getString(R.string.open_external_data_path)));
            actionItems.add(new ActionItem(125, iconDrawable, getString(R.string.open_def_app_info)));
            actionItems.add(new ActionItem(-1, 0, null));
            actionItems.add(new ActionItem(130, iconDrawable, getString(R.string.common_text_similar_app)));
            // Uninstall is listed only when appData.isSystem() is false.
            if (appData != null && appData.getMode() == 0 && !appData.isSystem()) {
                actionItems.add(new ActionItem(131, iconDrawable, getString(R.string.common_text_uninstall)));
            }
        } else {
            if (appInfo.packageName != null) {
                actionItems.add(new ActionItem(140, iconDrawable, getString(R.string.install)));
                actionItems.add(new ActionItem(-1, 0, null));
                if (appData.getInstallState() != 0 && appData.getInstallState() != 900) {
                    actionItems.add(new ActionItem(1010, iconDrawable, getString(R.string.compare_to_installed)));
                    actionItems.add(new ActionItem(-1, 0, null));
                }
            }
            actionItems.add(new ActionItem(110, iconDrawable, getString(R.string.common_text_send)));
            actionItems.add(new ActionItem(111, iconDrawable, getString(R.string.common_text_zip_and_send)));
            actionItems.add(new ActionItem(-1, 0, null));

            if (appInfo.packageName != null) {
                actionItems.add(new ActionItem(1030, iconDrawable, getString(R.string.extract_app_icon)));
                actionItems.add(new ActionItem(1050, iconDrawable, getString(R.string.copy_app_info)));
                actionItems.add(new ActionItem(-1, 0, null));
            }
            // Move, copy, rename, delete and show-in-folder are offered only when appData has no
            // note.
            if (!appData.hasNote()) {
                actionItems.add(new ActionItem(1090, iconDrawable, getString(R.string.move)));
                actionItems.add(new ActionItem(1080, iconDrawable, getString(R.string.copy)));
                actionItems.add(new ActionItem(-1, 0, null));
                actionItems.add(new ActionItem(1070, iconDrawable, getString(R.string.rename)));
                actionItems.add(new ActionItem(1060, iconDrawable, getString(R.string.delete)));
                actionItems.add(new ActionItem(-1, 0, null));
                actionItems.add(new ActionItem(150, iconDrawable, getString(R.string.show_in_explorer)));
                actionItems.add(new ActionItem(-1, 0, null));
            }
            if (appInfo.packageName != null) {
                actionItems.add(new ActionItem(170, iconDrawable, getString(R.string.open_play_store)));
                actionItems.add(new ActionItem(160, iconDrawable, getString(R.string.copy_play_store_link)));
            }
        }

        // Drops a trailing separator. For example, an APK entry with a note and no package name
        // yields send, zip-and-send and a separator, and that final separator is removed. Both
        // branches always add items, so the list is never empty at this point.
        final ActionItem lastItem = actionItems.get(actionItems.size() - 1);
        if (lastItem != null && lastItem.getItemId() == -1) {
            actionItems.remove(lastItem);
        }
        return actionItems;
    }
}

/*
 * Turns an ACTION_VIEW URI for an APK into a file entry and hands it to the app's detail screen.
 * onCreate waits for storage permission. LoadFileTask then resolves the URI off the main thread to
 * a direct path, or copies content of up to 100 MiB into the cache, and fills an AppEntry from the
 * file and the APK. onPostExecute passes the entry to openDetailScreen, or calls showError to show
 * the too-large hint when only the size could be learned. Every path except the hint closes the
 * activity without waiting for the user.
 */
package com.jallevia.myapk.appdetail.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.jallevia.myapk.framework.MyApkApplication;
import com.bluefile.yun.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Intro activity when user open an apk file
 */
public class OpenApkActivity extends BaseActivity {
    @Override protected boolean shouldApplyTheme() {
        return true;
    }

    static class LoadFileTask extends AsyncTask<Uri, Void, com.jallevia.myapk.appinfo.AppEntry> {
        /**
         * Weak, so a running task does not keep a destroyed activity in memory. Each use reads it
         * again and stops when it is gone.
         */
        WeakReference<OpenApkActivity> activityRef;

        LoadFileTask(OpenApkActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Returns null for a null path or for anything that is not a readable regular file, and
         * doInBackground then returns null. The note is the decoded URI only for copied content,
         * and null otherwise.
         */
        private com.jallevia.myapk.appinfo.AppEntry buildFileInfo(final String path, final String title) {
            if (path == null) {
                return null;
            }
            final File file = new File(path);
            if (!file.isFile() || !file.canRead()) {
                return null;
            }
            final com.jallevia.myapk.appinfo.AppEntry info = new com.jallevia.myapk.appinfo.AppEntry();
            info.setTitle(file.getName());
            info.setDirectory(file.getParent());
            info.setSize(file.length());
            info.setModifiedTime(file.lastModified());
            info.setNote(title);
            return info;
        }

        /**
         * Set only when content exceeds the size limit. onPostExecute reads it on the main thread
         * to choose the hint screen over the toast. Volatile because it is written on the worker
         * thread.
         */
        private volatile long fileSize;

        @Override protected com.jallevia.myapk.appinfo.AppEntry doInBackground(final Uri... data) {
            final Uri uri = data[0];
            String apkPath = null, title = null;

            try {
                // Tries a real filesystem path first and then a content path. Copying is used only
                // when both fail.
                apkPath = com.jallevia.myapk.storage.StorageUtils.getRealPathFromUri(activityRef.get(), uri);
                if (apkPath == null) {
                    apkPath = com.jallevia.myapk.storage.StorageUtils.resolveContentPath(uri);
                }

                if (apkPath == null) {
                    final long fileSize = com.jallevia.myapk.storage.StorageUtils.getContentSize(activityRef.get(), uri);
                    if (fileSize <= 0) {
                        return null;
                    }

                    // 100 * 1024 * 1024 is 104,857,600 bytes. Larger content is not copied and
                    // only its size is recorded, so apkPath stays null and the task returns null.
                    if (fileSize > 100 * 1024 * 1024) {
                        // The local variable shadows the field, so the this. prefix is what makes
                        // the size visible to onPostExecute.
                        this.fileSize = fileSize;
                    } else {
                        apkPath = com.jallevia.myapk.storage.StorageUtils.copyContentToCache(activityRef.get(), uri);
                        if (apkPath != null) {
                            // Only copied content gets a title: the decoded URI, which
                            // buildFileInfo stores as the entry's note.
                            title = com.jallevia.myapk.apk.ApkUtils.urlDecode(uri.toString());
                        }
                    }
                }
            } catch (Exception ignored) {}

            // Any exception above leaves apkPath unset or unchanged. A null path ends in a null
            // result and the invalid-APK toast.
            com.jallevia.myapk.appinfo.AppEntry info = buildFileInfo(apkPath, title);

            if (info == null) {
                return null;
            }

            // Checked after the file work because the activity may have been destroyed in the
            // meantime, and fillFileInfo needs a live one.
            final OpenApkActivity activity = activityRef.get();

            if (activity == null) {
                return null;
            }

            // fillFileInfo fills info from the file and returns the install state.
            info.setInstallState(new com.jallevia.myapk.apk.ApkUtils().fillFileInfo(activity, apkPath, info));

            return info;
        }

        @Override protected void onPostExecute(com.jallevia.myapk.appinfo.AppEntry info) {
            final OpenApkActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }

            // The hint screen is shown only for oversize content. Every other failure goes to
            // openDetailScreen(null), which shows a toast and finishes.
            if (info == null && fileSize > 0) {
                activity.showError(fileSize);
            } else {
                activity.openDetailScreen(info);
            }
        }
    }

    /**
     * Replaces the progress views with the hint and an OK button that closes the screen. The size
     * argument is not displayed.
     */
    private void showError(final long fileSize) {
        findViewById(R.id.pbLoading).setVisibility(View.GONE);
        findViewById(R.id.tvLoading).setVisibility(View.GONE);
        findViewById(R.id.tvHint).setVisibility(View.VISIBLE);
        View btnOk = findViewById(R.id.btnOk);
        btnOk.setVisibility(View.VISIBLE);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadFromIntent() {
        Intent intent = getIntent();

        // Only ACTION_VIEW with a data URI starts a load. Any other launch shows the invalid-APK
        // toast and closes.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null) {
            final Uri uri = intent.getData();
            new LoadFileTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        } else {
            showShortToast(getString(R.string.msg_apk_invalid));
            finish();
        }
    }

    /**
     * Finishes on every path. A null entry gets a toast, and a missing screen registry closes the
     * screen without starting anything.
     */
    public void openDetailScreen(final com.jallevia.myapk.appinfo.AppEntry info) {
        if (info == null) {
            showShortToast(getString(R.string.msg_apk_invalid));
        } else {
            com.jallevia.myapk.framework.ScreenRegistry registry = ((MyApkApplication) getApplication()).getScreenRegistry();
            if (registry == null) {
                finish();
                return;
            }
            final Intent intent = new Intent(this, registry.getDetailClass());
            final com.jallevia.myapk.appinfo.ProfileEntry appInfo = new com.jallevia.myapk.appinfo.ProfileEntry();
            // The entry is built with mode 10 and the full path (directory, separator, name) as
            // its subtitle, then sent under the app_data_temp extra.
            appInfo.setMode(10);
            appInfo.setBuildType(info.getBuildType());
            appInfo.setInstallState(info.getInstallState());
            appInfo.setTitle(info.getTitle());
            appInfo.setSubtitle(info.getDirectory() + File.separatorChar + info.getTitle());
            appInfo.setSize(info.getSize());
            appInfo.setNote(info.getNote());
            intent.putExtra("com.jallevia.myapk.fwa.intent.app_data_temp", appInfo);
            startActivity(intent);
        }

        finish();
    }

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mini);

        // Loads at once when storage permission is already granted. On Android 6.0 and later it
        // asks first and loads in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadFromIntent();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 110);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permission again instead of reading grantResults, and treats every request
        // code the same way. A denial closes the screen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadFromIntent();
        } else {
            finish();
        }
    }
}

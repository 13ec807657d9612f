/*
 * Lets the user browse folders and pick one to save into. Subclasses supply the layout, the file
 * name and the actual write through saveToFolder. depth counts how many levels below the
 * storage-root list the user has gone, and currentPath is the folder shown. fileItems is the one
 * list shared with FolderAdapter, and loadDirectory refills it in place. The list is built only
 * once write permission is granted, either in onCreate or in onRequestPermissionsResult. Tapping a
 * row goes down a level, back goes up, and save asks for confirmation before overwriting.
 */
package com.jallevia.myapk.fwa.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.core.content.ContextCompat;

import com.jallevia.myapk.appdetail.activity.BaseActivity;
import com.jallevia.myapk.fwa.adapter.FolderAdapter;
import com.jallevia.myapk.appinfo.SortKey;
import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.storage.StorageUtils;
import com.bluefile.yun.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileSaverActivity extends BaseActivity {

    private int        depth;
    private String     currentPath;
    private FolderAdapter adapter;

    private List<SortKey> fileItems;

    private ListView    fileListView;
    private TextView    saveButton;
    private ImageButton closeButton;

    private TextView    folderText;
    private ImageButton backButton;

    /**
     * Returns false at depth 0, so onBackPressed falls through and closes the activity. Example:
     * depth 2 at /storage/emulated/0/Download gives depth 1 and reloads /storage/emulated/0.
     * loadDirectory shows the back button again, so the depth-0 check below must come after the
     * load to hide it.
     */
    private boolean navigateUp() {
        if (depth == 0) {
            return false;

        } else {
            depth--;

            if (currentPath != null) {
                File file = new File(currentPath);
                currentPath = file.getParent();

                loadDirectory(currentPath);
            }

            if (depth < 0) {
                depth = 0;
            }

            if (depth == 0) {
                setBackVisible(false);
            }
        }

        return true;
    }

    private void loadStorageRoots() {
        // Replaces fileItems with a new list. This must happen before the adapter is built, since
        // the adapter holds the list that loadDirectory later refills.
        fileItems = listStorageRoots(getBaseContext());
    }

    private void checkPermissionAndSave() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            saveFile();
        } else {
            // Runtime permission requests exist only from API 23. On older versions a missing
            // permission makes the save do nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_PERMISSION_SAVE);
            }
        }
    }

    private void saveFile() {
        // Saving is refused on the storage-root list, where depth is 0. isNotRootFolder checks
        // only depth.
        if (!isNotRootFolder(currentPath)) {
            showShortSnackbar(getString(R.string.toast_save_file_failed_folder_is_root));
            return;
        }

        // The check uses getInputFileName, but the path is built from getFileName. Both return
        // null by default, so a subclass that overrides neither can never save.
        if (TextUtils.isEmpty(getInputFileName())) {
            showShortSnackbar(getString(R.string.msg_invalid_file_name));
            return;
        }

        String fileName = getFileName();
        String newFilePath = currentPath + File.separatorChar + fileName;
        File newFile = new File(newFilePath);

        // An existing file needs confirmation first. saveToFolder, where subclasses save,
        // runs only after the user confirms.
        if (newFile.exists()) {
            showDialog(Html.fromHtml(getString(R.string.msg_file_exist, fileName)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveToFolder(currentPath);
                }
            });

        } else {
            saveToFolder(currentPath);
        }
    }

    /**
     * These request codes tell onRequestPermissionsResult whether to resume a save or the first
     * list load.
     */
    private static final int REQUEST_PERMISSION_SAVE = 111;
    private static final int REQUEST_PERMISSION_LOAD = 110;

    /**
     * Fixed candidate mount points. Each is checked for existence and readability every time the
     * roots are listed.
     */
    @SuppressLint("SdCardPath")
    private final String[] sdcardPaths = {
            "/storage/sdcard0",
            "/storage/sdcard1",
            "/storage/extsdcard",
            "/storage/sdcard0/external_sdcard",
            "/storage/extSdcard",
            "/storage/extSdCard",
            "/mnt/extsdcard",
            "/mnt/sdcard/external_sd",
            "/mnt/external_sd",
            "/mnt/media_rw/sdcard1",
            "/removable/microsd",
            "/mnt/emmc",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/removable/sdcard1",
            "/data/sdext",
            "/data/sdext2",
            "/data/sdext3",
            "/data/sdext4",
            "/mnt/Removable/MicroSD",
            "/Removable/MicroSD"
    };

    /**
     * The primary external storage is always added. A candidate path is added only if it exists,
     * is readable, is not already listed, and its listing differs from every root added so far,
     * which hides the same storage mounted under another path. A root reported by StorageUtils is
     * added last, and then everything is sorted by SortKey's order.
     */
    private List<SortKey> listStorageRoots(Context context) {
        List<SortKey> keys = new ArrayList<>();

        List<String> addedItems = new ArrayList<>();
        File root = Environment.getExternalStorageDirectory().getAbsoluteFile();
        // addedItems holds plain paths for the duplicate checks, separate from the SortKeys shown.
        addedItems.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        keys.add(new SortKey(root.getAbsolutePath(), root.getName()));

        for (String path : sdcardPaths) {
            File file = new File(path);

            if (file.exists() && file.canRead() && !addedItems.contains(path) && !hasSameListing(addedItems, path)) {
                addedItems.add(path);

                keys.add(new SortKey(file.getAbsolutePath(), file.getName()));
            }
        }

        if (StorageUtils.hasWritableSdCardAccess(context)) {
            String sdCardPath[] = StorageUtils.getStorageRootNames(context);

            // The array is read as index 0 for the path and index 1 for the display name, so it
            // needs at least two elements.
            if (sdCardPath != null && sdCardPath.length > 1) {
                keys.add(new SortKey(sdCardPath[0], sdCardPath[1]));
            }
        }

        Collections.sort(keys);

        return keys;
    }

    private void setBackVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the header layout from shifting when the button hides.
        backButton.setEnabled(visible);
        backButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Compares the candidate's entry names with those of each root already added. The first
     * identical listing marks it as a duplicate.
     */
    private boolean hasSameListing(List<String> toCheck, String path) {
        String[] fileList = new File(path).list();
        String[] existList;

        for (String item : toCheck) {
            existList = new File(item).list();

            if (isSameListing(fileList, existList)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Two listings count as the same only if they have equal length and the same names at each
     * position, so order matters.
     */
    private boolean isSameListing(String[] strings1, String[] strings2) {
        if (strings1.length != strings2.length) {
            return false;
        }

        for (int i = 0; i < strings1.length; i++) {
            if (!strings1[i].equals(strings2[i])) {
                return false;
            }
        }

        return true;
    }

    private void loadDirectory(String path) {
        if (path == null) {
            return;
        }

        // The shared list is cleared in place, so the adapter sees the new contents after
        // notifyDataSetChanged.
        fileItems.clear();

        try {
            boolean loadRoots = false;

            // "/storage" itself, and folders whose listFiles returns null at depth 0, show the
            // storage root list instead. Deeper, such a folder shows as empty.
            if (!"/storage".equals(path)) {
                File file = new File(path);

                StorageUtils.isInExternalStorageRoot(getBaseContext(), file);

                File[] files = file.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // Only folders are listed, since the user is choosing where to save, not
                        // which file.
                        if (pathname.isDirectory()) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                if (files != null) {
                    List<SortKey> items = new ArrayList<>();

                    for (File item : files) {
                        items.add(new SortKey(item.getAbsolutePath(), item.getName()));
                    }

                    Collections.sort(items);
                    fileItems.addAll(items);
                } else {
                    loadRoots = depth == 0;
                }

            } else {
                loadRoots = true;
            }

            if (loadRoots) {
                List<SortKey> roots = listStorageRoots(getBaseContext());

                if (roots != null) {
                    fileItems.addAll(roots);
                }
            }

            adapter.notifyDataSetChanged();
            folderText.setText(currentPath);
            // The back button is shown after every successful load. navigateUp hides it again once
            // depth reaches 0.
            setBackVisible(true);
        } catch (Exception e) {
            // fileItems was already cleared before the failure, so the list shows only what had
            // been added up to that point.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Empty hook. Subclasses write the file into path here. It runs only after the overwrite
     * confirmation, when one is needed.
     */
    protected void saveToFolder(String path) {

    }

    protected void setCurrentPath(String path) {
        currentPath = path;
    }

    /**
     * Called with the launching intent before initViews, so subclasses can read extras before any
     * view exists.
     */
    protected void onIntentReceived(Intent intent) {

    }

    protected boolean isNotRootFolder(String path) {
        return depth > 0;
    }

    @Override
    public void onBackPressed() {

        if (navigateUp()) {
            return;
        }

        super.onBackPressed();
    }

    @TargetApi(23)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window background and the status bar get the same translucent color, so the activity
        // appears as an overlay.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(0x79000000));
            AppUtils.setStatusBarColor(FileSaverActivity.this, 0x79000000);
        }

        // The content view has to be set before initViews looks up views.
        setContentView(getLayoutResId());

        onIntentReceived(getIntent());
        initViews();
        setListeners();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setupList();
        } else {
            try {
                // If the permission request cannot be started, a snackbar is shown and the list
                // stays unbuilt.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_LOAD);
            } catch (ActivityNotFoundException ex) {
                showOkSnackbar(getString(R.string.toast_no_app));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // After a grant, the action matching the request code is resumed. A denial leaves
        // everything as it was.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSION_SAVE) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                saveFile();
            }

        } else if (requestCode == REQUEST_PERMISSION_LOAD) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                setupList();
            }
        }
    }

    public FolderAdapter getAdapter() {
        return adapter;
    }

    /**
     * The resource id of the content view; subclasses override this.
     * @return The resource id of the content view, -1 by default.
     */
    protected @LayoutRes int getLayoutResId() {
        return -1;
    }

    protected String getInputFileName() {
        return null;
    }

    protected String getFileName() {
        return null;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * This is the only place the adapter is created. It shares fileItems with loadStorageRoots and
     * loadDirectory.
     */
    protected void setupList() {
        loadStorageRoots();

        adapter = new FolderAdapter(this, fileItems);
        fileListView.setAdapter(adapter);
    }

    protected void initViews() {
        fileListView   = findViewById(R.id.list_dialog_file_saver);
        saveButton     = findViewById(R.id.tv_dialog_file_saver_save);
        closeButton    = findViewById(R.id.ib_close);

        backButton     = findViewById(R.id.tv_dialog_file_saver_back);
        setBackVisible(false);// Initial status

        folderText = findViewById(R.id.tv_dialog_file_saver_selected_folder);
    }

    public void scrollToBottom() {
        // Selects the last row. With an empty list the position is -1.
        fileListView.setSelection(adapter.getCount() - 1);
    }

    protected void setListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionAndSave();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateUp();
            }
        });

        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // depth is raised before loading, so loadDirectory's fallback for an unreadable
                // folder treats it as below the root list and shows it as empty.
                depth++;
                currentPath = fileItems.get(position).getPath();
                loadDirectory(currentPath);
            }
        });

    }
}

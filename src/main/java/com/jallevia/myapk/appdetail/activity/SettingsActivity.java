/*
 * Settings screen that binds each row of activity_setting to an AppSettings value or an action.
 * The rows toggle popup animation and the split-archive extension, edit the file-name separator,
 * choose the theme and backup folder, reset the folder, grant SD-card access, and open feedback
 * mail or the about screen. initViews wires the click listeners and fills the status texts once
 * from onCreate; each update method re-reads AppSettings and rewrites its TextView after a change.
 * Two requests come back through callbacks: the storage permission (code 110) returns to
 * onRequestPermissionsResult, and the document-tree pick (code 120) returns to onActivityResult.
 */
package com.jallevia.myapk.appdetail.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.jallevia.myapk.framework.MyApkApplication;
import com.jallevia.myapk.framework.ScreenRegistry;
import com.jallevia.myapk.apk.MailComposer;
import com.jallevia.myapk.fwa.dialog.ColorDialog;
import com.jallevia.myapk.fwa.dialog.MusicFolderDialog;
import com.jallevia.myapk.settings.AppSettings;
import com.jallevia.myapk.storage.SafFileUtils;
import com.jallevia.myapk.storage.StorageUtils;
import com.bluefile.yun.R;

public class SettingsActivity extends BaseActivity {
    private TextView popupAnimStatusView;
    private TextView separatorDescView;
    private TextView preferredSplitExtView;

    /**
     * True when the folder dialog could not be shown because fragment state was already saved.
     * onResumeFragments then calls selectApkFolder again, which clears the flag once the dialog is
     * shown.
     */
    private boolean folderDialogPending;

    /**
     * Shows enabled or disabled from the in-memory popup-animation flag; called at setup and after
     * each toggle.
     */
    private void updatePopupAnimStatus() {
        popupAnimStatusView.setText(getString(AppSettings.getInstance().isPopupAnim() ? R.string.enabled : R.string.disabled));
    }

    private void updatePreferredSplitExt() {
        String currentExt = AppSettings.getInstance().getBackupSplitExt();

        // Only ".apks" and ".aspk" set a label; any other value leaves the text as it was.
        switch (currentExt) {
            case ".apks":
                preferredSplitExtView.setText(getString(R.string.apks_ext));
                break;

            case ".aspk":
                preferredSplitExtView.setText(getString(R.string.aspk_recommended));
                break;
        }
    }

    private void updateSeparatorDesc() {
        // The view may be absent from the layout, hence the null check; the current separator is
        // inserted into the current_value_ format string.
        if (separatorDescView != null) {
            separatorDescView.setText(getString(R.string.current_value_, AppSettings.getInstance().getFileNameSeparator()));
        }
    }

    private void resetDefaultFolder() {
        // The folder is cleared to null only from the listener handed to showDialog with the reset
        // message, not directly on click.
        showDialog(getString(R.string.msg_reset_def_folder), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                AppSettings.getInstance().setBackupFolder(getApplicationContext(), null);
            }
        });
    }

    private void initViews() {
        TextView currentThemeView = findViewById(R.id.tv_current_theme);
        if (currentThemeView != null) {
            currentThemeView.setText(getString(R.string.current_theme_, AppSettings.getInstance().getThemeLabel(this)));
        }

        View backBtn = findViewById(R.id.ib_back);
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        View sendFeedbackView = findViewById(R.id.tv_feedback);
        if (sendFeedbackView != null) {
            sendFeedbackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFeedbackMail(getString(R.string.andat_mail), getString(R.string.feedback_sbj), "");
                }
            });
        }

        View aboutView = findViewById(R.id.tv_about);
        if (aboutView != null) {
            aboutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAbout();
                }
            });
        }

        View selectFolderView = findViewById(R.id.lo_select_apk_folder);
        if (selectFolderView != null) {
            selectFolderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The folder picker needs write access. When it is missing, request code 110
                    // is used and onRequestPermissionsResult opens the picker once access is
                    // granted. Runtime requests exist only from API 23.
                    if (ContextCompat.checkSelfPermission(
                            SettingsActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED) {

                        selectApkFolder();
                    }
                    else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    110
                            );
                        }
                    }
                }
            });
        }

        View selectThemeView = findViewById(R.id.lo_select_theme);
        if (selectThemeView != null) {
            selectThemeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTheme();
                }
            });
        }

        View resetBackupFolderView = findViewById(R.id.tv_reset_bak_folder);
        if (resetBackupFolderView != null) {
            resetBackupFolderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetDefaultFolder();
                }
            });
        }

        View popupMenuView = findViewById(R.id.lo_popup_menu);
        if (popupMenuView != null) {
            popupMenuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the in-memory flag only; savePopupAnim in onPause writes it out.
                    boolean newValue = !AppSettings.getInstance().isPopupAnim();
                    AppSettings.getInstance().setPopupAnim(newValue);

                    updatePopupAnimStatus();
                }
            });
        }

        // These status views are stored in fields for the update methods, which dereference
        // popupAnimStatusView and preferredSplitExtView without null checks, so those ids must
        // exist in the layout.
        popupAnimStatusView = findViewById(R.id.tv_popup_anim_status);
        updatePopupAnimStatus();

        separatorDescView = findViewById(R.id.tv_filename_separator_character_desc);
        updateSeparatorDesc();

        View filenameCharView = findViewById(R.id.lo_filename_character);
        if (filenameCharView != null) {
            filenameCharView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editSeparatorCharacter();
                }
            });
        }

        preferredSplitExtView = findViewById(R.id.tv_preferred_split_ext);
        updatePreferredSplitExt();

        View loPreferSplitExt = findViewById(R.id.lo_prefer_split_ext);
        if (loPreferSplitExt != null) {
            loPreferSplitExt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As with the popup toggle, the new extension is written by saveBackupSplitExt
                    // in onPause.
                    AppSettings.getInstance().toggleBackupSplitExt();
                    updatePreferredSplitExt();
                }
            });
        }

        // Decides whether the SD-card row is visible from the current storage state.
        updateSdCardAccessRow();
    }

    private void setupPlaceholder() {}

    private void openAbout() {
        // If the application has no ScreenRegistry, the click has no effect.
        final MyApkApplication application = (MyApkApplication)getApplication();
        final ScreenRegistry screenRegistry = application.getScreenRegistry();

        if (screenRegistry != null) {
            startActivity(new Intent(this, screenRegistry.getAboutClass()));
        }
    }

    private void selectApkFolder() {
        // If the state is already saved, the dialog is shown later when fragments resume.
        if (!getSupportFragmentManager().isStateSaved()) {
            MusicFolderDialog dialog = new MusicFolderDialog();
            dialog.show(getSupportFragmentManager(), "MusicFolderDialog");
            folderDialogPending = false;
        }
        else {
            // Showing the DialogFragment after state is saved would fail its commit with
            // IllegalStateException, so the show is left to onResumeFragments.
            folderDialogPending = true;
        }
    }

    private void editSeparatorCharacter() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.filename_separator_character));
        builder.setMessage(getString(R.string.msg_enter_separator_character));

        View view = getLayoutInflater().inflate(R.layout.dialog_default_filename_character, null);
        final EditText input = view.findViewById(R.id.et_content);
        // Starts from the saved separator, with the cursor placed at its end.
        input.setText(AppSettings.getInstance().getFileNameSeparator());
        input.setSelection(input.getText().length());

        builder.setView(view);
        // The empty listeners only make the buttons appear. The positive button's real handler is
        // attached after show, so an invalid entry can keep the dialog open instead of taking the
        // default dismiss.
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        // getButton returns the button only once the dialog is shown, which is why the handler is
        // set after builder.show().
        final AlertDialog dialog = builder.show();
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = input.getText().toString();
                    // Empty input falls back to "-": clearing the field and pressing OK stores
                    // "-".
                    if (TextUtils.isEmpty(value)) {
                        value = "-";
                    }

                    // A value that StorageUtils.isFileName rejects replaces the message with an
                    // error and leaves the dialog open for another try; nothing is stored.
                    if (!StorageUtils.isFileName(value)) {
                        dialog.setMessage(getString(R.string.msg_invalid_character));
                        return;
                    }

                    AppSettings.getInstance().setFileNameSeparator(getApplicationContext(), value);
                    updateSeparatorDesc();

                    // Dismiss runs only on success, because this listener replaced the default
                    // auto-dismiss.
                    dialog.dismiss();
                }
            });
        }
    }

    private void selectTheme() {
        ColorDialog dialog = new ColorDialog();
        dialog.show(getSupportFragmentManager(), "SelectColorDialog");
    }

    private void requestSdCardAccess() {
        // Returns without doing anything when writable SD-card access already exists; the picker
        // result comes back to onActivityResult under request code 120.
        if (StorageUtils.hasWritableSdCardAccess(this)) {
            return;
        }

        // ACTION_OPEN_DOCUMENT_TREE exists from API 21, so older devices get no picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 120);
        }
    }

    /**
     * Called at setup and again after a successful grant. The row stays hidden when there is no
     * secondary storage; when the row is present, its status view is assumed to be present too.
     */
    private void updateSdCardAccessRow() {
        View loAccessSdCard = findViewById(R.id.lo_access_sd_card);
        if (loAccessSdCard != null) {
            if (StorageUtils.hasSecondaryStorage(this)) {
                loAccessSdCard.setVisibility(View.VISIBLE);

                TextView statusView = loAccessSdCard.findViewById(R.id.tv_access_sd_card_status);
                statusView.setText(getString(
                        StorageUtils.hasWritableSdCardAccess(this) ?
                                R.string.enabled
                                :
                                R.string.disabled
                ));

                // Each call sets a new listener that replaces the previous one. Once access exists
                // the click is ignored; otherwise a message is shown, and its listener launches
                // the tree picker.
                loAccessSdCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (StorageUtils.hasWritableSdCardAccess(SettingsActivity.this)) {
                            return;
                        }

                        showDialog(
                                getString(R.string.msg_grant_sd_card),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestSdCardAccess();
                                    }
                                }
                        );
                    }
                });
            }
            else {
                loAccessSdCard.setVisibility(View.GONE);
            }
        }
    }

    public void sendFeedbackMail(String mailAdr, String subject, String content) {
        // Sends through MailComposer; the feedback row passes the address and subject from
        // resources with an empty body.
        MailComposer mailComposer = new MailComposer();
        mailComposer.send(this, mailAdr, subject, content);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Fragments are resumed by this point, so a folder dialog deferred by selectApkFolder can
        // now be shown.
        if (folderDialogPending) {
            selectApkFolder();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only the SD-card tree pick; a cancelled pick or missing data leaves everything
        // unchanged.
        if (requestCode == 120) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri treeUri = data.getData();
                if (treeUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (SafFileUtils.isExternalStorageTreeUri(treeUri)) {
                        // Persisting both flags keeps read and write access to the tree across
                        // restarts. The URI is then stored in AppSettings, and the row is
                        // refreshed to show enabled.
                        final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

                        getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                        AppSettings.getInstance().setSdCardUri(this, treeUri);
                        updateSdCardAccessRow();
                    }
                    else {
                        // A tree that is not external storage is not kept. Any persisted grant for
                        // it is dropped (with none, the release throws) and the user is asked to
                        // pick again.
                        try {
                            getContentResolver().releasePersistableUriPermission(
                                    treeUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            );
                        } catch (SecurityException ignored) {
                        }

                        showDialog(
                                getString(R.string.msg_grant_sd_card_invalid),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestSdCardAccess();
                                    }
                                }
                        );
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, which looks up every view by id.
        setContentView(R.layout.activity_setting);
        initViews();

        setupPlaceholder();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The toggles on this screen change only in-memory values, so leaving the screen is what
        // writes both of them.
        AppSettings.getInstance().savePopupAnim(getApplicationContext());
        AppSettings.getInstance().saveBackupSplitExt(getApplicationContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 110: {
                // The permission state is checked again instead of reading grantResults; a denial
                // leaves the picker closed.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    selectApkFolder();
                }
                return;
            }
        }
    }
}

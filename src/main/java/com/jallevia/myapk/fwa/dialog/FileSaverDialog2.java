/*
 * Screen for choosing a destination folder and file name before exporting one app's APK, or a
 * batch of apps. Intent extras set the mode flags and sources; the views are then set up, and the
 * name row and default-folder prompt are adapted to those flags. When a folder is confirmed,
 * saveToFolder fixes finalName. In batch mode it hands the job to a background service and closes.
 * Otherwise it slides in a progress panel, then runs SaveFileTask, which exports, can delete the
 * source, and reports the result with toasts and a local broadcast.
 */
package com.jallevia.myapk.fwa.dialog;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallevia.myapk.framework.MyApkApplication;
import com.jallevia.myapk.framework.ScreenRegistry;
import com.jallevia.myapk.fwa.model.SelectableItem;
import com.jallevia.myapk.apk.ApkExporter;
import com.jallevia.myapk.apk.ApkUtils;
import com.jallevia.myapk.appinfo.SortKey;
import com.jallevia.myapk.settings.AppSettings;
import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.storage.StorageUtils;
import com.bluefile.yun.R;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class FileSaverDialog2 extends FileSaverActivity implements NewFolderDialog.OnFolderCreatedListener {
	private               String        filePath;
	/**
	 * Split APK parts; when present and non-empty, getFileName uses the configured split extension
	 * instead of the source's own.
	 */
	private               String[]      filePaths;
	/**
	 * Name fixed when saving starts, so edits made during the export don't change what the task or
	 * service uses.
	 */
	private               String        finalName;
	private               String        initialName;
	private               LinearLayout  progressLayout;
	private               ProgressBar   progressBar;
	private               TextView      progressText;
	/**
	 * When set, a successful single export deletes the source file and broadcasts that the item
	 * changed.
	 */
	private               boolean       deleteAfterSave;
	private               View          defaultFolderView;
	private               View          folderListView;
	private               EditText      fileNameInput;
	private               TextView      createFolderButton;
	private               List<SelectableItem> appItems;
	private               boolean       zipMode;
	private               boolean       batchMode;


	// In batch mode the file name row is shown only when the items go into one zip
	private void setupFileNameRow() {
		if (batchMode) {
			boolean hide = true;
			// The name row only makes sense when several apps go into one zip; otherwise each
			// app's file gets its own name.
			if (zipMode && AppUtils.isNotEmpty(appItems)) {
				if (appItems.size() == 1) {
					fileNameInput.setText(appItems.get(0).getTitle());
				} else {
					// With three items whose first title is "Foo" this gives
					// "Foo_and_2_more_apps"; with two, "Foo_and_1_more_app". Locale.US keeps the
					// digits ASCII in a file name.
					String pattern = appItems.size() > 2 ? "%1$s_and_%2$d_more_apps" :
							"%1$s_and_%2$d_more_app";
					fileNameInput.setText(String.format(
							Locale.US, pattern, appItems.get(0).getTitle(), appItems.size() - 1));
				}
				hide = false;
			}
			View parent = (View) fileNameInput.getParent();
			if (hide) {
				parent.setVisibility(View.GONE);
			} else {
				parent.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setupDefaultFolderPrompt() {
		if (defaultFolderView != null && folderListView != null) {
			final String storagePath = AppSettings.getInstance().getBackupFolder();
			// With no saved backup folder the user must browse; otherwise the saved folder is
			// offered first.
			if (TextUtils.isEmpty(storagePath)) {
				showFolderList();
			} else {
				showDefaultFolderPrompt();
				setCurrentPath(storagePath);
				TextView tv = defaultFolderView.findViewById(R.id.tv_def_folder);
				if (tv != null) {
					// The message variant depends on whether the saved folder is writable right
					// now.
					tv.setText(getString(StorageUtils.canWriteFile
							(getBaseContext(), storagePath, true) ?
							R.string.msg_use_def_folder :
							R.string.msg_use_def_folder_expand,
							storagePath));
				}
				View chooseFolder = defaultFolderView.findViewById(R.id.tv_choose_folder);
				if (chooseFolder != null) {
					chooseFolder.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showFolderList();
						}
					});
				}
			}
			View layout = findViewById(R.id.lo_remember);
			if (layout != null) {
				final CheckBox rememberBox = layout.findViewById(R.id.chk_box_remember);
				// Tapping anywhere on the remember row flips the box, giving a larger touch target
				// than the checkbox itself.
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rememberBox.setChecked(!rememberBox.isChecked());
					}
				});
			}
		}
	}


	private void showDefaultFolderPrompt() {
		defaultFolderView.setVisibility(View.VISIBLE);
		folderListView.setVisibility(View.GONE);
	}

	private void showFolderList() {
		defaultFolderView.setVisibility(View.GONE);
		folderListView.setVisibility(View.VISIBLE);
		setCurrentPath(null);
	}

	private void showProgressAndSave() {
		progressLayout.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim
				.slide_bottom_top_fade_in_alpha);
		// The export starts only once the slide-in ends, so the progress panel is fully shown
		// before updates arrive.
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				new SaveFileTask().execute();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		progressLayout.startAnimation(anim);
	}

	private void startSaveService() {
		ScreenRegistry sr = ((MyApkApplication) getApplication()).getScreenRegistry();
		// Without a screen registry there is no service class to start, so nothing happens and the
		// screen stays open.
		if (sr == null) return;
		Intent intent = new Intent(this, sr.getBatchServiceClass());
		// Command code 100 is the value the batch service reads from this extra.
		intent.putExtra("com.jallevia.myapk.fwa.intent.data.service_cmd", 100);
		intent.putExtra("com.jallevia.myapk.fwa.intent.data.zip", zipMode);
		intent.putExtra("com.jallevia.myapk.fwa.intent.data.name", finalName);
		intent.putExtra("com.jallevia.myapk.fwa.intent.data.dest_folder", getCurrentPath());
		if (getIntent() != null) {
			// The app list is forwarded from the launching intent as it came in, not from
			// appItems.
			intent.putParcelableArrayListExtra("com.jallevia.myapk.fwa.intent.data.app_items",
					getIntent().getParcelableArrayListExtra("com.jallevia.myapk.fwa.intent.data.app_items"));
		}
		startService(intent);
		Toast.makeText(getApplicationContext(), getString(R.string.msg_processing), Toast.LENGTH_LONG).show();
		// The screen closes right away; the toast tells the user the work goes on in the service.
		finish();
	}

	@Override
	public void onFolderCreated(File newFolder) {
		// The new folder is appended to the list, so scrolling to the bottom brings it into view.
		getAdapter().add(new SortKey(newFolder.getAbsolutePath(), newFolder.getName()));
		scrollToBottom();
	}

	@Override
	protected void saveToFolder(String newDir) {
		// Read before either path starts, since both the service intent and SaveFileTask use
		// finalName.
		finalName = getInputFileName();
		if (batchMode) {
			startSaveService();
		} else {
			showProgressAndSave();
		}
		// The chosen folder becomes the default only when the remember box is ticked.
		CheckBox chk = folderListView.findViewById(R.id.chk_box_remember);
		if (chk != null && chk.isChecked()) {
			AppSettings.getInstance().setBackupFolder(getApplicationContext(), newDir);
		}
	}

	@Override
	protected void onIntentReceived(Intent intent) {
		if (intent != null) {
			filePath = intent.getStringExtra("com.jallevia.myapk.ada.apkpi");
			filePaths = intent.getStringArrayExtra("com.jallevia.myapk.ada.apkspi");
			initialName = intent.getStringExtra("com.jallevia.myapk.fwa.intent.data.name");
			zipMode = intent.getBooleanExtra("com.jallevia.myapk.fwa.intent.data.zip", false);
			batchMode = intent.getBooleanExtra("com.jallevia.myapk.fwa.intent.data.is_batch", false);
			deleteAfterSave = intent.getBooleanExtra("com.jallevia.myapk.fwa.intent.data.dac", false);
			appItems = intent.getParcelableArrayListExtra("com.jallevia.myapk.fwa.intent.data.app_items");
		}
	}

	@Override
	protected boolean isNotRootFolder(String newPath) {
		// A path counts only if it is non-empty and writable.
		return newPath != null && newPath.length() >= 1 && StorageUtils.canWriteFile(
				getBaseContext(), newPath, true);
	}

	@Override
	protected String getInputFileName() {
		String name = fileNameInput.getText().toString();
		// A batch without zip ignores the field and returns the fixed "unknown".
		return ((batchMode && !zipMode) ? "unknown" : name);
	}

	@Override
	protected String getFileName() {
		String name = getInputFileName();
		// A zip gets ".zip" whatever the sources are, e.g. "Foo" gives "Foo.zip".
		if (zipMode) {
			return name + ".zip";
		}
		String ext;
		if (filePaths != null && filePaths.length > 0) {
			ext = AppSettings.getInstance().getBackupSplitExt();
		} else if (filePath != null && ApkUtils.isPackageArchive(filePath)) {
			ext = ApkUtils.getExtension(filePath);
		} else {
			ext = ".apk";
		}
		return ApkUtils.withExtension(name, ext);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.dialog_file_saver;
	}

	@Override
	protected void initViews() {
		super.initViews();
		progressLayout = findViewById(R.id.layout_dialog_file_saver_progress);
		folderListView = findViewById(R.id.lo_list);
		defaultFolderView = findViewById(R.id.lo_def);
		progressBar = findViewById(R.id.progress_dialog_file_saver);
		progressText = findViewById(R.id.tv_dialog_file_saver_progress);
		createFolderButton = findViewById(R.id.tv_create_folder);
		fileNameInput = findViewById(R.id.et_file_name);
		// Set before setupFileNameRow, which may replace it with a generated name in batch zip
		// mode.
		fileNameInput.setText(initialName);
		setupFileNameRow();
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		findViewById(R.id.ib_enable_edit_file_name)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fileNameInput.setEnabled(!fileNameInput.isEnabled());
					}
				});
		createFolderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewFolderDialog dialog = new NewFolderDialog();
				dialog.setListener(FileSaverDialog2.this);
				Bundle bundle = new Bundle();
				// The new folder dialog creates its folder inside the folder now being browsed.
				bundle.putString("com.jallevia.myapk.fwa.intent.data.fd_path", getCurrentPath());
				dialog.setArguments(bundle);
				dialog.show(getSupportFragmentManager(), NewFolderDialog.class.getSimpleName());
			}
		});
		setupDefaultFolderPrompt();
	}

	class SaveFileTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Latest total size from the exporter; onProgressUpdate uses it as the bar maximum and the
		 * percentage base.
		 */
		private long totalBytes;

		@Override
		protected Boolean doInBackground(Void... params) {
			ApkExporter exporter = new ApkExporter();
			String exportedName = finalName;
			// finalName is passed both as the output name and as the app name.
			boolean exported = exporter.exportSingleApp(getBaseContext(), getCurrentPath(),
					filePath, filePaths, exportedName, zipMode, exportedName,
					new ApkExporter.ExportListener() {
						@Override
						public void onItemStart(int position) {
							// -1 at the start of an item switches the bar to indeterminate until
							// byte progress arrives.
							publishProgress(-1);
						}

						@Override
						public void onFinished() {
							//DO NOTHING
						}

						@Override
						public void onProgress(long progress, long max) {
							totalBytes = max;
							publishProgress((int) progress);
						}

						@Override
						public void onFileWritten(String filePath) {
							if (filePath != null) {
								StorageUtils.scanMediaFile(getApplicationContext(), filePath);
							}
						}

						@Override
						public boolean shouldContinue(int index, int totalItems) {
							// Cancelling the task tells the exporter to stop at the next check.
							return !isCancelled();
						}
					});
			// The source is deleted only after a successful export, never when it failed.
			if (exported && deleteAfterSave) {
				if (getBaseContext() != null) {
					new ApkUtils().deleteFile(getBaseContext(), filePath);
				}
			}
			return exported;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressLayout.setVisibility(View.INVISIBLE);
			if (result != null && result) {
				Toast.makeText(getApplicationContext(), getString(R.string.toast_save_file_successful), Toast.LENGTH_LONG).show();
				if (deleteAfterSave) {
					// Type 5 with the source's name and path lets listeners in this app update
					// their list; the name joins initialName with the source's extension.
					Intent intent = new Intent("intent.action.myapk.apk_item_updated");
					intent.putExtra("apk_item_updated.type", 5);
					intent.putExtra("apk_item_updated.name", ApkUtils.withExtension(initialName, ApkUtils.getExtension(filePath)));
					intent.putExtra("apk_item_updated.path", filePath);
					LocalBroadcastManager.getInstance(FileSaverDialog2.this).sendBroadcast(intent);
				}
				// Failure keeps the screen open so the user can try another folder or name.
				finish();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.toast_save_file_failed), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int progress = values[0];
			// Zero and negative values both show the indeterminate "processing" state, and so does
			// a total of 0 KiB (a file under 1 KiB), which has no percentage.
			if (progress <= 0 || totalBytes <= 0) {
				progressText.setText(getString(R.string.processing));
				progressBar.setIndeterminate(true);
			} else {
				progressBar.setIndeterminate(false);
				progressBar.setMax((int) totalBytes);
				progressBar.setProgress(progress);
				// Multiplying by 100L before dividing keeps the math in long and avoids int
				// overflow; 512 of 2048 gives 25%.
				int ratio = (int) ((progress * 100L) / totalBytes);
				progressText.setText(ratio + "%");
			}
		}
	}
}

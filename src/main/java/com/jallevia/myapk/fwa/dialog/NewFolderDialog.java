/*
 * Small dialog that asks for a folder name and creates that folder inside the parent path passed
 * in its arguments. The name is checked first: an empty name or one over 50 characters shows a
 * message and leaves the dialog open. Otherwise it tries the plain file API, then Storage Access
 * Framework helpers for a folder in the external storage root. It reports a created folder to the
 * listener or shows a failure toast, then closes.
 */
package com.jallevia.myapk.fwa.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevia.myapk.appdetail.activity.BaseActivity;
import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.storage.SafFileUtils;
import com.jallevia.myapk.storage.StorageUtils;
import com.bluefile.yun.R;

import java.io.File;

public class NewFolderDialog extends BaseDialogFragment {
	private OnFolderCreatedListener listener;
	/**
	 * A name of exactly 50 characters is accepted; 51 gives the too-long message.
	 */
	private static final int MAX_FOLDER_NAME_LENGTH = 50;
	private String parentPath;
	private TextView statusText;
	private EditText folderNameInput;
	private ImageButton cancelButton;
	private ImageButton doneButton;
	public interface OnFolderCreatedListener {
		void onFolderCreated(File newFolder);
	}

	public void setListener(OnFolderCreatedListener listener) {
		this.listener = listener;
	}

	private File createFolder(String name) {
		if (parentPath == null) return null;
		File folder = new File(parentPath, name);
		// If mkdirs fails, the second try runs only when the target is in the external storage
		// root; either success returns the folder, anything else returns null.
		return folder.mkdirs() ? folder : (StorageUtils.isInExternalStorageRoot(getContext(), folder) && SafFileUtils.makeDirectories(getContext(), folder, name)) ? folder : null;
	}

	private void validateAndCreate(String name) {
		// 1 and 2 keep the dialog open for a new try; 10 always closes it, whether creation worked
		// or not.
		switch (checkFolderName(name)) {
			case 1: {
				statusText.setText(getString(R.string.msg_folder_name_invalid));
				statusText.setTextSize(14f);
				break;
			}
			case 2: {
				statusText.setText(getString(R.string.msg_folder_name_too_long_, MAX_FOLDER_NAME_LENGTH));
				statusText.setTextSize(14f);
				break;
			}
			case 10: {
				File folder = createFolder(name);
				if (folder != null) {
					if (listener != null) {
						listener.onFolderCreated(folder);
					}
				} else {
					Toast.makeText(getActivity(), getString(R.string.msg_failed_to_create_folder), Toast.LENGTH_SHORT).show();
				}
				dismiss();
			}
		}
	}

	private int checkFolderName(String name) {
		// Null or empty gives 1, over MAX_FOLDER_NAME_LENGTH gives 2, anything else gives 10.
		return (name == null || name.length() < 1) ? 1 : name.length() > MAX_FOLDER_NAME_LENGTH ? 2 : 10;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a listener a created folder would be reported to nobody, so the dialog closes.
		if (listener == null) {
			dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Without this argument parentPath stays null and createFolder returns null, which
			// leads to the failure toast.
			parentPath = bundle.getString("com.jallevia.myapk.fwa.intent.data.fd_path");
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The keyboard opened for the name field is hidden before the dialog goes away.
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).hideKeyboard();
		}
		super.onDismiss(dialog);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.dialog_new_folder;
	}

	@Override
	protected void initViews() {
		statusText = findView(R.id.tv_status);
		folderNameInput = findView(R.id.et_content);
		cancelButton = findView(R.id.ib_cancel);
		doneButton = findView(R.id.ib_done);
		View headerView = findView(R.id.lo_header);
		if (headerView != null) {
			headerView.setBackgroundColor(AppUtils.getThemeColor(getActivity(), R.attr.colorPrimary));
		}
	}

	@Override
	protected void setListeners() {
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndCreate(folderNameInput.getText().toString());
			}
		});
	}
}

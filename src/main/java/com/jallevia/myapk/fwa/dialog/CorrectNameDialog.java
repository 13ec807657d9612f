/*
 * Lets the user pick which app details make up an exported file name, and in what order, by
 * tapping chips that move between a row of unused parts and a preview row. The choice is kept as a
 * string of digit codes in selectedTypes, which every move, the preview text and the saved
 * preference all read. The choice is saved to the "cf_extra" preferences under "types" and handed
 * to the listener when the user confirms. The static buildName turns such a digit string into the
 * real name for a given AppDetail.
 */
package com.jallevia.myapk.fwa.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallevia.myapk.appinfo.AppDetail;
import com.jallevia.myapk.settings.AppSettings;
import com.jallevia.myapk.storage.AppUtils;
import com.bluefile.yun.R;

public class CorrectNameDialog extends BaseDialogFragment {
	/**
	 * Row of parts not chosen yet; it is kept in typeCodes order so each part returns to a fixed
	 * slot.
	 */
	private LinearLayout contentLayout;
	/**
	 * Row of chosen parts; its children follow the same order as the digits in selectedTypes.
	 */
	private LinearLayout previewLayout;
	private TextView     previewText;

	private OnNameSelectedListener listener;

	// Each digit is a name part: 1 app name, 2 non-accented app name, 3 package name,
	// 4 version code, 5 version name, 6 min sdk, 7 target sdk
	static String typeCodes = "12345";

	/**
	 * Ordered digit codes chosen so far, such as "134"; an empty string means nothing is chosen
	 * and OK is refused.
	 */
	private String selectedTypes;

	/**
	 * Returns null for a code with no label, so callers must skip it; a tap discards this view and
	 * builds a fresh chip in the other row.
	 */
	private View createTypeButton(final int type, final boolean isInPreview) {
		final TextView button = new TextView(getActivity());
		String        str     = getTypeLabel(type);
		if (str == null) {
			return null;
		}
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
				.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int                        spacing = (int) AppUtils.dpToPx(getContext(), 7.79f);
		param.rightMargin = spacing;
		button.setLayoutParams(param);
		button.setPadding(spacing * 2, spacing, spacing * 2, spacing);
		button.setText(str);
		button.setTextColor(AppUtils.getThemeColor(getContext(), R.attr.colorTextSecondary));
		button.setBackgroundResource(R.drawable.btn_selector);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the listener first stops a second tap on the detached view from moving
				// the part again.
				button.setOnClickListener(null);
				((ViewGroup) button.getParent()).removeView(button);
				if (isInPreview) {
					selectedTypes = AppUtils.removeChars(selectedTypes, String.valueOf(type));
					// The insert index is the part's position among the still-unused codes, which
					// puts it back in order; with typeCodes "12345" and selection "15" after
					// removing 3, the unused codes are "234", so 3 goes in at index 1, between 2
					// and 4.
					contentLayout.addView(createTypeButton(type, false), AppUtils.removeChars(typeCodes,
							selectedTypes).indexOf(String.valueOf(type)));
				}
				else {
					// Chosen parts are appended, so the order of taps sets the order of parts in
					// the name.
					selectedTypes += String.valueOf(type);
					previewLayout.addView(createTypeButton(type, true));
				}
				refreshPreview();
			}
		});
		return button;
	}

	/**
	 * Returns null without an app. Each part maps through getFieldValue, and null parts are
	 * skipped. A separator goes between appended parts. Example: "134" with "_" gives
	 * "App_com.x_12".
	 */
	public static String buildName(String selectedTypes, AppDetail appItem) {
		if (appItem == null) {
			return null;
		}
		String sep = AppSettings.getInstance().getFileNameSeparator();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < selectedTypes.length(); i++) {
			// A character outside '1'..'7' maps to a number with no field, which getFieldValue
			// answers with null, so it is skipped.
			int type = selectedTypes.charAt(i) - '0';
			String value = getFieldValue(type, appItem);
			if (value != null) {
				if (builder.length() > 0) {
					builder.append(sep);
				}
				builder.append(value);
			}
		}
		return builder.toString();
	}

	/**
	 * Maps a part code to its text; codes 6 and 7 carry a prefix, so a min SDK of 21 gives
	 * "minsdk21".
	 */
	private static String getFieldValue(int type, AppDetail appItem) {
		switch (type) {
			case 1:
				return appItem.appName;
			case 2:
				return AppUtils.removeDiacritics(appItem.appName);
			case 3:
				return appItem.packageName;
			case 4:
				return String.valueOf(appItem.versionCode);
			case 5:
				return appItem.versionName;
			case 6:
				return "minsdk" + appItem.minSdk;
			case 7:
				return "targetsdk" + appItem.targetSdk;
			default:
				return null;
		}
	}

	private void fillContainer(String selectedTypes, boolean isInPreview) {
		ViewGroup container = isInPreview ? previewLayout : contentLayout;
		container.removeAllViews();
		for (int i = 0; i < selectedTypes.length(); i++) {
			int type = selectedTypes.charAt(i) - '0';
			View b = createTypeButton(type, isInPreview);
			if (b != null) {
				container.addView(b);
			}
		}
	}

	private void fillContentLayout(String selectedTypes) {
		fillContainer(selectedTypes, false);
	}

	private void fillPreviewLayout(String selectedTypes) {
		fillContainer(selectedTypes, true);
		refreshPreview();
	}

	private String getTypeLabel(int type) {
		int resId;
		switch (type) {
			case 1:
				resId = R.string.app_name_str;
				break;
			case 2:
				resId = R.string.app_name_str_non_accented;
				break;
			case 3:
				resId = R.string.pkg_name;
				break;
			case 4:
				resId = R.string.version_code;
				break;
			case 5:
				resId = R.string.version_name;
				break;
			case 6:
				resId = R.string.app_detail_min_sdk;
				break;
			case 7:
				resId = R.string.app_detail_target_sdk;
				break;
			default: return null;
		}
		return getString(resId);
	}

	private String getKeyString(int type) {
		switch (type) {
			case 1:
				return "name";
			case 2:
				return "naName";
			case 3:
				return "pkgName";
			case 4:
				return "vCode";
			case 5:
				return "vName";
			case 6:
				return "minsdk";
			case 7:
				return "targetsdk";
			default: return null;
		}
	}

	/**
	 * Builds a sample from key names rather than real values, e.g. "134" with "_" gives
	 * "name_pkgName_vCode.apk|aspk".
	 */
	private String buildPreviewText() {
		if (selectedTypes == null) return null;
		String sep = AppSettings.getInstance().getFileNameSeparator();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < selectedTypes.length(); i++) {
			builder.append(getKeyString(selectedTypes.charAt(i) - '0'));
			// The separator goes only between keys, never after the last one.
			if (i < selectedTypes.length() - 1) {
				builder.append(sep);
			}
		}
		builder.append(".apk|aspk");
		return builder.toString();
	}

	private void loadSelectedTypes() {
		SharedPreferences preferences = getContext().getSharedPreferences("cf_extra", Context.MODE_PRIVATE);
		// With no saved choice the default is app name, package, version code and version name.
		selectedTypes = preferences.getString("types", "1345");
		// The unused row gets every code not already chosen; with typeCodes "1234567" and "1345"
		// saved, it shows 2, 6 and 7.
		fillContentLayout(AppUtils.removeChars(typeCodes, selectedTypes));
		fillPreviewLayout(selectedTypes);
	}

	private void saveSelectedTypes() {
		SharedPreferences preferences = getContext().getSharedPreferences("cf_extra", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("types", selectedTypes);
		editor.apply();
	}

	private void refreshPreview() {
		previewText.setText(buildPreviewText());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a listener a confirmed choice would reach nobody, so the dialog closes itself.
		if (listener == null) dismiss();
	}

	public void setListener(OnNameSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.dialog_correct_name_content;
	}

	@Override
	protected void initViews() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// On Android N and newer all seven parts are offered; typeCodes is static, so the
			// wider set stays for the rest of the process.
			typeCodes = "1234567";
		}
		contentLayout = findView(R.id.lo_content);
		previewLayout = findView(R.id.lo_preview);
		previewText = findView(R.id.tv_preview);
		// Must run after typeCodes is set and the three views are found, since it fills both rows
		// and the preview.
		loadSelectedTypes();
	}

	@Override
	protected void setListeners() {
		View btn = findView(R.id.tv_ok);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty choice keeps the dialog open with an error, so the listener never
					// receives an empty string.
					if (TextUtils.isEmpty(selectedTypes)) {
						showMessage(getString(R.string.msg_invalid_file_name));
					}
					else {
						saveSelectedTypes();
						if (listener != null) {
							listener.onNameSelected(selectedTypes);
						}
						dismiss();
					}
				}
			});
		}
		btn = findView(R.id.tv_cancel);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	public interface OnNameSelectedListener {
		void onNameSelected(String selectedNameTypes);
	}
}

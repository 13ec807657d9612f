/*
 * Full-screen dialog that shows the privacy page in a WebView with JavaScript on. A spinner shows
 * until the page finishes loading, and the back button closes it. The WebView is destroyed when
 * the fragment is destroyed.
 */
package com.jallevia.myapk.fwa.dialog;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jallevia.myapk.storage.AppUtils;
import com.bluefile.yun.R;

public class PrivacyDialog extends BaseDialogFragment {
	private WebView webView;

	private void releaseWebView() {
		// Errors from destroy are swallowed so teardown can't crash the fragment.
		try {
			if (webView != null) {
				webView.destroy();
			}
		} catch (Exception e) {
			//DO NOTHING
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseWebView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs in onStart, after the dialog window exists, to stretch it to the full screen.
		Window window = getDialog().getWindow();
		if (window != null) {
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.dialog_fragment_privacy;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void initViews() {
		findView(R.id.lo_header).setBackgroundColor(AppUtils.getThemeColor(getContext(), R.attr.colorPrimary));
		final ProgressBar progressBar = findView(R.id.pb_loading);
		progressBar.setVisibility(View.VISIBLE);
		webView = findView(R.id.wv_content);
		WebSettings webSettings = webView.getSettings();
		if (webSettings != null) {
			webSettings.setJavaScriptEnabled(true);
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hides the spinner on every finished page load, including pages reached by links.
				progressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		});
		webView.loadUrl("https://www.appmaker.example/p/privacy.html?m=1");
	}

	@Override
	protected void setListeners() {
		findView(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}

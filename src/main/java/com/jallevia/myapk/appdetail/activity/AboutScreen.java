/*
 * Shows the About page: onCreate sets the activity_about layout, then wires its views. Each view
 * is looked up and skipped if absent, so a layout that lacks one still loads. Tapping the
 * publisher link opens a store search through a market URI. If nothing handles that URI, it falls
 * back to the web store search, and it does nothing if neither resolves. Tapping the privacy link
 * dismisses any PrivacyDialog still added before showing a new one.
 */
package com.jallevia.myapk.appdetail.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jallevia.myapk.fwa.dialog.PrivacyDialog;
import com.bluefile.yun.R;

public class AboutScreen extends BaseActivity {
    /**
     * Keeps the last PrivacyDialog shown so that a repeat tap can dismiss it before opening
     * another, which avoids stacking copies.
     */
    PrivacyDialog privacyFragment = null;

    private void setupViews() {
        TextView tvVersion = findViewById(R.id.tv_version);
        if (tvVersion != null) {
            // The version string is fixed in code here rather than read from the installed
            // package.
            tvVersion.setText(getString(R.string.setting_about_version_, "2.5.5"));
        }
        View ibBack = findViewById(R.id.ib_back);
        if (ibBack != null) {
            ibBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        View tvJallevia = findViewById(R.id.tv_check_out_jallevia);
        if (tvJallevia != null) {
            tvJallevia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + getPublisherName()));
                    // resolveActivity returns null when no installed app handles the intent, so
                    // startActivity is only called when it cannot throw ActivityNotFoundException.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:" + getPublisherName()));
                        if (webIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(webIntent);
                        }
                    }
                }
            });
        }

        View tvPrivacy = findViewById(R.id.tv_privacy);
        if (tvPrivacy != null) {
            tvPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (privacyFragment != null && privacyFragment.isAdded()) {
                        privacyFragment.dismiss();
                    }
                    privacyFragment = new PrivacyDialog();
                    privacyFragment.show(getSupportFragmentManager(), "privacy");
                }
            });
        }
    }

    private void setupExtras() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupViews();
        setupExtras();
    }

    /**
     * Supplies the pub: search term for both the market and web searches; a subclass can override
     * it to search for another publisher.
     */
    public String getPublisherName() {
        return "SamplePublisher";
    }
}

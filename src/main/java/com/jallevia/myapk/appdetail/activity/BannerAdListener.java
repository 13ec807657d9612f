/*
 * Hides the activity's ad container through its package-visible binding once a banner click takes
 * the user out of the app.
 */
package com.jallevia.myapk.appdetail.activity;

import android.view.View;

import com.google.android.gms.ads.AdListener;

class BannerAdListener extends AdListener {

    final AppDetailActivity activity;

    BannerAdListener(AppDetailActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onAdLeftApplication() {
        super.onAdLeftApplication();
        activity.binding.layoutAd.setVisibility(View.GONE);
    }
}

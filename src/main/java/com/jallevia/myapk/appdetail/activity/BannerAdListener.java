package com.jallevia.myapk.appdetail.activity;

import android.view.View;

import com.google.android.gms.ads.c_2;

class BannerAdListener extends c_2 {

    final AppDetailActivity activity;

    BannerAdListener(AppDetailActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void d() {
        super.d();
        activity.binding.layoutAd.setVisibility(View.GONE);
    }
}

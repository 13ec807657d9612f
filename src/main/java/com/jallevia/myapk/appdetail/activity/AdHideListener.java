/*
 * Hides the comparison screen's ad container through the activity's binding once the ad sends the
 * user out of the app.
 */
package com.jallevia.myapk.appdetail.activity;

import android.view.View;

class AdHideListener extends com.google.android.gms.ads.AdListener {
    final CompareActivity2 activity;

    AdHideListener(CompareActivity2 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onAdLeftApplication() {
        super.onAdLeftApplication();
        activity.binding.layoutAd.setVisibility(View.GONE);
    }
}

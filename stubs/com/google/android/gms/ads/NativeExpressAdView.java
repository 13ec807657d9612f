/*
 * Stand-in for the Google Mobile Ads view of the same name. It never fills an ad:
 * the app is built and run here without the ad SDK; this is an empty view.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;

public final class NativeExpressAdView extends ViewGroup {

    public NativeExpressAdView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}

/*
 * Stand-in for the Facebook Audience Network view of the same name. It never fills an ad:
 * the app is built and run here without the ad SDK; this is a plain, empty LinearLayout.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {

    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }
}

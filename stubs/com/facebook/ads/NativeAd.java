/*
 * Stand-in for the Facebook Audience Network class of the same name. It never fills an ad:
 * the app is built and run here without the ad SDK.
 */
package com.facebook.ads;

import android.view.View;

import java.util.List;

public class NativeAd extends NativeAdBase {

    /** Does nothing: no ad is ever loaded, so there are no clicks to report. */
    public void registerViewForInteraction(View view, MediaView mediaView, List<View> clickableViews) {
    }
}

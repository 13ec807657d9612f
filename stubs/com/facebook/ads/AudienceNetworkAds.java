/*
 * Stand-in for the Facebook Audience Network class of the same name. It never fills an ad:
 * the app is built and run here without the ad SDK.
 */
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    /** Does nothing: there is no ad network behind this stand-in. */
    public static void initialize(Context context) {
    }
}

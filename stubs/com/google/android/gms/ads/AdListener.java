/*
 * Stand-in for the Google Mobile Ads class of the same name. It never fills an ad:
 * the app is built and run here without the ad SDK, so a load only ever reports
 * onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }
}

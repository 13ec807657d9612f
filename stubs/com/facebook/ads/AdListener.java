/*
 * Stand-in for the Facebook Audience Network interface of the same name. It never fills an ad:
 * the app is built and run here without the ad SDK.
 */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}

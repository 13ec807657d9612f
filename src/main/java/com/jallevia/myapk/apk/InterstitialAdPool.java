package com.jallevia.myapk.apk;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide pool of AdMob interstitial ads, preloaded at startup and handed out when a list
 * row asks for one. Used from the main thread only.
 */
public class InterstitialAdPool {
    private static final InterstitialAdPool INSTANCE = new InterstitialAdPool();

    private final List<InterstitialAd> ads = new ArrayList<>();

    private InterstitialAdPool() {
    }

    public static InterstitialAdPool getInstance() {
        return INSTANCE;
    }

    /**
     * Starts loading ads until the pool holds count of them. An ad that fails to load is dropped.
     */
    public void preloadAds(Context context, int count) {
        Context appContext = context.getApplicationContext();
        while (ads.size() < count) {
            final InterstitialAd ad = new InterstitialAd(appContext);
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    ads.remove(ad);
                }
            });
            ads.add(ad);
            ad.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Returns the first ad that has finished loading, or null when none has.
     */
    public InterstitialAd getLoadedAd() {
        for (InterstitialAd ad : ads) {
            if (ad.isLoaded()) {
                return ad;
            }
        }
        return null;
    }

    public void destroyAll() {
        ads.clear();
    }
}

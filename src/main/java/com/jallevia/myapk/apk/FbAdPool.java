package com.jallevia.myapk.apk;

import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide pool of the Facebook native ads shown in list rows. A row gives its ad back when it
 * is recycled, and the main screen frees them all when it is destroyed. Used from the main thread
 * only.
 */
public class FbAdPool {
    private static final FbAdPool INSTANCE = new FbAdPool();

    private final List<NativeAd> ads = new ArrayList<>();

    private FbAdPool() {
    }

    public static FbAdPool getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the ad out of the pool and destroys it. An ad not in the pool is left as it is.
     */
    public void removeAd(NativeAd ad) {
        if (ads.remove(ad)) {
            ad.destroy();
        }
    }

    public void destroyAll() {
        for (NativeAd ad : ads) {
            ad.destroy();
        }
        ads.clear();
    }
}

/*
 * Stand-in for the Google Mobile Ads class of the same name. It never fills an ad:
 * the app is built and run here without the ad SDK.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

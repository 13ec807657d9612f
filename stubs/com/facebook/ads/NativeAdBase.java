/*
 * Stand-in for the Facebook Audience Network class of the same name. It never fills an ad:
 * the app is built and run here without the ad SDK, so every text and image of the ad is null.
 */
package com.facebook.ads;

public abstract class NativeAdBase implements Ad {

    public static class Image {
        private Image() {
        }
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public void unregisterView() {
    }

    @Override
    public void destroy() {
    }
}

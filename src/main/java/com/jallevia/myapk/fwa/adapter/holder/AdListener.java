/*
 * Receives native ad SDK callbacks for one NativeAdViewHolder and writes the results straight into
 * that holder's package-private views and flags. On error it marks the holder as not loaded and
 * shows the fullscreen view. On load it fills the text fields, adds the options view once, and
 * registers the clickable views for interaction. Loads of any ad other than the holder's current
 * nativeAd are dropped.
 */
package com.jallevia.myapk.fwa.adapter.holder;

import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.List;

class AdListener implements NativeAdListener
{
    final NativeAdViewHolder holder;

    AdListener(NativeAdViewHolder holder)
    {
        this.holder = holder;
    }

    @Override
    public void onMediaDownloaded(Ad ad)
    {

    }

    @Override
    public void onError(Ad ad, AdError adError)
    {
        holder.adNotLoaded = true;
        // Showing the fullscreen view lets a tap on it open an interstitial ad in place of the
        // failed native ad.
        holder.showFullscreenView();
        Log.e("xxx", "onError " + adError);
    }

    @Override
    public void onAdLoaded(Ad ad)
    {
        // Ignore an ad that is no longer the one bound to this holder
        if(ad != holder.nativeAd)
        {
            return;
        }

        // Hides the fullscreen view that an earlier error may have shown.
        holder.hideAdView();

        holder.callToActionButton.setText(holder.nativeAd.getAdCallToAction());
        holder.callToActionButton.setVisibility(View.VISIBLE);
        holder.nameText.setText(holder.nativeAd.getAdvertiserName());
        holder.packageText.setText(holder.nativeAd.getAdBodyText());
        holder.appTypeText.setText("ad");

        holder.nativeAd.getAdIcon();

        // Add the AdOptionsView
        if(holder.adOptionsView == null)
        {
            // Created only on the first successful load; later loads on the same holder reuse this
            // view.
            holder.adOptionsView = new AdOptionsView(holder.getContext(), holder.nativeAd, holder.nativeAdLayout);
            holder.adContainer.addView(holder.adOptionsView);
        }

        // Register the name, body and CTA views to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(holder.nameText);
        clickableViews.add(holder.packageText);
        clickableViews.add(holder.callToActionButton);
        holder.nativeAd.registerViewForInteraction(
                holder.foregroundView,
                holder.mediaView,
                clickableViews);
        // Cleared only after registration, so an exception above leaves the holder marked as not
        // loaded.
        holder.adNotLoaded = false;

    }

    @Override
    public void onAdClicked(Ad ad)
    {

    }

    @Override
    public void onLoggingImpression(Ad ad)
    {

    }
}

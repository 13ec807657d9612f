/*
 * Extends an app row with a native ad slot and an optional fullscreen view that opens an
 * interstitial ad when tapped. The callbacks in AdListener write into the package-private fields
 * here and toggle the fullscreen view through hideAdView and showFullscreenView. adNotLoaded
 * records whether the current native ad has loaded. onRecycled unregisters the native ad, removes
 * it from FbAdPool and resets the row to its not-loaded state.
 */
package com.jallevia.myapk.fwa.adapter.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.jallevia.myapk.apk.FbAdPool;
import com.jallevia.myapk.apk.InterstitialAdPool;
import com.jallevia.myapk.appinfo.AppItem;
import com.jallevia.myapk.fwa.model.SelectableItem;
import com.bluefile.yun.R;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.NativeExpressAdView;

public class NativeAdViewHolder extends AppInfoHolder
{
    NativeAdLayout nativeAdLayout;
    MediaView mediaView;
    RelativeLayout adContainer;
    Button callToActionButton;
    AdOptionsView adOptionsView;
    /**
     * True until a load succeeds; onError and onRecycled set it back to true.
     */
    boolean adNotLoaded = true;
    NativeAd nativeAd;

    private View fullscreenAdView;
    private com.google.android.gms.ads.InterstitialAd interstitialAd;

    @Override
    protected void initViews()
    {
        super.initViews();

        adContainer = findView(R.id.lo_content);
        callToActionButton = findView(R.id.native_ad_call_to_action);
        // Stays invisible but keeps its space until onAdLoaded fills and shows it.
        callToActionButton.setVisibility(View.INVISIBLE);

        nativeAdLayout = findView(R.id.nativeAdLayout);
        mediaView = findView(R.id.mediaView);

        ((ViewGroup)(itemView)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
        {
            @Override
            public void onChildViewAdded(View parent, View child)
            {

            }

            @Override
            public void onChildViewRemoved(View parent, View child)
            {
                // Shows the ad container again once a NativeExpressAdView child is removed from
                // the row.
                if(child instanceof NativeExpressAdView)
                {
                    adContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        fullscreenAdView = findView(R.id.view_admob_fullscreen);
        // The fullscreen view is optional in the layout, and every method here that touches it
        // checks for null first.
        if(fullscreenAdView != null)
        {
            fullscreenAdView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showInterstitialAd();
                }
            });
        }
    }

    final void hideAdView()
    {
        hideFullscreenView();
    }

    private void hideFullscreenView()
    {

        if(fullscreenAdView == null)
            return;

        fullscreenAdView.setVisibility(View.GONE);
    }

    final void showFullscreenView()
    {
        if(fullscreenAdView == null)
            return;

        fullscreenAdView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRecycled()
    {
        super.onRecycled();

        // Unregisters before handing the ad to the pool, so the recycled views are detached from
        // it.
        if(nativeAd != null)
        {
            nativeAd.unregisterView();
            FbAdPool.getInstance().removeAd(nativeAd);
        }

        adNotLoaded = true;
        // Hides the fullscreen view so the next bound item starts without it.
        hideAdView();
    }

    public NativeAdViewHolder(OnItemClickListener clickListener, View view)
    {
        super(clickListener, view);
    }

    public void onNoAd()
    {

    }

    @Override
    public void setItem(SelectableItem item)
    {
        this.item = item;

        if(item instanceof AppItem)
        {
            // Registers two device hashes with the ad SDK as test devices each time an AppItem is
            // bound.
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_1");
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_2");
        }
    }

    private void showInterstitialAd()
    {
        // The ad from the pool is kept in interstitialAd. It is shown only when the pool returned
        // one and isLoaded() is true.
        interstitialAd = InterstitialAdPool.getInstance().getLoadedAd();

        if(interstitialAd != null && interstitialAd.isLoaded())
        {
            interstitialAd.show();
        }
    }

}

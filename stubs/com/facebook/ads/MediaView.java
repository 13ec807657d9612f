/*
 * Stand-in for the Facebook Audience Network view of the same name. It never fills an ad:
 * the app is built and run here without the ad SDK; this is a plain, empty RelativeLayout.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MediaView extends RelativeLayout {

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

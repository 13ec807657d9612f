/*
 * A horizontal scroll view that reports every scroll change to at most one listener, passing
 * itself and its current horizontal offset. The listener is kept in a single field set through
 * setOnScrollChanged. A later call replaces the earlier listener, and passing null stops the
 * reports.
 */
package com.jallevia.myapk.fwa.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MyHorScrollView extends HorizontalScrollView {
    private HorScrollListener listener;

    public MyHorScrollView(Context context) {
        super(context);
    }

    public MyHorScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyHorScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MyHorScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base class handles the change first, then the offset is read back from the view
        // rather than taken from the callback arguments.
        super.onScrollChanged(l, t, oldl, oldt);

        if (listener != null) {
            listener.onScrolled(this, getScrollX());
        }
    }

    public void setOnScrollChanged(HorScrollListener listener) {
        this.listener = listener;
    }

    public interface HorScrollListener {
        void onScrolled(MyHorScrollView view, int x);
    }
}

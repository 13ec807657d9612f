/*
 * A vertical scroll view that reports every scroll change to at most one listener, passing itself
 * and its current vertical offset. The listener lives in one field set through setOnScrollChanged.
 * Setting another replaces it, and null turns the reports off.
 */
package com.jallevia.myapk.fwa.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
    private ScrollListener listener;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // With no listener set, scrolling behaves exactly like the base class. Otherwise the
        // offset is read after the base class has handled the change.
        if (listener != null) {
            listener.onScrolled(this, getScrollY());
        }
    }

    public void setOnScrollChanged(ScrollListener listener) {
        this.listener = listener;
    }

    public interface ScrollListener {
        void onScrolled(MyScrollView view, int y);
    }
}

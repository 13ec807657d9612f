/*
 * Static view styling helpers: a solid circle drawable of a given size and color, and applying the
 * theme's selectable or borderless touch background to a view.
 */
package com.jallevia.myapk.apk;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.bluefile.yun.R;

public class ViewStyles {
    public static Drawable createCircleDrawable(int size, int color){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        // The same value is set as intrinsic width and height in pixels, which keeps the oval a
        // circle.
        gradientDrawable.setSize(size, size);
        gradientDrawable.setColor(color);
        return gradientDrawable;
    }

    public static void setSelectableBackground(final View view){
        if(view == null)
            return;

        int attrs[] = new int[]{ R.attr.selectableItemBackground };
        TypedArray typedArray = view.getContext().obtainStyledAttributes(attrs);
        // The id is read from the view's own theme; when the attribute is missing it is 0, and
        // setBackgroundResource(0) removes the background.
        int backgroundResId = typedArray.getResourceId(0, 0);
        view.setBackgroundResource(backgroundResId);
        // Styled attributes must be recycled after reading.
        typedArray.recycle();
    }

    public static void setBorderlessBackground(final View view){
        if(view == null)
            return;

        // Borderless variant whose touch feedback isn't clipped to the view's bounds.
        int attrs[] = new int[]{ R.attr.selectableItemBackgroundBorderless };
        TypedArray typedArray = view.getContext().obtainStyledAttributes(attrs);
        int backgroundResId = typedArray.getResourceId(0, 0);
        view.setBackgroundResource(backgroundResId);
        typedArray.recycle();
    }
}

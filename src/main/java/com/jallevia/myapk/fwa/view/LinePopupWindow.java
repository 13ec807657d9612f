/*
 * Shows a list of ActionItem rows as an overlay inside a FrameLayout, placed next to an anchor
 * view, with a background that dims the screen and closes the popup on tap, and a line that ties
 * the list to the anchor. showFromActivity finds the activity's content FrameLayout and passes it
 * to showInLayout. showInLayout builds the rows, works out margins in positionNear, attaches the
 * view and posts showAnimated. Tapping a row or the background runs dismissAnimated, which removes
 * the view and only then reports the click. The animating flag, shared by show and dismiss, blocks
 * a second dismiss while one is running, and anchorOnRight and anchorOnBottom, set in
 * positionNear, choose the animation directions.
 */
package com.jallevia.myapk.fwa.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallevia.myapk.apk.ViewStyles;
import com.jallevia.myapk.settings.AppSettings;
import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.fwa.view.popup.ActionItem;
import com.jallevia.myapk.fwa.view.popup.OnActionItemClickListener;
import com.bluefile.yun.R;

import java.util.List;

/**
 * A custom popup window shown inside an activity layout, anchored to a view
 */
public class LinePopupWindow extends FrameLayout {
    private RelativeLayout contentRootLayout;
    private LinearLayout contentLayout;
    private View backgroundView;
    private View lineView;
    private View scrollView;
    private OnActionItemClickListener itemClickListener;
    /**
     * Set in positionNear when the anchor's horizontal centre lies past the middle of the screen;
     * it picks which side the margins are measured from and where the line's scale pivot goes.
     */
    private boolean anchorOnRight;
    /**
     * Set in positionNear when the anchor's vertical centre lies below the middle of the screen;
     * the list then sits above the line and slides in from below, and slides out downward.
     */
    private boolean anchorOnBottom;
    /**
     * True from showInLayout until the show animation ends, and again while a dismiss animation
     * runs; background taps and repeated dismissals are ignored while it is set.
     */
    private boolean animating;

    /**
     * Create new popup window which can be used inside an activity
     */
    public LinePopupWindow(final Context context) {
        super(context);
        initViews();
    }

    /**
     * Create a view of an menu item
     */
    private View createItemView(final int position, final ActionItem item) {
        // An item id of -1 marks a divider. It still takes one of the positions counted by
        // fillItems.
        if (item.getItemId() == -1) {
            return createDividerView(item);
        }

        int iconMarginRight = 0;
        TextView textView;
        int padding;

        // Before KitKat the icon is dropped and the title is padded with spaces, so the row shows
        // text only.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            item.setIcon(null);
            item.setTitle(String.format("  %1$s    ", item.getTitle()));
        }

        textView = new MyTextView(getContext());

        int height = (int) AppUtils.dpToPx(getContext(), 42f);
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height));

        padding = (int) AppUtils.dpToPx(getContext(), 39f);
        textView.setPadding(padding, 0, padding, 0);
        textView.setMaxLines(1);

        // A positive resource id wins over a Drawable icon, and each uses a different gap to the
        // text; with no icon the compound padding stays 0.
        if (item.getIconResId() > 0) {
            iconMarginRight = getContext().getResources().getDimensionPixelOffset(R.dimen.margin_small);
            textView.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
        } else {
            if (item.getIcon() != null) {
                iconMarginRight = getContext().getResources().getDimensionPixelOffset(R.dimen.margin_normal);
                textView.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }

        textView.setCompoundDrawablePadding(iconMarginRight);

        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(15.79f);
        textView.setTextColor(AppUtils.getThemeColor(getContext(), R.attr.colorTextNormal));
        textView.setText(item.getTitle());
        ViewStyles.setSelectableBackground(textView);

        // Rows only get a click handler if a listener was set before the rows were built, so
        // setOnActionItemClickedListener must come before showing; the handler reads the field
        // again at click time.
        if (itemClickListener != null) {
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is the list index from fillItems, and dividers count in it.
                    dismissAnimated(itemClickListener, position, item);
                }
            });
        }

        return textView;
    }

    /**
     * The divider is a full-width 0.79dp row with a fixed translucent fill; the item's own fields
     * are not read.
     */
    private View createDividerView(final ActionItem item) {
        View view = new View(getContext());
        int height = (int) AppUtils.dpToPx(getContext(), 0.79f);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height));
        view.setBackgroundColor(0x29000000);
        return view;
    }


    /**
     * Example: on a screen 1080 wide, an anchor at x=900 with width 120 has its centre at 960,
     * which is past 540, so anchorOnRight is set. rightMargin = 1080 - 900 - 90 = 90, which puts
     * the popup's right edge three quarters of the way across the anchor. With a content width of
     * 400, leftMargin = 1080 - 90 - 400 = 590. If that result were negative, it would be clamped
     * to twice the small margin.
     */
    private void positionNear(final View anchorView) {
        if (anchorView == null) {
            return;
        }

        // The popup can be reused, so the list is scrolled back to the top before it is shown
        // again.
        scrollView.scrollTo(0, 0);

        int[] location = new int[2];
        // These are window coordinates, but they are compared with the display size from the
        // resources.
        anchorView.getLocationInWindow(location);

        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

        anchorOnRight = location[0] + anchorView.getWidth() / 2 > screenWidth / 2;
        anchorOnBottom = location[1] + anchorView.getHeight() / 2 > screenHeight / 2;

        int margin = getResources().getDimensionPixelOffset(R.dimen.margin_small);

        // These casts need the inflated layout to put the scroll view in a RelativeLayout and the
        // content root in a FrameLayout.
        RelativeLayout.LayoutParams viewScrollParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        FrameLayout.LayoutParams contentLayoutParams = (FrameLayout.LayoutParams) contentRootLayout.getLayoutParams();
        RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) lineView.getLayoutParams();

        if (anchorOnRight) {
            viewScrollParams.rightMargin = margin;
            contentLayoutParams.rightMargin = screenWidth - location[0] - anchorView.getWidth() * 3 / 4;
            contentLayoutParams.leftMargin = screenWidth - contentLayoutParams.rightMargin - getContentWidth();
            if (contentLayoutParams.leftMargin < 0) {
                contentLayoutParams.leftMargin = margin * 2;
            }
        } else {
            viewScrollParams.leftMargin = margin;
            contentLayoutParams.leftMargin = location[0] + anchorView.getWidth() / 4;
            contentLayoutParams.rightMargin = screenWidth - contentLayoutParams.leftMargin - getContentWidth();
            if (contentLayoutParams.rightMargin < 0) {
                contentLayoutParams.rightMargin = margin * 2;
            }
        }

        float lineMargin = AppUtils.dpToPx(getContext(), 50);

        // The same LayoutParams objects are reused between shows, so each branch removes the rule
        // the other branch added. The padding on the side away from the anchor reserves 50dp.
        if (anchorOnBottom) {
            viewScrollParams.removeRule(RelativeLayout.BELOW);
            viewScrollParams.addRule(RelativeLayout.ABOVE, R.id.view_line);
            lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            int anchorTop = location[1] + anchorView.getHeight() / 2 - getContentHeight();
            float topMarginLimit = AppUtils.dpToPx(getContext(), 0);
            contentLayoutParams.topMargin = 0;
            // The bottom margin puts the bottom edge at the anchor's vertical centre. Example:
            // height 1920, anchor y=1500, height 100 gives 1920 - 1500 - 50 = 370.
            contentLayoutParams.bottomMargin = screenHeight - location[1] - anchorView.getHeight() / 2;

            contentRootLayout.setPadding(0, (int) lineMargin, 0, 0);
        } else {
            viewScrollParams.removeRule(RelativeLayout.ABOVE);
            lineParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            viewScrollParams.addRule(RelativeLayout.BELOW, R.id.view_line);
            // The top edge sits at the anchor's vertical centre. Example: anchor y=300 with height
            // 100 gives 350.
            contentLayoutParams.topMargin = location[1] + anchorView.getHeight() / 2;
            contentLayoutParams.bottomMargin = 0;

            contentRootLayout.setPadding(0, 0, 0, (int) lineMargin);
        }

        // Setting the changed params back on each view asks the layout to apply them.
        lineView.setLayoutParams(lineParams);
        scrollView.setLayoutParams(viewScrollParams);
        contentRootLayout.setLayoutParams(contentLayoutParams);
    }

    /**
     * Old rows are cleared so a reused popup shows only the new list; positions start at 0 and
     * count every item.
     */
    private void fillItems(final List<? extends ActionItem> items) {
        contentLayout.removeAllViews();

        int position = 0;

        for (ActionItem item : items) {
            contentLayout.addView(createItemView(position, item));
            position++;
        }
    }

    /**
     * With popup animation turned off, the view is removed and the listener told at once, without
     * checking animating. With it on, the list first slides by its own height, down when anchored
     * at the bottom and up otherwise. Then the line shrinks while the background fades. The set's
     * 150ms duration applies to each child, so the two steps run one after the other.
     */
    private void dismissAnimated(final OnActionItemClickListener clickListener, final int position, final ActionItem item) {
        if (!AppSettings.getInstance().isPopupAnim()) {
            removeAndNotify(clickListener, position, item);
            return;
        }
        if (animating) {
            return;
        }

        hideScrollBar();
        animating = true;

        float endTY = 0;
        if (anchorOnBottom) {
            endTY = contentLayout.getHeight();
        } else {
            endTY = -contentLayout.getHeight();
        }

        AnimatorSet mainAnimSet = new AnimatorSet();
        mainAnimSet.setDuration(150);
        mainAnimSet.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator lineHideAnimator = ObjectAnimator.ofFloat(lineView, "scaleX", 1, 0);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(backgroundView, "alpha", 1, 0);
        ObjectAnimator scrollViewAnimator = ObjectAnimator.ofFloat(scrollView, "translationY", 0, endTY);
        AnimatorSet lineAndBgSet = new AnimatorSet();
        lineAndBgSet.playTogether(lineHideAnimator, alphaAnimator);

        mainAnimSet.playSequentially(scrollViewAnimator, lineAndBgSet);
        mainAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The listener is only called after the whole sequence ends.
                animating = false;
                removeAndNotify(clickListener, position, item);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        mainAnimSet.start();
    }

    /**
     * Turns the scroll bar back on; it was hidden while the popup was being shown.
     */
    private void finishShowAnimation() {
        animating = false;
        scrollView.setVerticalScrollBarEnabled(true);
    }

    private void hideScrollBar() {
        scrollView.setVerticalScrollBarEnabled(false);
    }

    /**
     * Init related views
     */
    private void initViews() {
        // The layout is inflated into this view, so the ids looked up below must exist in that
        // layout.
        FrameLayout parentView = (FrameLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.layout_line_popup_window, this);
        contentRootLayout = parentView.findViewById(R.id.layout_content_root);
        contentLayout = parentView.findViewById(R.id.layout_content);
        backgroundView = parentView.findViewById(R.id.view_bg);
        lineView = parentView.findViewById(R.id.view_line);
        scrollView = parentView.findViewById(R.id.scroll_view_content);

        // A background tap dismisses with a null listener, so no click is reported; taps are
        // ignored while a show or dismiss is animating.
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (animating) {
                    return;
                }
                dismiss();
            }
        });
    }

    /**
     * measure(0, 0) passes UNSPECIFIED in both directions, so the result is the natural size with
     * no screen limit; a long list can come out taller than the screen.
     */
    private int getContentHeight() {
        scrollView.measure(0, 0);
        return scrollView.getMeasuredHeight();
    }

    private int getContentWidth() {
        contentRootLayout.measure(0, 0);
        return contentRootLayout.getMeasuredWidth();
    }

    /**
     * This runs from the Runnable posted in showInLayout, after the view is attached, so
     * contentLayout.getHeight() and lineView.getWidth() hold laid-out values.
     */
    private void showAnimated() {
        if (!AppSettings.getInstance().isPopupAnim()) {
            showWithoutAnimation();
            return;
        }

        lineView.setScaleX(0);
        if (anchorOnRight) {
            // The pivot sits at the line's right edge when the anchor is on the right and at its
            // left edge otherwise, so the line grows from that edge.
            lineView.setPivotX(lineView.getWidth());
        } else {
            lineView.setPivotX(0);
        }
        lineView.setPivotY(0);

        float startTY;
        float endTY;
        if (anchorOnBottom) {
            startTY = contentLayout.getHeight();
            endTY = 0;
        } else {
            startTY = -contentLayout.getHeight();
            endTY = 0;
        }
        // The start offset is set before the view becomes visible, so the first visible frame
        // already shows the list off to one side.
        scrollView.setTranslationY(startTY);
        setVisibility(View.VISIBLE);

        AnimatorSet mainAnimSet = new AnimatorSet();
        // The fade, the line growth and the slide all run together for 279ms.
        mainAnimSet.setDuration(279);
        mainAnimSet.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator lineShowAnimator = ObjectAnimator.ofFloat(lineView, "scaleX", 0, 1);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(backgroundView, "alpha", 0, 1);
        ObjectAnimator scrollViewAnimator = ObjectAnimator.ofFloat(scrollView, "translationY", startTY, endTY);

        mainAnimSet.playTogether(alphaAnimator, lineShowAnimator, scrollViewAnimator);

        mainAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                finishShowAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        mainAnimSet.start();
    }

    /**
     * A previous dismiss may have left scaleX at 0, alpha at 0 and an offset translation, so all
     * three are reset before showing again.
     */
    private void showWithoutAnimation() {
        lineView.setScaleX(1);
        backgroundView.setAlpha(1);
        scrollView.setTranslationY(0);
        finishShowAnimation();

        setVisibility(View.VISIBLE);
    }

    /**
     * Show the popup window in the given parent layout. The position of the popup window is
     * calculated by the location of anchor view.
     *
     * @param anchorView The anchor view where the popup window will show on top of
     */
    public void showInLayout(final View anchorView, final FrameLayout parentLayout, final List<? extends ActionItem> items) {
        // The view stays invisible until showAnimated, so it is never seen before it has been
        // positioned.
        setVisibility(INVISIBLE);

        hideScrollBar();

        // Rows must exist before positionNear, because it measures the content to get its width
        // and height.
        fillItems(items);

        //Calculate the location of anchor view and set the position of popup view
        positionNear(anchorView);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // addView throws if this view already has a parent. showFromActivity checks for that, but
        // a direct call here does not.
        parentLayout.addView(LinePopupWindow.this);

        // Set before the post, so background taps in the wait before the animation starts are
        // ignored.
        animating = true;
        post(new Runnable() {
            @Override
            public void run() {
                showAnimated();
            }
        });
    }

    /**
     * Show the popup window inside an activity
     *
     * @param anchorView The anchor view where the popup window will show on top of
     * @param items      Contains list of menu items
     */
    public void showFromActivity(final View anchorView, final List<? extends ActionItem> items) {
        // Returns without doing anything if the list is empty, the popup is already attached, the
        // context is not an Activity, or the first child of the content view is not a FrameLayout.
        if (items == null || items.size() < 1) return;
        if (getParent() != null) {
            return;
        }

        if (!(getContext() instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) getContext();

        View decorView = activity.getWindow().getDecorView();
        View rootView = decorView.findViewById(android.R.id.content);

        if (!(rootView instanceof ViewGroup)) {
            return;
        }

        ViewGroup rootViewGroup = (ViewGroup) rootView;
        if (rootViewGroup.getChildCount() <= 0) return;
        View parentView = rootViewGroup.getChildAt(0);
        if (parentView instanceof FrameLayout) {
            FrameLayout parentLayout = (FrameLayout) parentView;
            showInLayout(anchorView, parentLayout, items);
        }
    }

    /**
     * Remove the window from parent view and notify the menu item click event
     */
    public void removeAndNotify(final OnActionItemClickListener itemClickListener, final int position, final ActionItem clickedItem) {
        //Remove from parent view
        ViewGroup parentViewGroup = (ViewGroup) getParent();
        // The view is removed before the listener runs, so the listener can show this popup again.
        // A direct call skips the animation.
        if (parentViewGroup != null) {
            parentViewGroup.removeView(LinePopupWindow.this);
        }

        //Notify click event
        if (itemClickListener != null) {
            itemClickListener.onItemClick(position, clickedItem);
        }
    }

    public boolean isShowing() {
        // Stays false between showInLayout and showAnimated, while the view is INVISIBLE, and
        // stays true through the dismiss animation until the view is removed.
        return getVisibility() == VISIBLE && getParent() != null;
    }

    public void dismiss() {
        // The listener is null and position is -1, so the popup closes without reporting a click.
        dismissAnimated(null, -1, null);
    }

    public void setOnActionItemClickedListener(final OnActionItemClickListener onActionItemClickedListener) {
        this.itemClickListener = onActionItemClickedListener;
    }
}

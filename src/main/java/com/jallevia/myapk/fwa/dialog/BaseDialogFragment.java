/*
 * Base for dialog fragments. It inflates the layout given by getLayoutResId and then calls
 * initData, initViews and setListeners, in that order, inside onCreateView. Because of this order,
 * views can use data prepared in initData, and listeners can attach to views found in initViews.
 * rootView is shared by findView and the snackbar helpers, and both do nothing before it exists.
 */
package com.jallevia.myapk.fwa.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bluefile.yun.R;
import com.google.android.material.snackbar.Snackbar;

public abstract class BaseDialogFragment extends DialogFragment {

    protected View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(getLayoutResId(), container, false);

        initData();
        initViews();
        setListeners();

        return rootView;
    }

    public void showMessage(CharSequence message) {
        // Shows an indefinite snackbar whose OK action only closes it.
        showSnackbar(message, Snackbar.LENGTH_INDEFINITE, true, null);
    }

    public void showSnackbar(CharSequence text, int duration, boolean showOkButton, View.OnClickListener listener) {

        // Before onCreateView there is no view to attach to, so the message is dropped.
        if (rootView == null) {
            return;
        }

        Snackbar snackbar = Snackbar.make(rootView, text, duration);
        View snackView = snackbar.getView();
        snackView.setBackgroundColor(Color.BLACK);

        // snackbar_text is the material library's id for the snackbar's message view. The null
        // check covers a layout that lacks it.
        TextView textView = snackView.findViewById(R.id.snackbar_text);

        if (textView != null) {
            textView.setTextColor(Color.WHITE);
        }

        if (showOkButton) {
            // A listener is always passed, even an empty one, because setAction shows the OK
            // button only when it has a listener. Tapping the button dismisses the snackbar.
            snackbar.setAction("OK", listener == null ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            } : listener);
        }

        snackbar.show();
    }

    public <T extends View> T findView(int id) {
        // Returns null before the view is inflated, and also when the id is not in the layout.
        if (rootView != null) {
            return rootView.findViewById(id);
        }

        return null;
    }

    @Override
    public int getTheme() {
        return R.style.DialogFragmentTheme;
    }

    // Override the methods below
    public abstract int getLayoutResId();

    protected abstract void initViews();

    protected abstract void setListeners();

    /**
     * Optional hook, empty by default. It runs before initViews.
     */
    protected void initData() {

    }

}

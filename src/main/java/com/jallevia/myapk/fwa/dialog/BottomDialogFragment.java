/*
 * Applies the gravity and cancel settings from the boolean hooks to whatever dialog
 * createBottomDialog returns. It also wires the optional close button with id ib_close.
 */
package com.jallevia.myapk.fwa.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.bluefile.yun.R;

/**
 * Dialog pinned to the bottom of the screen. Subclasses change alignment, outside-touch cancel and
 * cancelability through the boolean hooks.
 */
public abstract class BottomDialogFragment extends BaseDialogFragment {

    protected ImageButton closeButton;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so cancelability is set from the hook each time the view is
        // created.
        setCancelable(shouldBeCancelable());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = createBottomDialog(savedInstanceState);

        // Defaults to false, so a tap outside does not close the dialog unless a subclass
        // overrides the hook.
        dialog.setCanceledOnTouchOutside(shouldCancelOnTouchOutside());

        // The window can be null, and then the bottom gravity is skipped and the default position
        // is kept.
        if (isBottomAligned() && dialog.getWindow() != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.BOTTOM;
            dialog.getWindow().setAttributes(params);
        }

        return dialog;
    }

    /**
     * Subclasses may override this to build a different Dialog. The cancel and gravity settings in
     * onCreateDialog() are still applied to it.
     */
    public Dialog createBottomDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public int getTheme() {
        return R.style.DialogFragmentBottomTheme;
    }

    @Override
    protected void initViews() {

        // The close button is optional. Layouts without ib_close leave it null, and setListeners
        // skips it.
        closeButton = findView(R.id.ib_close);
        findView(R.id.layout_content);

    }

    @Override
    protected void setListeners() {
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed first, so onCloseClicked runs while it is already
                    // closing.
                    dismiss();
                    onCloseClicked();
                }
            });
        }
    }

    public boolean isBottomAligned() {
        return true;
    }

    public boolean shouldCancelOnTouchOutside() {
        return false;
    }

    public boolean shouldBeCancelable() {
        return true;
    }

    /**
     * Empty hook, called only from the close button after dismiss.
     */
    protected void onCloseClicked() {

    }

}

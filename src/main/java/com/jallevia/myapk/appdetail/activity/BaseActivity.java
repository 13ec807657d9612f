/*
 * Common base for the app's activities. On creation it makes sure AppSettings exists and, unless a
 * subclass opts out through shouldApplyTheme, applies the saved theme. It also offers helpers for
 * toasts, black snackbars, light alert dialogs and soft keyboard control. BaseFragment forwards
 * its keyboard calls to these helpers.
 */
package com.jallevia.myapk.appdetail.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jallevia.myapk.settings.AppSettings;
import com.bluefile.yun.R;
import com.google.android.material.snackbar.Snackbar;

public class BaseActivity extends AppCompatActivity {
    /**
     * Maps a stored theme number from 1 to 6 to its style; any other value, such as 0 or 7, falls
     * through the switch and keeps Theme_1.
     */
    private void applyTheme(int themeId) {
        int theme = R.style.Theme_1;
        switch (themeId){
            case 1:
                theme = R.style.Theme_1;
                break;
            case 2:
                theme = R.style.Theme_2;
                break;
            case 3:
                theme = R.style.Theme_3;
                break;
            case 4:
                theme = R.style.Theme_4;
                break;
            case 5:
                theme = R.style.Theme_5;
                break;
            case 6:
                theme = R.style.Theme_6;
                break;
        }
        setTheme(theme);
    }

    public void showLongToast(CharSequence msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Anchors on the window's content view and returns silently if it is missing. An action is
     * added only for a non-null, non-empty label. A null listener is replaced by one that does
     * nothing, so tapping the label only closes the snackbar.
     */
    public void showSnackbar(CharSequence msg, int duration, String action, View.OnClickListener actionClick) {
        View root = getWindow().getDecorView().findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(root, msg, duration);
        snackbar.getView().setBackgroundColor(Color.BLACK);
        if (action != null && action.length() > 0) {
            if (actionClick == null) {
                actionClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                };
            }
            snackbar.setAction(action, actionClick);
        }

        snackbar.show();
    }

    /**
     * Shows an OK/Cancel dialog in which only OK runs the given listener and Cancel just closes.
     * Nothing is shown once the activity is finishing, since its window may already be going away.
     */
    public void showDialog(CharSequence message, DialogInterface.OnClickListener onClickListener) {
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), onClickListener);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    /**
     * Indefinite duration means no timeout; the snackbar stays until its OK action is tapped.
     */
    public void showOkSnackbar(CharSequence msg) {
        showSnackbar(msg, Snackbar.LENGTH_INDEFINITE, getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Same checks as showDialog, but offers only the OK button.
     */
    public void showOkDialog(CharSequence message, DialogInterface.OnClickListener onClickListener) {
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), onClickListener);
        builder.show();
    }

    public void showShortSnackbar(CharSequence msg) {
        showSnackbar(msg, Snackbar.LENGTH_SHORT, null, null);
    }

    public void showShortToast(CharSequence msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same steps as hideKeyboard, but for a view the caller passes instead of the current focus; a
     * null view does nothing.
     */
    public void forceHideKeyBoard(View currentFocus) {
        if (currentFocus != null) {
            currentFocus.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * A subclass returns false to skip applying the saved theme in onCreate.
     */
    protected boolean shouldApplyTheme() {
        return true;
    }

    public void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the settings singleton on first use, because getTheme below needs an instance.
        if (AppSettings.getInstance() == null) {
            AppSettings.init(this);
        }

        // Runs inside onCreate, so the theme is set before subclasses such as AboutScreen call
        // setContentView after super.onCreate.
        if (shouldApplyTheme()) {
            applyTheme(AppSettings.getInstance().getTheme());
        }
    }

    /**
     * Acts only while some view has focus; toggleSoftInput shows the keyboard if it is hidden and
     * hides it if it is shown.
     */
    public void toggleKeyboard() {
        View currentFocus = getCurrentFocus();
        if (currentFocus == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public void showNoAppToast() {
        showShortToast(getString(R.string.toast_no_app));
    }
}

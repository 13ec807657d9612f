/*
 * Bottom sheet that inflates the colour picker through data binding, runs the base class's init
 * hooks, and registers itself as the binding's handler. Its setThemeColor closes the dialog and
 * asks the application to apply the chosen theme id.
 */
package com.jallevia.myapk.fwa.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;

import com.jallevia.myapk.framework.MyApkApplication;
import com.jallevia.myapk.fwa.databinding.DialogSelectColorBinding;
import com.jallevia.myapk.settings.AppSettings;
import com.bluefile.yun.R;

public class ColorDialog extends BottomDialogFragment {
    private DialogSelectColorBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, getLayoutResId(), container, false);
        rootView = binding.getRoot();

        initData();
        initViews();
        setListeners();

        binding.setHandler(this);

        return rootView;
    }

    public void setThemeColor(int themeId) {
        dismiss();

        // dismiss runs first, so the dialog closes even when the id is outside 1–6 or equals the
        // current theme. For example, picking 3 while theme 3 is active only closes the dialog.
        if (themeId < 1 || themeId > 6) {
            return;
        }

        AppSettings settings = AppSettings.getInstance();
        if (themeId == settings.getTheme()) {
            return;
        }

        MyApkApplication application = (MyApkApplication) getActivity().getApplication();
        application.applyTheme(themeId);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_select_color;
    }
}

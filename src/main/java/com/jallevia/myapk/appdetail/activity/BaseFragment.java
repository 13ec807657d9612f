/*
 * Base fragment that finds child views through rootView and forwards keyboard calls to a hosting
 * BaseActivity. Subclasses are expected to set rootView themselves.
 */
package com.jallevia.myapk.appdetail.activity;

import android.view.View;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    protected View rootView;

    /**
     * Returns null until rootView has been assigned, as well as for an id not found under it.
     */
    public <T extends View> T findViewById(int childId) {
        if (rootView != null) {
            return rootView.findViewById(childId);
        }

        return null;
    }

    public void hideKeyboard() {
        // Does nothing unless getActivity() returns a BaseActivity.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideKeyboard();
        }
    }

    public void toggleKeyboard() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).toggleKeyboard();
        }
    }
}

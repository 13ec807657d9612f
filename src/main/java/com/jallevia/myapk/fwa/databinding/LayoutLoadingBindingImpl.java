package com.jallevia.myapk.fwa.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/**
 * Binds the plain layout layout_loading (root tag "layout/layout_loading_0") by looking its views up by id.
 */
public class LayoutLoadingBindingImpl extends LayoutLoadingBinding {
  public LayoutLoadingBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 0);
    setRootTag(root);
    invalidateAll();
  }
}

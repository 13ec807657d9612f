package com.jallevia.myapk.fwa.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/**
 * Binds the plain layout layout_compare_item (root tag "layout/layout_compare_item_0") by looking its views up by id.
 */
public class LayoutCompareItemBindingImpl extends LayoutCompareItemBinding {
  public LayoutCompareItemBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 0);
    setRootTag(root);
    invalidateAll();
  }
}

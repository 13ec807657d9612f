package com.jallevia.myapk.fwa.databinding;

import android.view.View;
import androidx.databinding.ViewDataBinding;

/**
 * Binding for layout layout_compare_item; it binds no views.
 */
public abstract class LayoutCompareItemBinding extends ViewDataBinding {
  protected LayoutCompareItemBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}

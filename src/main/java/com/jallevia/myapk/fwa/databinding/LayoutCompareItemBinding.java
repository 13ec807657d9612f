package com.jallevia.myapk.fwa.databinding;

import android.view.View;

/**
 * Binding for layout layout_compare_item; it binds no views.
 */
public abstract class LayoutCompareItemBinding extends PlainBinding {
  protected LayoutCompareItemBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}

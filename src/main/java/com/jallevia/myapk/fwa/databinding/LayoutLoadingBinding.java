package com.jallevia.myapk.fwa.databinding;

import android.view.View;

/**
 * Binding for layout layout_loading; only its root is used.
 */
public abstract class LayoutLoadingBinding extends PlainBinding {
  protected LayoutLoadingBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}

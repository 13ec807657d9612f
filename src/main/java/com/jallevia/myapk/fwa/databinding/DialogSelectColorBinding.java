package com.jallevia.myapk.fwa.databinding;

import android.view.View;
import com.jallevia.myapk.fwa.dialog.ColorDialog;

/**
 * Binding for layout dialog_select_color, whose variable handler receives the theme picks.
 */
public abstract class DialogSelectColorBinding extends PlainBinding {
  protected ColorDialog mHandler;

  protected DialogSelectColorBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setHandler(ColorDialog handler);
}

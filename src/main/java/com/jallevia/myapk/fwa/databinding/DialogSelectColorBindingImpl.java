package com.jallevia.myapk.fwa.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import com.bluefile.yun.R;
import com.jallevia.myapk.fwa.dialog.ColorDialog;

/**
 * Binds the plain layout dialog_select_color (root tag "layout/dialog_select_color_0"). The six
 * swatches view_theme_1 to view_theme_6 call handler.setThemeColor(1) to (6) when clicked.
 */
public class DialogSelectColorBindingImpl extends DialogSelectColorBinding {
  public DialogSelectColorBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 0);
    bindThemeClick(root.findViewById(R.id.view_theme_1), 1);
    bindThemeClick(root.findViewById(R.id.view_theme_2), 2);
    bindThemeClick(root.findViewById(R.id.view_theme_3), 3);
    bindThemeClick(root.findViewById(R.id.view_theme_4), 4);
    bindThemeClick(root.findViewById(R.id.view_theme_5), 5);
    bindThemeClick(root.findViewById(R.id.view_theme_6), 6);
    setRootTag(root);
    invalidateAll();
  }

  /**
   * The listener reads the handler at click time, so a click before setHandler does nothing.
   */
  private void bindThemeClick(View swatch, final int themeId) {
    swatch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ColorDialog handler = mHandler;
        if (handler != null) {
          handler.setThemeColor(themeId);
        }
      }
    });
  }

  @Override
  public void setHandler(ColorDialog handler) {
    this.mHandler = handler;
    invalidateAll();
  }
}

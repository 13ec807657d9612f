package com.jallevia.myapk.fwa.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;

/**
 * Binds the plain layout layout_loading (root tag "layout/layout_loading_0") by looking its views up by id.
 */
public class LayoutLoadingBindingImpl extends LayoutLoadingBinding {
  private long mDirtyFlags = 0xffffffffffffffffL;

  public LayoutLoadingBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 0);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // This layout declares no variables.
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
}

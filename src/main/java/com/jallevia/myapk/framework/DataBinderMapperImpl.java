/*
 * Maps the five data-bound layouts to their binding classes for the data binding runtime.
 * getDataBinder first turns a layout resource id into a small local number through
 * INTERNAL_LAYOUT_ID_LOOKUP. The root view's tag, which must read layout/<name>_0, then picks and
 * checks the binding to build. getLayoutId goes the other way, from tag to resource id, and
 * convertBrIdToString names the two known BR ids. collectDependencies adds the base adapters
 * mapper so that its bindings resolve as well.
 */
package com.jallevia.myapk.framework;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.jallevia.myapk.fwa.databinding.ActivityAppDetailBindingImpl;
import com.jallevia.myapk.fwa.databinding.ActivityCompareBindingImpl;
import com.jallevia.myapk.fwa.databinding.DialogSelectColorBindingImpl;
import com.jallevia.myapk.fwa.databinding.LayoutCompareItemBindingImpl;
import com.jallevia.myapk.fwa.databinding.LayoutLoadingBindingImpl;
import com.jallevia.myapk.fwa.BR;
import com.bluefile.yun.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local numbers start at 1 because SparseIntArray.get returns 0 for a missing key, and
   * getDataBinder treats 0 as a layout it does not handle.
   */
  private static final int LAYOUT_ACTIVITYAPPDETAIL = 1;

  private static final int LAYOUT_ACTIVITYCOMPARE = 2;

  private static final int LAYOUT_DIALOGSELECTCOLOR = 3;

  private static final int LAYOUT_LAYOUTCOMPAREITEM = 4;

  private static final int LAYOUT_LAYOUTLOADING = 5;

  /**
   * Initial capacity 5 matches the five layouts put in the static block below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(5);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_app_detail, LAYOUT_ACTIVITYAPPDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_compare, LAYOUT_ACTIVITYCOMPARE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_select_color, LAYOUT_DIALOGSELECTCOLOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_compare_item, LAYOUT_LAYOUTCOMPAREITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_loading, LAYOUT_LAYOUTLOADING);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // Example: R.layout.layout_loading gives 5, which leads to the LayoutLoadingBindingImpl case;
    // a layout not listed gives 0, and the method returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A root without a tag cannot be checked against its layout, so the method throws instead of
      // returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYAPPDETAIL: {
          // The tag must match exactly; because equals is called on the constant, a tag that is
          // not a String simply fails the check and leads to the exception.
          if("layout/activity_app_detail_0".equals(tag)) {
            return new ActivityAppDetailBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_app_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCOMPARE: {
          if("layout/activity_compare_0".equals(tag)) {
            return new ActivityCompareBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_compare is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGSELECTCOLOR: {
          if("layout/dialog_select_color_0".equals(tag)) {
            return new DialogSelectColorBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for dialog_select_color is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTCOMPAREITEM: {
          if("layout/layout_compare_item_0".equals(tag)) {
            return new LayoutCompareItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for layout_compare_item is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTLOADING: {
          if("layout/layout_loading_0".equals(tag)) {
            return new LayoutLoadingBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for layout_loading is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // Null or empty arrays return null before views[0] is read, avoiding an index error.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // The switch has no cases, so after the tag check this overload always returns null for a
      // known layout too.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Fully qualified because that class has the same simple name as this one.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Gives null for any id other than BR._all and BR.handler.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Maps a "layout/<name>_0" root tag to its layout id, or 0 for a tag this mapper does not know.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // A missing tag yields a null Integer, which would throw on unboxing, so it is turned into 0
    // here.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Kept in a nested class so that the table is built only when it is first used, not when the
   * mapper loads.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(BR._all, "_all");
      sKeys.put(BR.handler, "handler");
    }
  }

  /**
   * Same lazy holder pattern as InnerBrLookup, keyed by the exact root tag strings that
   * getDataBinder checks.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(5);

    static {
      sKeys.put("layout/activity_app_detail_0", R.layout.activity_app_detail);
      sKeys.put("layout/activity_compare_0", R.layout.activity_compare);
      sKeys.put("layout/dialog_select_color_0", R.layout.dialog_select_color);
      sKeys.put("layout/layout_compare_item_0", R.layout.layout_compare_item);
      sKeys.put("layout/layout_loading_0", R.layout.layout_loading);
    }
  }
}

/*
 * Builds the view binding for the compare screen, which holds paired _remote and _installed views
 * for name, version, SDK levels and several component lists. The constructor looks up every view
 * under the root once and passes them to the superclass. It then tags the root and schedules a
 * first rebind. The class binds no expressions, so that rebind only clears PlainBinding's pending
 * flag.
 */
package com.jallevia.myapk.fwa.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import com.bluefile.yun.R;
import com.jallevia.myapk.fwa.view.MyHorScrollView;

/**
 * Binds the plain layout activity_compare (root tag "layout/activity_compare_0") by looking its views up by id.
 */
public class ActivityCompareBindingImpl extends ActivityCompareBinding {
  /**
   * Runs once per inflated root. findViewById returns null for an id missing from the layout, and
   * that null is passed on as the field. A view with the id but of another type makes its cast
   * throw ClassCastException here, at construction.
   */
  public ActivityCompareBindingImpl(DataBindingComponent bindingComponent, View root) {
    // The 0 is the count of observed local fields, so onFieldChange is never needed. The arguments
    // are positional, so they must stay in the superclass constructor's parameter order. The
    // loading include gets its own LayoutLoadingBindingImpl wrapped around the included root.
    super(bindingComponent, root, 0,
        root.findViewById(R.id.layout_ad),
        new LayoutLoadingBindingImpl(bindingComponent, root.findViewById(R.id.layout_loading)),
        root.findViewById(R.id.btn_back),
        (ImageView) root.findViewById(R.id.iv_icon_remote),
        (ImageView) root.findViewById(R.id.iv_icon_installed),
        (MyHorScrollView) root.findViewById(R.id.hsv_permissions_remote),
        (MyHorScrollView) root.findViewById(R.id.hsv_permissions_installed),
        (MyHorScrollView) root.findViewById(R.id.hsv_activities_remote),
        (MyHorScrollView) root.findViewById(R.id.hsv_activities_installed),
        (MyHorScrollView) root.findViewById(R.id.hsv_receivers_remote),
        (MyHorScrollView) root.findViewById(R.id.hsv_receivers_installed),
        (MyHorScrollView) root.findViewById(R.id.hsv_services_remote),
        (MyHorScrollView) root.findViewById(R.id.hsv_services_installed),
        (MyHorScrollView) root.findViewById(R.id.hsv_providers_remote),
        (MyHorScrollView) root.findViewById(R.id.hsv_providers_installed),
        (MyHorScrollView) root.findViewById(R.id.hsv_signatures_remote),
        (MyHorScrollView) root.findViewById(R.id.hsv_signatures_installed),
        (MyHorScrollView) root.findViewById(R.id.hsv_other_remote),
        (MyHorScrollView) root.findViewById(R.id.hsv_other_installed),
        (TextView) root.findViewById(R.id.tv_name_remote),
        (TextView) root.findViewById(R.id.tv_version_remote),
        (TextView) root.findViewById(R.id.tv_min_sdk_remote),
        (TextView) root.findViewById(R.id.tv_target_sdk_remote),
        (TextView) root.findViewById(R.id.tv_name_installed),
        (TextView) root.findViewById(R.id.tv_version_installed),
        (TextView) root.findViewById(R.id.tv_min_sdk_installed),
        (TextView) root.findViewById(R.id.tv_target_sdk_installed),
        (TextView) root.findViewById(R.id.tv_permissions_remote),
        (TextView) root.findViewById(R.id.tv_permissions_installed),
        (TextView) root.findViewById(R.id.tv_permissions_diff),
        (TextView) root.findViewById(R.id.tv_activities_remote),
        (TextView) root.findViewById(R.id.tv_activities_installed),
        (TextView) root.findViewById(R.id.tv_activities_diff),
        (TextView) root.findViewById(R.id.tv_receivers_remote),
        (TextView) root.findViewById(R.id.tv_receivers_installed),
        (TextView) root.findViewById(R.id.tv_receivers_diff),
        (TextView) root.findViewById(R.id.tv_services_remote),
        (TextView) root.findViewById(R.id.tv_services_installed),
        (TextView) root.findViewById(R.id.tv_services_diff),
        (TextView) root.findViewById(R.id.tv_providers_remote),
        (TextView) root.findViewById(R.id.tv_providers_installed),
        (TextView) root.findViewById(R.id.tv_providers_diff),
        (TextView) root.findViewById(R.id.tv_signatures_remote),
        (TextView) root.findViewById(R.id.tv_signatures_installed),
        (TextView) root.findViewById(R.id.tv_signatures_diff),
        (TextView) root.findViewById(R.id.tv_other_remote),
        (TextView) root.findViewById(R.id.tv_other_installed));
    // Stores this binding on the root view, so the data binding library can find the binding for
    // that view later.
    setRootTag(root);
    // Marks the binding dirty and requests a rebind through PlainBinding. executeBindings only
    // resets the flag, so hasPendingBindings is true until the first frame runs it.
    invalidateAll();
  }
}

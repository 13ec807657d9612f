/*
 * Builds the app detail binding from an inflated root view. Each view is found by its resource id
 * and passed to ActivityAppDetailBinding in that constructor's parameter order; the root is then
 * tagged and the binding invalidated.
 */
package com.jallevia.myapk.fwa.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import com.bluefile.yun.R;

/**
 * Binds the plain layout activity_app_detail (root tag "layout/activity_app_detail_0") by looking its views up by id.
 */
public class ActivityAppDetailBindingImpl extends ActivityAppDetailBinding {
  /**
   * findViewById returns null for an id missing from the layout, so that field stays null. A view
   * whose class does not match its cast throws ClassCastException during construction.
   */
  public ActivityAppDetailBindingImpl(DataBindingComponent bindingComponent, View root) {
    // layout_ad and layout_package_info are passed without a cast, matching the plain View fields
    // they fill. Every other lookup is cast to the exact type of its parameter.
    super(bindingComponent, root, 0,
        root.findViewById(R.id.layout_ad),
        (TextView) root.findViewById(R.id.tv_checksum_result),
        (LinearLayout) root.findViewById(R.id.layout_actions),
        root.findViewById(R.id.layout_package_info),
        (TextView) root.findViewById(R.id.tv_app_name),
        (TextView) root.findViewById(R.id.tv_package_name),
        (TextView) root.findViewById(R.id.tv_backup_agent),
        (TextView) root.findViewById(R.id.tv_main_class),
        (TextView) root.findViewById(R.id.tv_data_path),
        (TextView) root.findViewById(R.id.tv_version_size),
        (TextView) root.findViewById(R.id.tv_install_time),
        (TextView) root.findViewById(R.id.tv_update_time),
        (TextView) root.findViewById(R.id.tv_native_lib_path),
        (TextView) root.findViewById(R.id.tv_apk_path),
        (TextView) root.findViewById(R.id.tv_shared_libs),
        (TextView) root.findViewById(R.id.tv_features),
        (TextView) root.findViewById(R.id.tv_permissions),
        (TextView) root.findViewById(R.id.tv_permission_title),
        (TextView) root.findViewById(R.id.tv_activities),
        (TextView) root.findViewById(R.id.tv_activity_title),
        (TextView) root.findViewById(R.id.tv_receivers),
        (TextView) root.findViewById(R.id.tv_receiver_title),
        (TextView) root.findViewById(R.id.tv_services),
        (TextView) root.findViewById(R.id.tv_service_title),
        (TextView) root.findViewById(R.id.tv_providers),
        (TextView) root.findViewById(R.id.tv_provider_title),
        (TextView) root.findViewById(R.id.tv_signatures),
        (TextView) root.findViewById(R.id.tv_instrumentations),
        (TextView) root.findViewById(R.id.tv_target_sdk),
        (TextView) root.findViewById(R.id.tv_min_sdk),
        (TextView) root.findViewById(R.id.tv_other_info));
    // Both calls run only after super has assigned every view field, so anything they read from
    // the binding is already in place.
    setRootTag(root);
    invalidateAll();
  }
}

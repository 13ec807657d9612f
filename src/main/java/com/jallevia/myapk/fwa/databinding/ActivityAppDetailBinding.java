/*
 * Keeps direct references to the views of the app detail layout, so screen code can reach them
 * without a lookup each time. A subclass finds the views and passes them to the protected
 * constructor. The constructor hands the component, root and field count to PlainBinding and then
 * stores each view in a public final field.
 */
package com.jallevia.myapk.fwa.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Binding for layout activity_app_detail. Each field is the view with the id of the same name (tv_app_name -> tvAppName).
 */
public abstract class ActivityAppDetailBinding extends PlainBinding {
  /**
   * Kept as a plain View rather than a specific widget type, so callers can rely only on View
   * methods; layoutPackageInfo below is typed the same way.
   */
  public final View layoutAd;

  public final TextView tvChecksumResult;

  /**
   * The only field typed as a LinearLayout, so callers can add child views to it directly.
   */
  public final LinearLayout layoutActions;

  public final View layoutPackageInfo;

  public final TextView tvAppName;

  public final TextView tvPackageName;

  public final TextView tvBackupAgent;

  public final TextView tvMainClass;

  public final TextView tvDataPath;

  public final TextView tvVersionSize;

  public final TextView tvInstallTime;

  public final TextView tvUpdateTime;

  public final TextView tvNativeLibPath;

  public final TextView tvApkPath;

  public final TextView tvSharedLibs;

  public final TextView tvFeatures;

  public final TextView tvPermissions;

  /**
   * Permissions, activities, receivers, services and providers each pair a title TextView with a
   * content TextView. Signatures, instrumentations, features and shared libraries have only a
   * content field and no title.
   */
  public final TextView tvPermissionTitle;

  public final TextView tvActivities;

  public final TextView tvActivityTitle;

  public final TextView tvReceivers;

  public final TextView tvReceiverTitle;

  public final TextView tvServices;

  public final TextView tvServiceTitle;

  public final TextView tvProviders;

  public final TextView tvProviderTitle;

  public final TextView tvSignatures;

  public final TextView tvInstrumentations;

  public final TextView tvTargetSdk;

  public final TextView tvMinSdk;

  public final TextView tvOtherInfo;

  /**
   * Parameters arrive in the same order as the fields. Most are TextViews, so a subclass that
   * swaps two of them still compiles but fills the wrong field. _localFieldCount goes to
   * PlainBinding unchanged.
   */
  protected ActivityAppDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View layoutAd,
      TextView tvChecksumResult,
      LinearLayout layoutActions,
      View layoutPackageInfo,
      TextView tvAppName,
      TextView tvPackageName,
      TextView tvBackupAgent,
      TextView tvMainClass,
      TextView tvDataPath,
      TextView tvVersionSize,
      TextView tvInstallTime,
      TextView tvUpdateTime,
      TextView tvNativeLibPath,
      TextView tvApkPath,
      TextView tvSharedLibs,
      TextView tvFeatures,
      TextView tvPermissions,
      TextView tvPermissionTitle,
      TextView tvActivities,
      TextView tvActivityTitle,
      TextView tvReceivers,
      TextView tvReceiverTitle,
      TextView tvServices,
      TextView tvServiceTitle,
      TextView tvProviders,
      TextView tvProviderTitle,
      TextView tvSignatures,
      TextView tvInstrumentations,
      TextView tvTargetSdk,
      TextView tvMinSdk,
      TextView tvOtherInfo) {
    // The superclass is set up before any field is assigned. The fields are final, so this
    // constructor is the only place they get a value.
    super(_bindingComponent, _root, _localFieldCount);
    this.layoutAd = layoutAd;
    this.tvChecksumResult = tvChecksumResult;
    this.layoutActions = layoutActions;
    this.layoutPackageInfo = layoutPackageInfo;
    this.tvAppName = tvAppName;
    this.tvPackageName = tvPackageName;
    this.tvBackupAgent = tvBackupAgent;
    this.tvMainClass = tvMainClass;
    this.tvDataPath = tvDataPath;
    this.tvVersionSize = tvVersionSize;
    this.tvInstallTime = tvInstallTime;
    this.tvUpdateTime = tvUpdateTime;
    this.tvNativeLibPath = tvNativeLibPath;
    this.tvApkPath = tvApkPath;
    this.tvSharedLibs = tvSharedLibs;
    this.tvFeatures = tvFeatures;
    this.tvPermissions = tvPermissions;
    this.tvPermissionTitle = tvPermissionTitle;
    this.tvActivities = tvActivities;
    this.tvActivityTitle = tvActivityTitle;
    this.tvReceivers = tvReceivers;
    this.tvReceiverTitle = tvReceiverTitle;
    this.tvServices = tvServices;
    this.tvServiceTitle = tvServiceTitle;
    this.tvProviders = tvProviders;
    this.tvProviderTitle = tvProviderTitle;
    this.tvSignatures = tvSignatures;
    this.tvInstrumentations = tvInstrumentations;
    this.tvTargetSdk = tvTargetSdk;
    this.tvMinSdk = tvMinSdk;
    this.tvOtherInfo = tvOtherInfo;
  }
}

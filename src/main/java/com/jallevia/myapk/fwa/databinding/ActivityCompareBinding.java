/*
 * Keeps references to the views of the compare layout, where most fields come as a Remote and an
 * Installed pair. Each side has an icon, a name, a version and two SDK texts. Seven sections each
 * have a container per side and text views for their content. A subclass looks the views up and
 * passes them to the protected constructor. The constructor hands the component, root and field
 * count to PlainBinding and then stores each view in a public final field.
 */
package com.jallevia.myapk.fwa.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.jallevia.myapk.fwa.view.MyHorScrollView;

/**
 * Binding for layout activity_compare. Each field is the view with the id of the same name (tv_name_remote -> tvNameRemote).
 */
public abstract class ActivityCompareBinding extends PlainBinding {
  public final View layoutAd;

  /**
   * The only field that is itself a binding rather than a view. The loading layout's views are
   * reached through it, not through fields of this class.
   */
  public final LayoutLoadingBinding layoutLoading;

  /**
   * Typed as a plain View like layoutAd, so only View methods such as setting a click listener are
   * available without a cast.
   */
  public final View btnBack;

  public final ImageView ivIconRemote;

  public final ImageView ivIconInstalled;

  /**
   * Seven container pairs follow, each as Remote then Installed, in the order permissions,
   * activities, receivers, services, providers, signatures, other. The section TextViews further
   * down repeat that order.
   */
  public final MyHorScrollView hsvPermissionsRemote;

  public final MyHorScrollView hsvPermissionsInstalled;

  public final MyHorScrollView hsvActivitiesRemote;

  public final MyHorScrollView hsvActivitiesInstalled;

  public final MyHorScrollView hsvReceiversRemote;

  public final MyHorScrollView hsvReceiversInstalled;

  public final MyHorScrollView hsvServicesRemote;

  public final MyHorScrollView hsvServicesInstalled;

  public final MyHorScrollView hsvProvidersRemote;

  public final MyHorScrollView hsvProvidersInstalled;

  public final MyHorScrollView hsvSignaturesRemote;

  public final MyHorScrollView hsvSignaturesInstalled;

  public final MyHorScrollView hsvOtherRemote;

  public final MyHorScrollView hsvOtherInstalled;

  /**
   * Header texts for each side: name, version, min SDK and target SDK. That makes four per side,
   * with no diff text for any of them.
   */
  public final TextView tvNameRemote;

  public final TextView tvVersionRemote;

  public final TextView tvMinSdkRemote;

  public final TextView tvTargetSdkRemote;

  public final TextView tvNameInstalled;

  public final TextView tvVersionInstalled;

  public final TextView tvMinSdkInstalled;

  public final TextView tvTargetSdkInstalled;

  /**
   * Each section has a Remote, an Installed and a Diff text, except the last section, other, which
   * has only the two side texts. Code that walks the sections in order has to handle that one
   * separately.
   */
  public final TextView tvPermissionsRemote;

  public final TextView tvPermissionsInstalled;

  public final TextView tvPermissionsDiff;

  public final TextView tvActivitiesRemote;

  public final TextView tvActivitiesInstalled;

  public final TextView tvActivitiesDiff;

  public final TextView tvReceiversRemote;

  public final TextView tvReceiversInstalled;

  public final TextView tvReceiversDiff;

  public final TextView tvServicesRemote;

  public final TextView tvServicesInstalled;

  public final TextView tvServicesDiff;

  public final TextView tvProvidersRemote;

  public final TextView tvProvidersInstalled;

  public final TextView tvProvidersDiff;

  public final TextView tvSignaturesRemote;

  public final TextView tvSignaturesInstalled;

  public final TextView tvSignaturesDiff;

  /**
   * The other section's pair ends the field list. It has no Diff TextView, so no field here shows
   * a difference for that section.
   */
  public final TextView tvOtherRemote;

  public final TextView tvOtherInstalled;

  /**
   * Parameter order matches field order. Many neighbouring parameters share a type, such as the
   * Remote and Installed views of one section, so swapping two still compiles but binds the wrong
   * view.
   */
  protected ActivityCompareBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View layoutAd,
      LayoutLoadingBinding layoutLoading,
      View btnBack,
      ImageView ivIconRemote,
      ImageView ivIconInstalled,
      MyHorScrollView hsvPermissionsRemote,
      MyHorScrollView hsvPermissionsInstalled,
      MyHorScrollView hsvActivitiesRemote,
      MyHorScrollView hsvActivitiesInstalled,
      MyHorScrollView hsvReceiversRemote,
      MyHorScrollView hsvReceiversInstalled,
      MyHorScrollView hsvServicesRemote,
      MyHorScrollView hsvServicesInstalled,
      MyHorScrollView hsvProvidersRemote,
      MyHorScrollView hsvProvidersInstalled,
      MyHorScrollView hsvSignaturesRemote,
      MyHorScrollView hsvSignaturesInstalled,
      MyHorScrollView hsvOtherRemote,
      MyHorScrollView hsvOtherInstalled,
      TextView tvNameRemote,
      TextView tvVersionRemote,
      TextView tvMinSdkRemote,
      TextView tvTargetSdkRemote,
      TextView tvNameInstalled,
      TextView tvVersionInstalled,
      TextView tvMinSdkInstalled,
      TextView tvTargetSdkInstalled,
      TextView tvPermissionsRemote,
      TextView tvPermissionsInstalled,
      TextView tvPermissionsDiff,
      TextView tvActivitiesRemote,
      TextView tvActivitiesInstalled,
      TextView tvActivitiesDiff,
      TextView tvReceiversRemote,
      TextView tvReceiversInstalled,
      TextView tvReceiversDiff,
      TextView tvServicesRemote,
      TextView tvServicesInstalled,
      TextView tvServicesDiff,
      TextView tvProvidersRemote,
      TextView tvProvidersInstalled,
      TextView tvProvidersDiff,
      TextView tvSignaturesRemote,
      TextView tvSignaturesInstalled,
      TextView tvSignaturesDiff,
      TextView tvOtherRemote,
      TextView tvOtherInstalled) {
    // The superclass is set up first; every view field is final and is set only here.
    super(_bindingComponent, _root, _localFieldCount);
    this.layoutAd = layoutAd;
    // Stored as given. This constructor does not check it, or any view, for null.
    this.layoutLoading = layoutLoading;
    this.btnBack = btnBack;
    this.ivIconRemote = ivIconRemote;
    this.ivIconInstalled = ivIconInstalled;
    this.hsvPermissionsRemote = hsvPermissionsRemote;
    this.hsvPermissionsInstalled = hsvPermissionsInstalled;
    this.hsvActivitiesRemote = hsvActivitiesRemote;
    this.hsvActivitiesInstalled = hsvActivitiesInstalled;
    this.hsvReceiversRemote = hsvReceiversRemote;
    this.hsvReceiversInstalled = hsvReceiversInstalled;
    this.hsvServicesRemote = hsvServicesRemote;
    this.hsvServicesInstalled = hsvServicesInstalled;
    this.hsvProvidersRemote = hsvProvidersRemote;
    this.hsvProvidersInstalled = hsvProvidersInstalled;
    this.hsvSignaturesRemote = hsvSignaturesRemote;
    this.hsvSignaturesInstalled = hsvSignaturesInstalled;
    this.hsvOtherRemote = hsvOtherRemote;
    this.hsvOtherInstalled = hsvOtherInstalled;
    this.tvNameRemote = tvNameRemote;
    this.tvVersionRemote = tvVersionRemote;
    this.tvMinSdkRemote = tvMinSdkRemote;
    this.tvTargetSdkRemote = tvTargetSdkRemote;
    this.tvNameInstalled = tvNameInstalled;
    this.tvVersionInstalled = tvVersionInstalled;
    this.tvMinSdkInstalled = tvMinSdkInstalled;
    this.tvTargetSdkInstalled = tvTargetSdkInstalled;
    this.tvPermissionsRemote = tvPermissionsRemote;
    this.tvPermissionsInstalled = tvPermissionsInstalled;
    this.tvPermissionsDiff = tvPermissionsDiff;
    this.tvActivitiesRemote = tvActivitiesRemote;
    this.tvActivitiesInstalled = tvActivitiesInstalled;
    this.tvActivitiesDiff = tvActivitiesDiff;
    this.tvReceiversRemote = tvReceiversRemote;
    this.tvReceiversInstalled = tvReceiversInstalled;
    this.tvReceiversDiff = tvReceiversDiff;
    this.tvServicesRemote = tvServicesRemote;
    this.tvServicesInstalled = tvServicesInstalled;
    this.tvServicesDiff = tvServicesDiff;
    this.tvProvidersRemote = tvProvidersRemote;
    this.tvProvidersInstalled = tvProvidersInstalled;
    this.tvProvidersDiff = tvProvidersDiff;
    this.tvSignaturesRemote = tvSignaturesRemote;
    this.tvSignaturesInstalled = tvSignaturesInstalled;
    this.tvSignaturesDiff = tvSignaturesDiff;
    this.tvOtherRemote = tvOtherRemote;
    this.tvOtherInstalled = tvOtherInstalled;
  }
}

/*
 * Shows the APK held in AppDataStore beside the package installed under the same package name, one
 * section per attribute, with a diff view for each list. onCreate takes apkInfo from the store,
 * then loadRemoteInfo looks the package up off the main thread. Its result flows through
 * showRemoteInfo into bindComparison, which fills both columns and the diffs. Tapping the APK icon
 * installs the file unless the two signature arrays hash differently. In that case a dialog offers
 * to uninstall the existing app, awaitingUninstall is set, and the package-removed receiver then
 * starts the install. Paired horizontal scroll views stay aligned through onScrolled, and
 * onDestroy clears the stored APK.
 */
package com.jallevia.myapk.appdetail.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.databinding.DataBindingUtil;

import com.jallevia.myapk.appinfo.DiffSummary;
import com.jallevia.myapk.fwa.view.MyHorScrollView;
import com.bluefile.yun.R;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;

/**
 * Activity that compares two app packages side by side.
 */
public class CompareActivity2 extends BaseActivity implements MyHorScrollView.HorScrollListener {
    /**
     * The APK being compared, taken from AppDataStore in onCreate. Other paths still check it for
     * null before using it.
     */
    private com.jallevia.myapk.appinfo.AppPackageInfo apkInfo;
    /**
     * The looked-up package, null until showRemoteInfo receives a load result, so the click
     * handlers and the signature check guard against null.
     */
    private com.jallevia.myapk.appinfo.AppPackageInfo remoteInfo;
    /**
     * Set only after uninstallApp reports success from the mismatch dialog, and cleared by the
     * receiver when it starts the install, so one pending uninstall leads to at most one install.
     */
    private boolean awaitingUninstall;

    /**
     * Acts only on the removal that follows a signature-mismatch uninstall. It then installs the
     * file at apkInfo's source path and closes the screen. Any other package removal is
     * ignored.
     */
    private BroadcastReceiver uninstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns early while no mismatch uninstall is pending, or when there is no package
            // name to match against.
            if (!awaitingUninstall || apkInfo == null || apkInfo.getPackageName() == null) {
                return;
            }
            Uri data = intent.getData();
            // PACKAGE_REMOVED carries a package: URI, so the scheme-specific part is the bare
            // package name. A missing URI gives null, which fails the equals check below.
            String pkg = data != null ? data.getSchemeSpecificPart() : null;
            if (!apkInfo.getPackageName().equals(pkg)) {
                return;
            }
            new com.jallevia.myapk.apk.ApkUtils().installApk(CompareActivity2.this, apkInfo.getSourcePath());
            // Clearing the flag means a later removal broadcast for the same package cannot start
            // a second install.
            awaitingUninstall = false;
            finish();
        }
    };

    /**
     * The running lookup, kept so cancelLoad can stop it before a new one starts or when the
     * screen is destroyed.
     */
    private AsyncTask<Void, Void, com.jallevia.myapk.appinfo.AppDetail> loadTask;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Delayed callback posted by scheduleRefresh and removed again by onPause.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * Fills the Remote column from the lookup result, then calls bindComparison for the other
     * column and the diffs. A null result leaves the screen untouched.
     */
    private void showRemoteInfo(com.jallevia.myapk.appinfo.AppPackageInfo remoteInfo) {
        if (remoteInfo == null) {
            return;
        }

        // Stored before binding so that the icon click handlers and the signature check see the
        // same object that is displayed.
        this.remoteInfo = remoteInfo;

        binding.tvNameRemote.setText(remoteInfo.getAppName());
        // The size is divided by 1024 before formatting, and the build type name is appended after
        // a bullet separator. The Installed column uses the same format.
        binding.tvVersionRemote.setText(getString((R.string.version_size_hard_),
                                     remoteInfo.getVersionName(),
                                     remoteInfo.getVersionCode(),
                                     com.jallevia.myapk.storage.AppUtils.formatFileSize(remoteInfo.getSize() / 1024L)) + " ● " + com.jallevia.myapk.storage.ArrayFormatter.getBuildTypeName(remoteInfo.getBuildType()));
        binding.tvMinSdkRemote.setText(com.jallevia.myapk.storage.ArrayFormatter.getSdkNameOrInit(remoteInfo.getMinSdk()));
        binding.tvTargetSdkRemote.setText(com.jallevia.myapk.storage.ArrayFormatter.getSdkNameOrInit(remoteInfo.getTargetSdk()));
        binding.tvPermissionsRemote.setText(com.jallevia.myapk.storage.ArrayFormatter.joinStrings(remoteInfo.getPermissions()));
        binding.tvActivitiesRemote.setText(com.jallevia.myapk.storage.ArrayFormatter.joinActivityNames(remoteInfo.getActivities()));
        binding.tvReceiversRemote.setText(com.jallevia.myapk.storage.ArrayFormatter.joinActivityNames(remoteInfo.getReceivers()));
        binding.tvServicesRemote.setText(com.jallevia.myapk.storage.ArrayFormatter.joinServiceNames(remoteInfo.getServices()));
        binding.tvProvidersRemote.setText(com.jallevia.myapk.storage.ArrayFormatter.joinProviderNames(remoteInfo.getProviders()));
        // The signature text is followed by the extra text and, only when extra strings exist, a
        // row of asterisks and those strings, with each part ending in a newline.
        binding.tvSignaturesRemote.setText(com.jallevia.myapk.storage.ArrayFormatter.joinSignatures(remoteInfo.getSignatures()) + "\n" + remoteInfo.getExtraText() + "\n" + (remoteInfo.getExtraStrings() != null? "********\n" + com.jallevia.myapk.storage.ArrayFormatter.joinStrings(remoteInfo.getExtraStrings()) + "\n":""));
        binding.tvOtherRemote.setText(remoteInfo.getOther());

        // The icon is loaded from the package's source path, with img_apk_def as the fallback
        // drawable.
        com.jallevia.myapk.hash.ImageLoader.getInstance().load(binding.ivIconRemote, remoteInfo.getSourcePath(), 10, R.drawable.img_apk_def);

        // Called only once remoteInfo is known, because every diff below needs both sides.
        bindComparison(apkInfo, remoteInfo);
    }

    /**
     * Does nothing without apkInfo. remoteInfo is dereferenced unchecked, so callers must
     * pass a non-null value, as showRemoteInfo does.
     */
    private void bindComparison(com.jallevia.myapk.appinfo.AppPackageInfo apkInfo, com.jallevia.myapk.appinfo.AppPackageInfo remoteInfo) {
        if (apkInfo == null) {
            return;
        }

        // Name, version and SDK rows are plain text. Only the list sections below get diffs.
        binding.tvNameInstalled.setText(apkInfo.getAppName());
        binding.tvVersionInstalled.setText(getString((R.string.version_size_hard_),
                                     apkInfo.getVersionName(),
                                     apkInfo.getVersionCode(),
                                     com.jallevia.myapk.storage.AppUtils.formatFileSize(apkInfo.getSize() / 1024L)) + " ● " + com.jallevia.myapk.storage.ArrayFormatter.getBuildTypeName(apkInfo.getBuildType()));
        binding.tvMinSdkInstalled.setText(com.jallevia.myapk.storage.ArrayFormatter.getSdkNameOrInit(apkInfo.getMinSdk()));
        binding.tvTargetSdkInstalled.setText(com.jallevia.myapk.storage.ArrayFormatter.getSdkNameOrInit(apkInfo.getTargetSdk()));

        // Each list is diffed with the Remote side first and the APK side second. The summary's
        // label fills the Installed column, and its HTML form fills the matching Diff view.
        DiffSummary permissions = com.jallevia.myapk.storage.ArrayFormatter.buildDiffSummary(remoteInfo.getPermissions(), apkInfo.getPermissions());
        binding.tvPermissionsInstalled.setText(permissions.getLabel());
        binding.tvPermissionsDiff.setText(permissions.toHtml());

        // Activities, receivers, services and providers are first reduced to name lists, so the
        // diff compares names rather than component objects. Receivers also go through
        // getActivityNames.
        DiffSummary activities = com.jallevia.myapk.storage.ArrayFormatter.buildDiffSummary(com.jallevia.myapk.storage.ArrayFormatter.getActivityNames(remoteInfo.getActivities()), com.jallevia.myapk.storage.ArrayFormatter.getActivityNames(apkInfo.getActivities()));
        binding.tvActivitiesInstalled.setText(activities.getLabel());
        binding.tvActivitiesDiff.setText(activities.toHtml());

        DiffSummary receivers = com.jallevia.myapk.storage.ArrayFormatter.buildDiffSummary(com.jallevia.myapk.storage.ArrayFormatter.getActivityNames(remoteInfo.getReceivers()), com.jallevia.myapk.storage.ArrayFormatter.getActivityNames(apkInfo.getReceivers()));
        binding.tvReceiversInstalled.setText(receivers.getLabel());
        binding.tvReceiversDiff.setText(receivers.toHtml());

        DiffSummary services = com.jallevia.myapk.storage.ArrayFormatter.buildDiffSummary(com.jallevia.myapk.storage.ArrayFormatter.getServiceNames(remoteInfo.getServices()), com.jallevia.myapk.storage.ArrayFormatter.getServiceNames(apkInfo.getServices()));
        binding.tvServicesInstalled.setText(services.getLabel());
        binding.tvServicesDiff.setText(services.toHtml());

        DiffSummary providers = com.jallevia.myapk.storage.ArrayFormatter.buildDiffSummary(com.jallevia.myapk.storage.ArrayFormatter.getProviderNames(remoteInfo.getProviders()), com.jallevia.myapk.storage.ArrayFormatter.getProviderNames(apkInfo.getProviders()));
        binding.tvProvidersInstalled.setText(providers.getLabel());
        binding.tvProvidersDiff.setText(providers.toHtml());

        // Signatures are diffed as strings. The label goes into a SpannableStringBuilder so the
        // extra text and extra strings can be appended in the same layout the Remote column uses.
        DiffSummary signatures = com.jallevia.myapk.storage.ArrayFormatter.buildDiffSummary(com.jallevia.myapk.storage.ArrayFormatter.getSignatureStrings(remoteInfo.getSignatures()), com.jallevia.myapk.storage.ArrayFormatter.getSignatureStrings(apkInfo.getSignatures()));
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(signatures.getLabel());
        stringBuilder.append("\n").append(apkInfo.getExtraText()).append("\n");
        if (apkInfo.getExtraStrings() != null) {
            stringBuilder.append("********").append("\n").append(com.jallevia.myapk.storage.ArrayFormatter.joinStrings(apkInfo.getExtraStrings())).append("\n");
        }

        binding.tvSignaturesInstalled.setText(stringBuilder);
        binding.tvSignaturesDiff.setText(signatures.toHtml());
        binding.tvOtherInstalled.setText(apkInfo.getOther());

        com.jallevia.myapk.hash.ImageLoader.getInstance().load(binding.ivIconInstalled, apkInfo.getSourcePath(), 10, R.drawable.img_apk_def);
    }

    /**
     * Cancels with interruption, and a cancelled AsyncTask skips onPostExecute, so a stale lookup
     * never reaches showRemoteInfo. Does nothing when no load has started or it is already
     * cancelled.
     */
    private void cancelLoad() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    private void hideLoading() {
        binding.layoutLoading.getRoot().setVisibility(View.GONE);
    }

    private void refresh() {
    }

    /**
     * Clears every pending callback and message on the handler first, so at most one refresh is
     * pending and it runs 500 ms after the latest call.
     */
    private void scheduleRefresh(){
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(refreshTask, 500);
    }

    /**
     * All fourteen scroll views report to onScrolled, two for each of seven sections, which lets
     * each column pair stay in step.
     */
    private void bindListeners() {
        binding.hsvPermissionsRemote.setOnScrollChanged(this);
        binding.hsvPermissionsInstalled.setOnScrollChanged(this);
        binding.hsvActivitiesRemote.setOnScrollChanged(this);
        binding.hsvActivitiesInstalled.setOnScrollChanged(this);
        binding.hsvReceiversRemote.setOnScrollChanged(this);
        binding.hsvReceiversInstalled.setOnScrollChanged(this);
        binding.hsvServicesRemote.setOnScrollChanged(this);
        binding.hsvServicesInstalled.setOnScrollChanged(this);
        binding.hsvProvidersRemote.setOnScrollChanged(this);
        binding.hsvProvidersInstalled.setOnScrollChanged(this);
        binding.hsvSignaturesRemote.setOnScrollChanged(this);
        binding.hsvSignaturesInstalled.setOnScrollChanged(this);
        binding.hsvOtherInstalled.setOnScrollChanged(this);
        binding.hsvOtherRemote.setOnScrollChanged(this);
        binding.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        binding.ivIconRemote.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Launching is skipped when nothing was loaded, or when the looked-up package is
                // this app itself.
                if (remoteInfo != null && !getPackageName().equals(remoteInfo.getPackageName())) {
                    new com.jallevia.myapk.apk.ApkUtils().launchApp(CompareActivity2.this, remoteInfo.getPackageName());
                }
            }
        });

        binding.ivIconInstalled.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (apkInfo == null) {
                    return;
                }
                // A true result means the mismatch dialog is showing, so the direct install is
                // skipped and the uninstall flow takes over.
                if (showSignatureMismatchDialog()) {
                    return;
                }
                new com.jallevia.myapk.apk.ApkUtils().installApk(CompareActivity2.this, apkInfo.getSourcePath());
            }
        });
    }

    /**
     * Shown when the lookup finds no installed package. Confirming closes the screen because there
     * is nothing to compare against.
     */
    private void showUninstalledDialog() {
        showOkDialog(getString(R.string.msg_app_uninstalled), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    private void showLoading() {
        binding.layoutLoading.getRoot().setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when both sides have signature arrays whose Arrays.hashCode values differ.
     * A missing array on either side returns false, so the caller installs directly. Equal hashes
     * count as a match.
     */
    private boolean showSignatureMismatchDialog() {
        if (remoteInfo == null || remoteInfo.getSignatures() == null) {
            return false;
        }

        if (apkInfo == null || apkInfo.getSignatures() == null) {
            return false;
        }

        if (Arrays.hashCode(apkInfo.getSignatures())
                  != Arrays.hashCode(remoteInfo.getSignatures())) {
            showDialog(getString(R.string.msg_mismatch_signature), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // If the uninstall cannot be started, a toast is shown and awaitingUninstall
                    // stays false, so no later removal broadcast starts an install.
                    if (!new com.jallevia.myapk.apk.ApkUtils().uninstallApp(CompareActivity2.this, remoteInfo.getPackageName())) {
                        showNoAppToast();
                    } else {
                        awaitingUninstall = true;
                    }
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Replaces any running load. The lookup uses apkInfo's package name, and a null result
     * means that package is not installed. The thread pool executor keeps the load from queuing
     * behind other serial AsyncTasks.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadRemoteInfo() {
        cancelLoad();
        this.loadTask = new AsyncTask<Void, Void, com.jallevia.myapk.appinfo.AppDetail>() {
            @Override protected com.jallevia.myapk.appinfo.AppDetail doInBackground(Void... params) {
                if (apkInfo == null) {
                    return null;
                }

                // The query sent to loadAppInfo is mode 0 with apkInfo's package name as the
                // subtitle.
                com.jallevia.myapk.appinfo.ProfileEntry search = new com.jallevia.myapk.appinfo.ProfileEntry();
                search.setMode(0);
                search.setSubtitle(apkInfo.getPackageName());
                return new com.jallevia.myapk.apk.ApkUtils().loadAppInfo(CompareActivity2.this, search);
            }

            @Override protected void onPostExecute(com.jallevia.myapk.appinfo.AppDetail appInfo) {
                // A result arriving after the user has left is dropped, so no dialog or binding
                // work runs on a finishing activity.
                if (isFinishing()) {
                    return;
                }
                hideLoading();
                if (appInfo == null) {
                    showUninstalledDialog();
                } else {
                    // The lookup result is copied into a new AppPackageInfo, the same type as
                    // apkInfo, because that is what showRemoteInfo and bindComparison take.
                    com.jallevia.myapk.appinfo.AppPackageInfo remoteInfo = new com.jallevia.myapk.appinfo.AppPackageInfo();
                    remoteInfo.copyFrom(appInfo);
                    showRemoteInfo(remoteInfo);
                }
            }

            // Runs on the main thread before doInBackground, so the loading overlay is visible
            // before the lookup begins.
            @Override protected void onPreExecute() {
                showLoading();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Keeps the two columns of each section scrolled to the same position
    @Override
    public void onScrolled(MyHorScrollView view, int scrollX) {
        // Only the fourteen registered views have a partner. Any other view leaves partner null
        // and nothing moves. For example, scrolling hsvServicesRemote to 120 sets
        // hsvServicesInstalled to 120.
        final HorizontalScrollView partner;
        if (view.equals(binding.hsvPermissionsRemote)) {
            partner = binding.hsvPermissionsInstalled;
        } else if (view.equals(binding.hsvPermissionsInstalled)) {
            partner = binding.hsvPermissionsRemote;
        } else if (view.equals(binding.hsvActivitiesRemote)) {
            partner = binding.hsvActivitiesInstalled;
        } else if (view.equals(binding.hsvActivitiesInstalled)) {
            partner = binding.hsvActivitiesRemote;
        } else if (view.equals(binding.hsvReceiversRemote)) {
            partner = binding.hsvReceiversInstalled;
        } else if (view.equals(binding.hsvReceiversInstalled)) {
            partner = binding.hsvReceiversRemote;
        } else if (view.equals(binding.hsvServicesRemote)) {
            partner = binding.hsvServicesInstalled;
        } else if (view.equals(binding.hsvServicesInstalled)) {
            partner = binding.hsvServicesRemote;
        } else if (view.equals(binding.hsvProvidersRemote)) {
            partner = binding.hsvProvidersInstalled;
        } else if (view.equals(binding.hsvProvidersInstalled)) {
            partner = binding.hsvProvidersRemote;
        } else if (view.equals(binding.hsvSignaturesRemote)) {
            partner = binding.hsvSignaturesInstalled;
        } else if (view.equals(binding.hsvSignaturesInstalled)) {
            partner = binding.hsvSignaturesRemote;
        } else if (view.equals(binding.hsvOtherInstalled)) {
            partner = binding.hsvOtherRemote;
        } else if (view.equals(binding.hsvOtherRemote)) {
            partner = binding.hsvOtherInstalled;
        } else {
            partner = null;
        }

        if (partner != null) {
            partner.setScrollX(scrollX);
        }
    }

    /**
     * Package-private so AdHideListener in the same package can reach layoutAd. Stays null when
     * onCreate exits early.
     */
    com.jallevia.myapk.fwa.databinding.ActivityCompareBinding binding;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compare);
        // The APK must be in AppDataStore before this screen starts. Without it the screen closes
        // with an invalid-APK toast.
        this.apkInfo = com.jallevia.myapk.apk.AppDataStore.getInstance().getApkDataItem();

        if (apkInfo == null) {
            finish();
            showShortToast(getString(R.string.msg_apk_invalid));
            return;
        }

        // The binding must exist before bindListeners and loadRemoteInfo, because both reach views
        // through it.
        this.binding = DataBindingUtil.setContentView(this, R.layout.activity_compare);
        bindListeners();
        loadRemoteInfo();

        // The package scheme has to be added, because PACKAGE_REMOVED intents carry package: data
        // and would not match a filter that has no data scheme.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(uninstallReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelLoad();
        // Clears the shared APK so the store does not keep it after this screen is gone.
        com.jallevia.myapk.apk.AppDataStore.getInstance().clearApkDataItem();

        if (adView != null) {
            adView.destroy();
        }

        if (uninstallReceiver != null) {
            try {
                // Unregistering throws when onCreate returned before registering the receiver, so
                // the exception is swallowed here.
                unregisterReceiver(uninstallReceiver);
            } catch (Exception ignored) {}
        }
    }

    @Override protected void onPause() {
        super.onPause();

        // Drops the pending refresh so it never runs while paused. onResume schedules a new one.
        handler.removeCallbacksAndMessages(null);

        if (adView != null) {
            adView.pause();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Without an ad view, a refresh is scheduled. With one, only the ad is resumed.
        if (adView == null) {
            scheduleRefresh();
        } else {
            adView.resume();
        }
    }
}

package com.jallevia.myapk.apk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jallevia.myapk.appinfo.AppItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the packages installed on the device as rows of the Apps list. Runs on a worker thread,
 * since reading every label goes through the PackageManager.
 */
public class InstalledAppLister {

    public InstalledAppLister() {
    }

    /**
     * One AppItem per installed package, in the PackageManager's order. System apps are marked
     * as system, apps installed from several split APKs carry their split paths and are
     * flagged as bundle apps. Size is in whole KiB, as AppInfoLoader stores it.
     */
    public List<AppItem> getInstalledApps(Context context) {
        List<AppItem> apps = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        for (PackageInfo packageInfo : packages) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            if (applicationInfo == null) {
                continue;
            }

            AppItem item = new AppItem();
            // View type of an installed-app row in the list adapter.
            item.setLimit(1);
            item.setPackageName(packageInfo.packageName);

            CharSequence label = pm.getApplicationLabel(applicationInfo);
            item.setAppName(label != null ? label.toString() : null);

            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                item.markSystem();
            }

            String[] splits = applicationInfo.splitSourceDirs;
            item.setSplitSourceDirs(splits);
            item.setBundleApp(splits != null && splits.length > 0);
            item.setEnabled(applicationInfo.enabled);

            item.setSourceDir(applicationInfo.sourceDir);
            if (applicationInfo.sourceDir != null) {
                item.setSize(new File(applicationInfo.sourceDir).length() / 1024);
            }

            item.setVersionCode(packageInfo.versionCode);
            item.setVersionName(packageInfo.versionName);
            item.setInstallTime(packageInfo.firstInstallTime);
            item.setUpdateTime(packageInfo.lastUpdateTime);
            item.setTargetSdk(applicationInfo.targetSdkVersion);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                item.setMinSdk(applicationInfo.minSdkVersion);
            }

            apps.add(item);
        }

        return apps;
    }
}

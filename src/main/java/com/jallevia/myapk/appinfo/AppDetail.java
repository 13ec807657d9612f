/*
 * Holds the parsed facts about one app or package file in public fields, which callers fill in
 * directly, and turns them into a readable report. buildDetailText reads the fields in a fixed
 * order and writes each one as a localized label line followed by a value line. Array, SDK and
 * build-type formatting goes to ArrayFormatter, and date and size formatting goes to AppUtils.
 * AppPackageInfo.copyFrom reads many of the same fields to build a parcelable copy, so a renamed
 * field must change in both places.
 */
package com.jallevia.myapk.appinfo;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.jallevia.myapk.storage.AppUtils;
import com.jallevia.myapk.storage.ArrayFormatter;
import com.bluefile.yun.R;

/**
 * No constructor sets anything, so every field starts at its Java default except extraText. Text
 * fields that the report appends directly, such as appName, show up as the word null until a
 * caller assigns them.
 */
public class AppDetail {
    public Drawable icon;
    public int versionCode;
    public String versionName;
    public String packageName;
    public String appName;
    public long size;
    public int minSdk;
    public int targetSdk;
    public String[] permissions;
    public ActivityInfo[] activities;
    public ActivityInfo[] receivers;
    public ServiceInfo[] services;
    public ProviderInfo[] providers;
    public String sourcePath;
    public Signature[] signatures;
    public String otherInfo;
    /**
     * Selects the report variant: only the value 0 adds the install and update time pairs.
     */
    public int mode;
    public int buildType;
    public long installTime;
    public long updateTime;
    public String mainClassName;
    public String nativeLibPath;
    public String dataPath;
    public FeatureInfo[] features;
    public String[] sharedUserLibs;
    public String backupAgentName;
    public InstrumentationInfo[] instrumentations;
    public String[] splitSourceDirs;
    /**
     * Starts empty rather than null, so the line buildDetailText always writes from it is blank
     * while it is unset.
     */
    public String extraText = "";
    /**
     * While this is null the report ends after extraText. Once it is set, a line of asterisks and
     * the joined lines follow.
     */
    public String[] extraLines;
    public String abiList;
    public int themeColor;

    /**
     * Only null becomes "--". An empty string is returned unchanged and produces an empty value
     * line.
     */
    private String valueOrDash(String value){
        if(value == null){
            return "--";
        }

        return value;
    }

    /**
     * Output is a sequence of label line, then value line. The checksum block appears only when
     * sum is non-null, and the install and update times only when mode is 0.
     */
    public String buildDetailText(Context context, String sum){
        StringBuilder builder = new StringBuilder();

        builder.append(context.getString(R.string.app_detail_app_name)).append("\n");
        builder.append(appName).append("\n");
        builder.append(context.getString(R.string.app_detail_package_name)).append("\n");
        builder.append(packageName).append("\n");

        // An empty ABI text leaves just the build type; otherwise it becomes "build type ●
        // abis".
        String subInfo = ArrayFormatter.formatText(abiList);

        if(TextUtils.isEmpty(subInfo)){
            subInfo = ArrayFormatter.getBuildTypeName(buildType);
        }else{
            subInfo = ArrayFormatter.getBuildTypeName(buildType) + " ● " + subInfo;
        }

        // Combines the version line with subInfo, e.g. "<version/size text> ● build type ● abis".
        // The size is passed in units of size / 1024.
        String ver = String.format("%1$s ● %2$s",
                context.getString(R.string.version_size_, versionName, versionCode, AppUtils.formatFileSize(size / 1024)), subInfo);

        // Worked example for the size part: a size of 5,242,880 reaches the formatter as 5120.
        // Integer division drops the remainder, so 1,023 becomes 0.
        builder.append(ver);
        builder.append("\n");

        if(sum != null){
            builder.append(context.getString(R.string.checksum)).append("\n");
            builder.append(sum).append("\n");
        }

        builder.append(context.getString(R.string.app_detail_min_sdk)).append("\n");
        builder.append(ArrayFormatter.getSdkNameOrInit(minSdk)).append("\n");
        builder.append(context.getString(R.string.app_detail_target_sdk)).append("\n");
        builder.append(ArrayFormatter.getSdkNameOrInit(targetSdk)).append("\n");

        if(mode == 0){
            builder.append(context.getString(R.string.app_detail_installed_time)).append("\n");
            // The pattern puts the month first and uses a 24-hour clock. The install and update
            // times share the same pattern, so both lines read alike.
            builder.append(AppUtils.formatDate(installTime, "MM-dd-yyyy HH:mm:ss")).append("\n");
            builder.append(context.getString(R.string.app_detail_updated_time)).append("\n");
            builder.append(AppUtils.formatDate(updateTime, "MM-dd-yyyy HH:mm:ss")).append("\n");
        }

        builder.append(context.getString(R.string.app_detail_main_class_name)).append("\n");
        // The main class, data path, native library path and backup agent go through valueOrDash,
        // so a missing value shows "--" instead of null.
        builder.append(valueOrDash(mainClassName)).append("\n");
        builder.append(context.getString(R.string.app_detail_data_path)).append("\n");
        builder.append(valueOrDash(dataPath)).append("\n");
        builder.append(context.getString(R.string.app_detail_native_lib_path)).append("\n");
        builder.append(valueOrDash(nativeLibPath)).append("\n");
        builder.append(context.getString(R.string.app_detail_shared_lib_path)).append("\n");
        builder.append(ArrayFormatter.joinStrings(sharedUserLibs)).append("\n");
        builder.append(context.getString(R.string.app_detail_source_path)).append("\n");
        // sourcePath is appended as it is, with no dash fallback, so StringBuilder writes a null
        // value as the text null. otherInfo below behaves the same way.
        builder.append(sourcePath).append("\n");
        builder.append(context.getString(R.string.app_detail_backupagent_name)).append("\n");
        builder.append(valueOrDash(backupAgentName)).append("\n");
        builder.append(context.getString(R.string.app_detail_permission)).append("\n");
        builder.append(ArrayFormatter.joinStrings(permissions)).append("\n");
        builder.append(context.getString(R.string.app_detail_activity)).append("\n");
        builder.append(ArrayFormatter.joinActivityNames(activities)).append("\n");
        builder.append(context.getString(R.string.app_detail_broadcast)).append("\n");
        builder.append(ArrayFormatter.joinActivityNames(receivers)).append("\n");
        builder.append(context.getString(R.string.app_detail_service)).append("\n");
        builder.append(ArrayFormatter.joinServiceNames(services)).append("\n");
        builder.append(context.getString(R.string.app_detail_provider)).append("\n");
        builder.append(ArrayFormatter.joinProviderNames(providers)).append("\n");
        builder.append(context.getString(R.string.app_detail_feature)).append("\n");
        builder.append(ArrayFormatter.joinFeatureNames(features)).append("\n");
        builder.append(context.getString(R.string.app_detail_instrumentation)).append("\n");
        builder.append(ArrayFormatter.joinInstrumentationNames(instrumentations)).append("\n");
        builder.append(context.getString(R.string.other)).append("\n");
        builder.append(otherInfo).append("\n");
        builder.append(context.getString(R.string.app_detail_signature)).append("\n");
        builder.append(ArrayFormatter.joinSignatures(signatures)).append("\n");

        // Written on every call, so an empty extraText still adds one blank line before the
        // optional extra block.
        builder.append(extraText).append("\n");

        if(extraLines != null) {
            builder.append("********").append("\n");
            builder.append(ArrayFormatter.joinStrings(extraLines)).append("\n");
        }

        return builder.toString();
    }
}

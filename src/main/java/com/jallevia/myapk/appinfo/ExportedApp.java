/*
 * Describes an app as a Gson-serializable record whose JSON keys are fixed by the SerializedName
 * annotations. from copies an AppItem's name, package, SDK levels, build type and version into it
 * and stamps the current time.
 */
package com.jallevia.myapk.appinfo;

import com.google.gson.annotations.SerializedName;

public class ExportedApp {
    @SerializedName("appName")
    public String appName;
    /**
     * Serialized under the key "appPkgName", not "packageName", so readers of the JSON must use
     * that key.
     */
    @SerializedName("appPkgName")
    public String packageName;
    @SerializedName("createdTime")
    public long createdTime;
    @SerializedName("minSdk")
    public int minSdk;
    @SerializedName("targetSdk")
    public int targetSdk;
    @SerializedName("buildType")
    public int buildType;
    @SerializedName("versionCode")
    public int versionCode;
    @SerializedName("versionName")
    public String versionName;

    /**
     * createdTime is the moment of export, not install. Split paths, size, source dir and install
     * and update times are not exported.
     */
    public static ExportedApp from(AppItem appItem) {
        ExportedApp app = new ExportedApp();
        app.appName = appItem.getAppName();
        app.packageName = appItem.getPackageName();
        app.createdTime = System.currentTimeMillis();
        app.minSdk = appItem.getMinSdk();
        app.targetSdk = appItem.getTargetSdk();
        app.buildType = appItem.getBuildType();
        app.versionCode = appItem.getVersionCode();
        app.versionName = appItem.getVersionName();
        return app;
    }
}

/*
 * Holds the JSON shape of one package for Gson, mostly with snake_case keys, though buildType
 * keeps its camel-case key.
 */
package com.jallevia.myapk.appinfo;

import com.google.gson.annotations.SerializedName;

public class ExportedPackage {
    @SerializedName("label")
    public String label;
    @SerializedName("package")
    public String packageName;
    @SerializedName("min_sdk")
    public int minSdk;
    @SerializedName("target_sdk")
    public int targetSdk;
    @SerializedName("buildType")
    public int buildType;
    @SerializedName("version_code")
    public int versionCode;
    @SerializedName("version_name")
    public String versionName;
}

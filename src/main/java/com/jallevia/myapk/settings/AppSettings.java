/*
 * Holds the app's list filters, sort orders, theme, backup folder, SD card URI and related options
 * in one process-wide instance backed by the private SharedPreferences file "st". init must run
 * before getInstance, which otherwise returns null; init builds the instance and loads the stored
 * values. Several setters change memory only, and that state reaches disk through savePreferences
 * or the dedicated save methods, several of which write just one key. Label getters turn numeric
 * filter and sort codes into string resources, and a separate private file holds a serialized list
 * of TreeItem entries.
 */
package com.jallevia.myapk.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.jallevia.myapk.appinfo.TreeItem;
import com.bluefile.yun.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class AppSettings {
    /**
     * Null until init runs; all callers share this one object.
     */
    private static AppSettings instance;

    /**
     * Filled lazily from the sd_card_uri key by getSdCardUri; loadPreferences does not touch it.
     */
    private Uri sdCardUri;
    private int fileType = 0;
    private int apkFileType = 0;
    /**
     * These defaults match those in loadPreferences, so a first run without stored values sees the
     * same codes; per the label getters, 1011 is update date newest and 1010 is date newest.
     */
    private int sortOrder = 1011;
    private int apkSortOrder = 1010;
    private int theme = 1;
    private String backupFolder;
    private boolean popupAnim;
    private String fileNameSeparator = "-";
    private String backupSplitExt = ".aspk";

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // Locking the class lets concurrent first calls build and load a single instance; later
        // calls do nothing, so stored values are not reread here.
        synchronized (AppSettings.class) {
            if (instance == null) {
                instance = new AppSettings();
                instance.loadPreferences(context);
            }
        }
    }

    public void setTheme(int theme, Context context) {
        this.theme = theme;

        // With a null context only memory changes; otherwise the new theme is written together
        // with every field that savePreferences stores.
        if (context != null) {
            savePreferences(context);
        }
    }

    public int getTheme() {
        return theme;
    }

    public String getThemeLabel(Context context) {
        if (context == null)
            return null;

        int labelRes;

        // Theme 1 and any unknown code both map to the first theme label.
        switch (theme) {
            case 1:
            default:
                labelRes = R.string.theme_1;
                break;
            case 2:
                labelRes = R.string.theme_2;
                break;
            case 3:
                labelRes = R.string.theme_3;
                break;
            case 4:
                labelRes = R.string.theme_4;
                break;
            case 5:
                labelRes = R.string.theme_5;
                break;
            case 6:
                labelRes = R.string.theme_6;
                break;
        }

        return context.getString(labelRes);
    }

    /**
     * Overwrites every in-memory field except the SD card URI, using the field defaults when a key
     * is absent; popupAnim falls back to true here, although the field itself starts false.
     */
    public void loadPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("st", Context.MODE_PRIVATE);
        fileType = preferences.getInt("ft", 0);
        apkFileType = preferences.getInt("apk_ft", 0);
        sortOrder = preferences.getInt("sort", 1011);
        apkSortOrder = preferences.getInt("apk_sort", 1010);
        theme = preferences.getInt("theme", 1);
        backupFolder = preferences.getString("bak_folder", null);
        popupAnim = preferences.getBoolean("popup_anim", true);
        fileNameSeparator = preferences.getString("fn_s_char", "-");
        backupSplitExt = preferences.getString("backup_split_ext", ".aspk");
    }

    public void setSdCardUri(Context context, Uri sdCardUri) {
        SharedPreferences preferences = context.getSharedPreferences("st", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();

        // Removing the key on null means getSdCardUri later finds nothing stored and returns null
        // instead of an older value.
        if (sdCardUri == null) {
            editor.remove("sd_card_uri");
        } else {
            editor.putString("sd_card_uri", sdCardUri.toString());
        }

        // apply writes asynchronously; the field is set right after, so reads in this process see
        // the new value at once.
        editor.apply();
        this.sdCardUri = sdCardUri;
    }

    public Uri getSdCardUri(Context context) {
        synchronized (this) {
            // Parses the stored string once and caches it; an empty or absent value returns null
            // without caching, so later calls check preferences again.
            if (sdCardUri == null) {
                SharedPreferences preferences = context.getSharedPreferences("st", Context.MODE_PRIVATE);
                String uriStr = preferences.getString("sd_card_uri", null);

                if (TextUtils.isEmpty(uriStr))
                    return null;

                sdCardUri = Uri.parse(uriStr);
            }

            return sdCardUri;
        }
    }

    /**
     * Only memory changes; savePopupAnim or savePreferences persists it.
     */
    public void setPopupAnim(boolean popupAnim) {
        this.popupAnim = popupAnim;
    }

    public boolean isPopupAnim() {
        return popupAnim;
    }

    /**
     * Writes the bak_folder key immediately; a null folder is stored as null.
     */
    public void setBackupFolder(Context context, String backupFolder) {
        this.backupFolder = backupFolder;
        SharedPreferences preferences = context.getSharedPreferences("st", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("bak_folder", this.backupFolder);
        editor.apply();
    }

    public String getBackupFolder() {
        return backupFolder;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getFileType() {
        return fileType;
    }

    public String getFileTypeLabel(Context context) {
        // Context must be non-null here, unlike getThemeLabel; codes other than the five listed
        // return null.
        int labelRes;
        switch (fileType) {
            case 0: //all
                labelRes = R.string.all;
                break;
            case 1: //user app
                labelRes = R.string.non_system;
                break;
            case 2: //system app
                labelRes = R.string.system_capital;
                break;
            case 200: //bundle app
                labelRes = R.string.bundle;
                break;
            case 205: //disabled
                labelRes = R.string.disabled;
                break;
            default:
                return null;
        }

        return context.getString(labelRes);
    }

    public void setApkFileType(int fileType) {
        this.apkFileType = fileType;
    }

    public int getApkFileType() {
        return apkFileType;
    }

    /**
     * Pairs each install-state filter code with one install type: 140 with 0, 142 with 100, 145
     * with 10, 149 with 500. Every other filter, including 0 and the date filters, yields false.
     */
    public boolean matchesInstallFilter(int installType) {
        switch (apkFileType) {
            case 140: // not-installed
                return installType == 0 ? true : false;
            case 142: //old-version
                return installType == 100 ? true : false;
            case 145: //installed
                return installType == 10 ? true : false;
            case 149: //new-version
                return installType == 500 ? true : false;
            default:
                return false;
        }
    }

    public String getApkFileTypeLabel(Context context) {
        int labelRes;
        switch (apkFileType) {
            case 0: //all
                labelRes = R.string.all;
                break;
            case 100: //today
                labelRes = R.string.today;
                break;
            case 110: //yesterday
                labelRes = R.string.yesterday;
                break;
            case 120: //last week
                labelRes = R.string.last_7_days;
                break;
            case 130: //last 14 days
                labelRes = R.string.last_14_days;
                break;
            case 135: //last 30 days
                labelRes = R.string.last_30_days;
                break;
            case 140: //not-installed
                labelRes = R.string.not_installed;
                break;
            case 142: //old-version
                labelRes = R.string.old_version;
                break;
            case 145: //installed
                labelRes = R.string.installed;
                break;
            case 149: //new-version
                labelRes = R.string.new_version;
                break;
            case 200: //aspk
                labelRes = R.string.aspk;
                break;
            case 201: //apks-ext
                labelRes = R.string.apks_ext;
                break;
            default:
                return null;
        }

        return context.getString(labelRes);
    }

    /**
     * Checks the date filters against a millisecond timestamp; any other filter code passes
     * everything. The day-count windows compare elapsed time with the span, so a timestamp later
     * than now also passes.
     */
    public boolean isWithinPeriod(long lastModified) {
        switch (apkFileType) {
            case 100: //today
                return DateUtils.isToday(lastModified);
            case 110: //yesterday
                // Adding one day shifts yesterday into today: a file modified yesterday at 10:00
                // becomes today 10:00 and passes, while one modified today lands on tomorrow and
                // fails.
                return DateUtils.isToday(lastModified + 24 * 60 * 60 * 1000);
            case 120: //last week
                // Seven days is 604,800,000 ms, which still fits in an int; the longer spans use
                // long literals.
                return (System.currentTimeMillis() - lastModified <= 1000 * 60 * 60 * 24 * 7) ? true : false;
            case 130: //last 14 days
                return (System.currentTimeMillis() - lastModified <= 1000L * 60L * 60L * 24L * 14L) ? true : false;
            case 135: //last 30 days
                return (System.currentTimeMillis() - lastModified <= 1000L * 60L * 60L * 24L * 30L) ? true : false;
            default:
                return true;
        }
    }

    public void setSortOrder(int order) {
        this.sortOrder = order;
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    public void setApkSort(int order) {
        this.apkSortOrder = order;
    }

    public int getApkSort() {
        return apkSortOrder;
    }

    /**
     * Writes the fn_s_char key immediately, since savePreferences does not store it.
     */
    public void setFileNameSeparator(Context context, String separator) {
        this.fileNameSeparator = separator;
        SharedPreferences preferences = context.getSharedPreferences("st", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("fn_s_char", fileNameSeparator);
        editor.apply();
    }

    public String getFileNameSeparator() {
        return fileNameSeparator;
    }

    /**
     * Codes other than the twelve listed return null; the context must be non-null.
     */
    public String getSortLabel(Context context) {
        int labelRes;

        switch (this.sortOrder) {
            case 0:
                labelRes = R.string.name_a_z;
                break;
            case 1:
                labelRes = R.string.name_z_a;
                break;
            case 10:
                labelRes = R.string.pkg_name_a_z;
                break;
            case 11:
                labelRes = R.string.pkg_name_z_a;
                break;
            case 1005:
                labelRes = R.string.size_smallest;
                break;
            case 1006:
                labelRes = R.string.size_biggest;
                break;
            case 1010:
                labelRes = R.string.install_date_newest;
                break;
            case 1011:
                labelRes = R.string.update_date_newest;
                break;
            case 1020:
                labelRes = R.string.install_date_oldest;
                break;
            case 1021:
                labelRes = R.string.update_date_oldest;
                break;
            case 1030:
                labelRes = R.string.target_sdk_oldest;
                break;
            case 1031:
                labelRes = R.string.target_sdk_newest;
                break;
            default:
                return null;
        }

        return context.getString(labelRes);
    }

    public String getApkSortLabel(Context context) {
        int labelRes;

        // Shares several codes with the app sort but adds path (1000, 1001) and version code
        // (1040, 1041) orders; 1010 and 1020 label a plain date here rather than install date.
        switch (this.apkSortOrder) {
            case 0:
                labelRes = R.string.name_a_z;
                break;
            case 1:
                labelRes = R.string.name_z_a;
                break;
            case 1000:
                labelRes = R.string.path_az;
                break;
            case 1001:
                labelRes = R.string.path_za;
                break;
            case 1005:
                labelRes = R.string.size_smallest;
                break;
            case 1006:
                labelRes = R.string.size_biggest;
                break;
            case 1010:
                labelRes = R.string.date_newest;
                break;
            case 1020:
                labelRes = R.string.date_oldest;
                break;
            case 1030:
                labelRes = R.string.target_sdk_oldest;
                break;
            case 1031:
                labelRes = R.string.target_sdk_newest;
                break;
            case 1040:
                labelRes = R.string.version_code_newest;
                break;
            case 1041:
                labelRes = R.string.version_code_oldest;
                break;
            default:
                return null;
        }

        return context.getString(labelRes);
    }

    /**
     * Replaces the private file apkfd with the serialized list; any IOException, including one for
     * an element that cannot be serialized, returns false. Closing the object stream in finally
     * also closes the file stream it wraps.
     */
    public boolean saveApkList(Context context, List<TreeItem> apkList) {
        ObjectOutputStream stream = null;

        try {
            FileOutputStream fout = context.openFileOutput("apkfd", Context.MODE_PRIVATE);
            stream = new ObjectOutputStream(fout);
            stream.writeObject(apkList);
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    public List<TreeItem> loadApkList(Context context) {
        if (context == null) {
            return null;
        }

        FileInputStream fin = null;
        ObjectInputStream stream = null;
        List<TreeItem> apkList = null;

        try {
            // A missing file, unreadable content or an unknown class returns null, the same result
            // as a null context, so callers cannot tell these cases apart.
            fin = context.openFileInput("apkfd");
            stream = new ObjectInputStream(fin);
            apkList = (List<TreeItem>) stream.readObject();
        } catch (ClassNotFoundException | IOException e) {
            return null;
        } finally {
            // Closing the object stream also closes fin; fin is closed directly only when the
            // object stream was never created.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            } else if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ignored) {
                }
            }
        }

        return apkList;
    }

    /**
     * Replaces a null or empty value with .aspk in memory only; the repaired value reaches disk
     * only through saveBackupSplitExt.
     */
    public String getBackupSplitExt() {
        if (backupSplitExt == null || backupSplitExt.length() < 1) {
            backupSplitExt = ".aspk";
        }

        return backupSplitExt;
    }

    /**
     * Swaps between the two split extensions; any other value stays as it is. Call
     * saveBackupSplitExt to persist the result.
     */
    public void toggleBackupSplitExt() {
        switch (backupSplitExt) {
            case ".aspk":
                backupSplitExt = ".apks";
                break;
            case ".apks":
                backupSplitExt = ".aspk";
                break;
        }
    }

    public void saveBackupSplitExt(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("st", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("backup_split_ext", backupSplitExt);
        editor.apply();
    }

    /**
     * Writes filters, sorts, theme, backup folder and popup animation in one batch; the file name
     * separator, split extension and SD card URI are stored only by their own methods.
     */
    public void savePreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("st", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt("ft", fileType);
        editor.putInt("apk_ft", apkFileType);
        editor.putInt("sort", sortOrder);
        editor.putInt("apk_sort", apkSortOrder);
        editor.putInt("theme", theme);
        editor.putString("bak_folder", backupFolder);
        editor.putBoolean("popup_anim", popupAnim);
        editor.apply();
    }

    /**
     * Stores only popup_anim, leaving other unsaved changes in memory.
     */
    public void savePopupAnim(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("st", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean("popup_anim", popupAnim);
        editor.apply();
    }
}

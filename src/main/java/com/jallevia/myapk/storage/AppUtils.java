/*
 * Stateless static helpers used across the app: dp conversion, theme and color lookups, list
 * checks, size and time formatting, string cleanup and a symlink test. Each result depends only on
 * the arguments, the given context and, for relative time, the current clock. getRowNumber and
 * isMilestone share a numbering where position 4 and then every twelfth position are treated
 * specially.
 */
package com.jallevia.myapk.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.jallevia.myapk.fwa.model.SelectableItem;
import com.bluefile.yun.R;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class AppUtils {
    public static float dpToPx(Context context, float dp) {
        // density scales dp to pixels, e.g. 1.5 turns 16dp into 24.0px. The result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    // Below 5 the next value is returned as is; from 5 on, one step is dropped per started block of 12.
    public static int getRowNumber(int position) {
        ++position;

        // Positions 3 and 4 both map to 4, and positions 15 and 16 both map to 15, so each block
        // repeats one row number.
        return position < 5 ? position : position - ((position - 5) / 12 + 1);
    }

    public static int getThemeColor(Context context, int attr) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{attr});
        // Returns 0 when the theme lacks the attribute. The array is recycled right after the
        // read.
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();

        return color;
    }

    /**
     * Returns 0 when the package is missing or has no launch activity. Otherwise it reads index 0,
     * the package's own colorPrimary attribute, from the launch activity's theme.
     */
    public static int getPackageThemeColor(Context context, String pkg) {
        try {
            PackageManager pkgManager = context.getPackageManager();
            Resources pkgRes = pkgManager.getResourcesForApplication(pkg);
            int[] attributes = new int[]{pkgRes.getIdentifier("colorPrimary", "attr", pkg),
                    android.R.attr.colorPrimary};
            Resources.Theme appTheme = pkgRes.newTheme();
            Intent launchIntent = pkgManager.getLaunchIntentForPackage(pkg);

            if (launchIntent == null) return 0;

            ActivityInfo activityInfo = pkgManager.getActivityInfo(launchIntent.getComponent(), 0);
            // With force false, the launch activity's style is layered onto a fresh, empty theme
            // of that package.
            appTheme.applyStyle(activityInfo.theme, false);
            TypedArray typedArray = appTheme.obtainStyledAttributes(attributes);
            int color = typedArray.getColor(0, 0);
            typedArray.recycle();

            return color;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static int countVisibleItems(List<? extends SelectableItem> datum) {
        int count = 0;

        if (isNotEmpty(datum)) {
            for (SelectableItem item : datum) {
                // Items whose getLimit() equals 100 are not counted; a null or empty list gives 0.
                count += item.getLimit() != 100 ? 1 : 0;
            }
        }

        return count;
    }

    public static String formatFileSize(long size) {
        // Values below 1024 are printed as KB unchanged. From 1024 on they are divided by 1024
        // with two decimals in the default locale, e.g. 1536 becomes 1.50MB.
        if (size < 1024)
            return size + "KB";
        else
            return String.format(Locale.getDefault(), "%1$.2fMB", size * 1.0f / 1024);
    }

    public static String formatDate(long date, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());

        return dateFormat.format(new Date(date));
    }

    public static String formatRelativeTime(Context context, long time) {
        long now = System.currentTimeMillis();
        // time arrives in seconds and is scaled to milliseconds before being compared with the
        // clock.
        time = time * 1000;
        long diff = now - time;

        // Up to one minute, including future times with a negative diff, reads as just now. Up to
        // an hour counts whole minutes, e.g. a diff of 150000 ms gives 2.
        if (diff - 60 * 1000 <= 0) {
            return context.getString(R.string.just_now);
        } else if (diff - 60 * 60 * 1000 <= 0) {
            int minutes = (int) (diff / (60 * 1000));
            return context.getResources().getQuantityString(R.plurals.minute_ago_, minutes, minutes);
        } else if (diff - 24 * 60 * 60 * 1000 <= 0) {
            int hours = (int) (diff / (60 * 60 * 1000));

            // From 12 hours on, the label switches to today or yesterday, depending on whether the
            // time still falls on the current calendar day.
            if (hours < 12) {
                return context.getResources().getQuantityString(R.plurals.hour_ago_, hours, hours);
            } else if (DateUtils.isToday(time)) {
                return context.getString(R.string.today);
            } else {
                return context.getString(R.string.yesterday);
            }

        } else {
            // Anything older than 24 hours falls back to a month/day/year date.
            return formatDate(time, "MM/dd/yyyy");
        }
    }

    public static String removeDiacritics(String input) {
        if (input == null) return null;

        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        // NFD splits accented letters into a base letter plus combining marks, which the pattern
        // strips, so é becomes e.
        String nrmlzedStr = Normalizer.normalize(input, Normalizer.Form.NFD);
        return pattern.matcher(nrmlzedStr).replaceAll("");
    }

    public static String removeChars(String input, String chars) {
        // Null or empty input or chars return input unchanged. Otherwise every character found in
        // chars is dropped, e.g. removing "-" from "a-b-c" gives "abc".
        if (TextUtils.isEmpty(input) || TextUtils.isEmpty(chars)) return input;

        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            if (chars.indexOf(input.charAt(i)) == -1) {
                stringBuilder.append(input.charAt(i));
            }
        }

        return stringBuilder.toString();
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (activity != null && activity.getWindow() != null) {
            // The window method exists only from API 21, so older devices, a null activity and a
            // null window are all skipped silently.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(color);
            }
        }
    }

    public static boolean isMilestone(int count, int spacerCount) {
        // 4 is always a milestone; beyond it every 12th count, shifted by spacerCount: 16, 28 for
        // spacerCount 0; 14, 26 for 2. Below 4 never.
        if (count == 4) {
            return true;
        } else if (count > 4) {
            return (count + spacerCount - 4) % 12 == 0;
        }

        return false;
    }

    public static boolean isTrialExpired(Context context) {
        return false;
    }

    public static boolean isSymlink(File file) {
        if (file == null)
            throw new NullPointerException("isSymlink. File must not be null");
        // Links in the parent directory are resolved first, so only a link at the last path
        // element makes the canonical and absolute forms differ. A file with no parent is compared
        // as it stands, and an I/O failure gives false.
        try {
            File canon;

            if (file.getParent() == null) {
                canon = file;
            } else {
                File canonDir = file.getParentFile().getCanonicalFile();
                canon = new File(canonDir, file.getName());
            }
            return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());

        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean andNullable(Boolean current, boolean added) {
        // Null means no prior value: the first call returns added, later calls AND it in, e.g.
        // null, then true, then false ends false.
        if (current == null) return added;

        return current && added;
    }

    // Relative luminance of the color compared to the middle of the 0..255 range.
    public static boolean isLightColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // Green weighs most: pure green (255) gives 182 and counts as light, while pure red gives
        // 54 and counts as dark.
        int luminance = (int) (0.2126 * red + 0.7152 * green + 0.0722 * blue);

        return luminance > 128;
    }

    public static boolean isNotEmpty(List<?> datum) {
        // True only for a non-null list with at least one element.
        return datum != null && datum.size() > 0;
    }
}

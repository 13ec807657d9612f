/*
 * Turns a pair of added and removed counts into a short colored HTML summary, with a label that
 * falls back to "--" when none is set. Counts are set first and toHtml is called afterwards.
 */
package com.jallevia.myapk.appinfo;

import android.text.Html;
import android.text.TextUtils;

import java.util.Locale;

public class DiffSummary {
    private CharSequence label;
    private int addedCount;
    private int removedCount;

    public CharSequence toHtml() {
        // Counts of zero or below are not changes, so with both at 0 or less the method returns
        // null.
        if (hasChanges()) {
            StringBuilder sb = new StringBuilder();
            if (addedCount > 0) {
                // For 3 added and 2 removed the result is a green "[+3]" followed by a red "[-2]";
                // a count of 0 leaves its part out.
                String addedText = String.format(Locale.US, "[+%1$s]", addedCount);
                sb.append("<font color='");
                sb.append("#43A047");
                sb.append("'>");
                sb.append(addedText);
                sb.append("</font>");
            }
            if (removedCount > 0) {
                String removedText = String.format(Locale.US, "[-%1$s]", removedCount);
                sb.append("<font color='");
                sb.append("#E53935");
                sb.append("'>");
                sb.append(removedText);
                sb.append("</font>");
            }
            if (!TextUtils.isEmpty(sb.toString())) {
                return Html.fromHtml(sb.toString());
            }
        }

        return null;
    }

    public void setAddedCount(int addedCount) {
        this.addedCount = addedCount;
    }

    public void setLabel(CharSequence label) {
        this.label = label;
    }

    public CharSequence getLabel() {
        // Falls back to "--" while no label has been set.
        return label != null ? label : "--";
    }

    public void setRemovedCount(int removedCount) {
        this.removedCount = removedCount;
    }

    public boolean hasChanges() {
        return addedCount > 0 || removedCount > 0;
    }
}

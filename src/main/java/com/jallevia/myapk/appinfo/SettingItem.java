/*
 * Describes one filter or setting row with a kind code, display text, a matching label, a group
 * number and a color style. AppEntry's filter reads getKind to pick which list to search and
 * getLowerLabel for the text to look for.
 */
package com.jallevia.myapk.appinfo;

import android.text.TextUtils;

import com.jallevia.myapk.fwa.model.BaseItem;
import com.jallevia.myapk.apk.ColorPalette;

public class SettingItem extends BaseItem {
    private int style = ColorPalette.getInstance().getColor(0);
    private int kind;
    private CharSequence text;
    private String label;
    private int group;

    /**
     * The label argument becomes the display text. The label field stays null until setLabel is
     * called, so getLowerLabel returns "--" for a freshly built item.
     */
    public SettingItem(int kind, String label){
        this.kind = kind;
        this.text = label;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    @Override
    public int getLimit() {
        return 1200;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getStyle() {
        return style;
    }

    public int getKind() {
        return kind;
    }

    public CharSequence getText() {
        return text;
    }

    public String getLabel() {
        return label;
    }

    public String getLowerLabel(){
        // A null or empty label becomes "--", so such an item only matches text that contains
        // "--".
        if(!TextUtils.isEmpty(label)){
            return label.toLowerCase();
        }else{
            return "--";
        }
    }

    public int getGroup() {
        return group;
    }
}

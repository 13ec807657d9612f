/*
 * A BaseItem whose getLimit always returns the fixed value 1210.
 */
package com.jallevia.myapk.appinfo;

import com.jallevia.myapk.fwa.model.BaseItem;

public class HeaderItem extends BaseItem {
    @Override
    public int getLimit() {
        return 1210;
    }
}

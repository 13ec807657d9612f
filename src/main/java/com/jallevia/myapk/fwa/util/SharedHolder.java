/*
 * Holds one Gson instance, built at class load, for shared use.
 */
package com.jallevia.myapk.fwa.util;

import com.google.gson.Gson;

public class SharedHolder {
    public static final Gson gson;

    static {
        gson = new Gson();
    }
}

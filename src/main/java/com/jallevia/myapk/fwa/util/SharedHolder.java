package com.jallevia.myapk.fwa.util;

import b.a.d.e;

public class SharedHolder {
    /**
     * Created once when the class loads; every caller shares this same instance.
     */
    public static final e helper;

    static {
        helper = new e();
    }
}

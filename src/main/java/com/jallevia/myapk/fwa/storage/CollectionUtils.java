package com.jallevia.myapk.fwa.storage;

import java.util.List;

public class CollectionUtils {
    public static boolean isNotEmpty(List<?> list) {
        // Null and an empty list both count as empty.
        return list != null && list.size() > 0;
    }
}

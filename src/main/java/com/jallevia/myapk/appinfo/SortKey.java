package com.jallevia.myapk.appinfo;

import java.text.Collator;

public class SortKey implements Comparable<SortKey> {
    private String path, name;

    public SortKey() {

    }

    public SortKey(String path, String name) {
        this.path = path;
        this.name = name;
    }

    @Override
    public int compareTo(SortKey sortKey) {
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        // Only name decides the order, ignoring case and accents. path plays no part in
        // comparison.
        return collator.compare(getName(), sortKey.getName());

    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}

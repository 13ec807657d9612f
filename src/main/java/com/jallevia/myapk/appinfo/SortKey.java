package com.jallevia.myapk.appinfo;

import java.text.Collator;

public class SortKey implements Comparable<SortKey> {
    private String firstKey, secondKey;

    public SortKey() {

    }

    public SortKey(String first, String second) {
        this.firstKey = first;
        this.secondKey = second;
    }

    @Override
    public int compareTo(SortKey sortKey) {
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        // Only secondKey decides the order, ignoring case and accents. firstKey plays no part in
        // comparison.
        return collator.compare(getSecondKey(), sortKey.getSecondKey());

    }

    public String getSecondKey() {
        return secondKey;
    }

    public String getFirstKey() {
        return firstKey;
    }
}

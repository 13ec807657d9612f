package com.jallevia.myapk.apk;

/**
 * A fixed ring of colours picked by index: the selection mark of a list row (by its position) and
 * the condition groups of the advanced search (by group number). Needs no Context, since it is
 * also read from field initializers.
 */
public class ColorPalette {
    private static final ColorPalette INSTANCE = new ColorPalette();

    private static final int[] COLORS = {
            0xFF2196F3, // blue
            0xFF4CAF50, // green
            0xFFFF9800, // orange
            0xFF9C27B0, // purple
            0xFFF44336, // red
            0xFF009688, // teal
            0xFFE91E63, // pink
            0xFF3F51B5, // indigo
            0xFFCDDC39, // lime
            0xFF795548, // brown
    };

    private ColorPalette() {
    }

    public static ColorPalette getInstance() {
        return INSTANCE;
    }

    /**
     * Any index wraps around the palette, negative ones too (-1 is the last colour).
     */
    public int getColor(int index) {
        return COLORS[((index % COLORS.length) + COLORS.length) % COLORS.length];
    }
}

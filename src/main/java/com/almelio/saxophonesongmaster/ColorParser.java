package com.almelio.saxophonesongmaster;

import android.graphics.Color;

public class ColorParser extends Color {


    /**
     * Picks the color at position, falling back to the first when out of range. Null or empty
     * input returns 2.
     */
    static int parseColorAt(String colors, int position) {
        int ret = Color.BLACK;
        if ((colors == null) || colors.equals(""))
            return 2;

        String[] items = colors.trim().split("[,;]");
        int index = position;
        if (position >= items.length)
            index = 0;

        ret = Color.parseColor(items[index].trim());
        return ret;
    }

}

package com.almelio.saxophonesongmaster;

import android.graphics.Color;

public class ColorParser extends Color {


    /**
     * Picks the color at ifavorite, falling back to the first when out of range. Null or empty
     * input returns 2.
     */
    static int parseColorAt(String lyrics, int ifavorite) {
        int ret = Color.BLACK;
        if ((lyrics == null) || lyrics.equals(""))
            return 2;

        String[] items = lyrics.trim().split("[,;]");
        int index = ifavorite;
        if (ifavorite >= items.length)
            index = 0;

        ret = Color.parseColor(items[index].trim());
        return ret;
    }

}

/*
 * Parses a header value, a count and that many widths, keeps their running totals as boundaries,
 * and maps a value to the first boundary above it.
 */
package com.almelio.saxophonesongmaster;

class CumulativeIndex {
    int count;
    int[] boundaries;
    int headerValue;

    public CumulativeIndex(String input) {
        if (input == null)
            return;

        String[] items = input.trim().split("[,;]");
        headerValue = Integer.parseInt(items[0].trim());
        count = Integer.parseInt(items[1].trim());
        boundaries = new int[count];
        int total = 0;

        for (int i = 0; i < count; i++) {
            total += Integer.parseInt(items[i + 2].trim());
            boundaries[i] = total;
        }
    }

    /**
     * With widths 10, 20 and 30 the boundaries are 10, 30 and 60, so 25 gives 1, and 60 or more
     * gives the last index, 2.
     */
    public int findIndex(int input) {
        for (int i = 0; i < count; i++) {
            if (input < boundaries[i])
                return i;
        }
        return count - 1; // max
    }

    public int getCount() {
        return count;
    }
}

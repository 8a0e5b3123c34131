/*
 * Parses a semicolon-separated string into one cumulative subdivision table per beat, then turns a
 * beat and a vertical position into a bar drawn under a baseline rectangle.
 */
package com.almelio.saxophonesongmaster;

import android.graphics.Rect;

public class BeatGrid {
    private CumulativeIndex[] grids = null;

    public BeatGrid(String input) {
        if (input == null)
            return;

        String[] allGrid = null;

        allGrid = input.trim().split("[;]");
        grids = new CumulativeIndex[allGrid.length];
        for (int i = 0; i < grids.length; i++) {
            grids[i] = new CumulativeIndex(allGrid[i].trim());
        }
    }

    /**
     * beatId counts from 1. The bar is 7 px tall under the baseline and spans
     * (subdivision+1)/count of its width, so width 300, count 4 and subdivision 1 give 150. A beat
     * of 0 or less, a missing grid or any exception gives null.
     */
    public Rect getSubdivisionRect(Rect baseline, int beatId, int currentY) {
        if (beatId <= 0)
            return null;
        try {
            CumulativeIndex grid = grids[beatId - 1];
            int subdivision = grid.findIndex(currentY);
            int width = ((baseline.right - baseline.left) * (subdivision + 1)) / grid.getCount();

            return new Rect(baseline.left, baseline.bottom, baseline.left + width, baseline.bottom + 7);
        } catch (Exception e) {
            return null;
        }

    }
}

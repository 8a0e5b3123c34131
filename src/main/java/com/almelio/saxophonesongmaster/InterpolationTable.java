/*
 * Maps a time in milliseconds to a value by piecewise-linear interpolation over entries in
 * insertion order. Entries come from parseEntries as comma- or semicolon-separated pairs, and
 * valueAt clamps to the first or last value outside the covered range.
 */
package com.almelio.saxophonesongmaster;

import java.util.ArrayList;
import java.util.List;

public class InterpolationTable {
    List<TimePoint> entries = null;

    public InterpolationTable() {
        entries = new ArrayList<>();
    }

    /**
     * Needs entries in ascending time order, because it stops at the first entry whose time is at
     * or after the query. With entries (0, 1.0) and (1000, 2.0), a query of 500 gives 1.0 +
     * 1.0*500/1000 = 1.5; -5 gives 1.0; 2000 gives 2.0; an empty table gives 0.
     */
    public float valueAt(int timePointMS) {
        int count = entries.size();
        if (count == 0)
            return 0;
        boolean isFound = false;
        int index = 0;
        while (index < count) {
            if (entries.get(index).timePoint() >= timePointMS) {
                isFound = true;
                break;
            }
            index++;
        }
        if (!isFound)
            return entries.get(count - 1).interpolationPoint();
        else if (index != 0)
            // linear interpolation between the neighbouring entries
            return
                    entries.get(index - 1).interpolationPoint()
            +       (float) (entries.get(index).interpolationPoint() - entries.get(index - 1).interpolationPoint())
            *       (timePointMS - entries.get(index - 1).timePoint()) / (entries.get(index).timePoint() - entries.get(index - 1).timePoint())
            ;
        else
            return entries.get(index).interpolationPoint();
    }

    /**
     * Null input adds nothing, and an unpaired trailing item is dropped by count/2. The
     * even-indexed item of each pair becomes addEntry's interpolationPoint and the odd-indexed
     * item its timePoint. Entries are appended without sorting.
     */
    public void parseEntries(String interpolationData) {
        if (interpolationData == null)
            return;
        String[] interpolationPoints = interpolationData.trim().split("[,;]");
        int count = interpolationPoints.length;
        for (int position = 0; position < (count / 2); position++)
            addEntry(interpolationPoints[position * 2].trim(), interpolationPoints[position * 2 + 1].trim());
    }

    private void addEntry(String interpolationPoint, String timePoint) {
        entries.add(new TimePoint(timePoint, interpolationPoint));
    }
}

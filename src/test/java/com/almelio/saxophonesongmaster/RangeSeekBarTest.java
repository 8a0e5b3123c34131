/*
 * Checks that setProgress on a bar whose absolute range is 0 to 0 moves only the current value to
 * 0, so the B thumb still reads 50 once the range is widened to 0–100 again.
 */
package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RangeSeekBarTest extends AppTestCase {

    @Test
    public void progressOnAnEmptyRangeLeavesTheBThumbWhereItWas() {
        RangeSeekBar<Integer> bar = new RangeSeekBar<>(context, null);
        bar.setSingleThumb(false);
        bar.setAbsoluteRange(0, 100);
        bar.setSelectedMaxValue(50);
        bar.setAbsoluteRange(0, 0);
        bar.setProgress(0);
        bar.setAbsoluteRange(0, 100);
        assertEquals(50, (int) bar.getSelectedMaxValue());
        assertEquals(0, (int) bar.getSelectedCrtValue());
    }
}

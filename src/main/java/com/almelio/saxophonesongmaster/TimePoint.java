/*
 * Holds one fixed time and value pair, parsed once from text when it is built; the two accessors
 * return the parsed int and float.
 */
package com.almelio.saxophonesongmaster;

/**
 * One entry of an InterpolationTable: a time in milliseconds and the value at that time, both
 * parsed from their text.
 */
public class TimePoint {
    private final int timePoint;
    private final float interpolationPoint;

    /**
     * Malformed text makes the parse calls throw NumberFormatException, so a bad entry fails here
     * when it is built rather than later when it is read.
     */
    public TimePoint(String timePoint, String interpolationPoint) {
        this.timePoint = Integer.parseInt(timePoint);
        this.interpolationPoint = Float.parseFloat(interpolationPoint);
    }

    public int timePoint() {
        return timePoint;
    }

    public float interpolationPoint() {
        return interpolationPoint;
    }
}

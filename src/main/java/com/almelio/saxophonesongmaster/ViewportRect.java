/*
 * Holds a start and a length together with a rectangle's edges, and builds an android Rect from
 * those edges.
 */
package com.almelio.saxophonesongmaster;

import android.graphics.Rect;

class ViewportRect {
    int start;
    int left, top, right, bottom;
    int length;

    public ViewportRect(int start, int left, int top, int right, int bottom, int length) {
        this.start = start;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.length = length;
    }

    int getLength() {
        return length;
    }

    /**
     * Returns a new Rect on every call, so changing the result leaves this object's edges
     * unchanged.
     */
    Rect getBounds() {
        return new Rect(left, top, right, bottom);
    }

    int getStart() {
        return start;
    }

}

package com.almelio.saxophonesongmaster;

import android.graphics.Rect;

/**
 * The fields are package-visible and mutable, so getters return whatever was last assigned, not
 * only the constructor values.
 */
class ViewportRect {
    int kind;
    int left, top, right, bottom;
    int weight;

    public ViewportRect(int kind, int left, int top, int right, int bottom, int weight) {
        this.kind = kind;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.weight = weight;
    }

    int getWeight() {
        return weight;
    }

    /**
     * A new Rect is built on each call, so changing it leaves these fields untouched.
     */
    Rect getBounds() {
        return new Rect(left, top, right, bottom);
    }

    int getKind() {
        return kind;
    }

}

/*
 * Receives global layout callbacks and does nothing on each one.
 */
package com.almelio.saxophonesongmaster;

import android.view.ViewTreeObserver;

class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    @Override
    public void onGlobalLayout() {
    }
}

/*
 * Keeps an activity in sticky immersive fullscreen: it hides the system bars at creation, re-hides
 * them whenever a visibility change clears the fullscreen flag, and again whenever the window
 * regains focus. Any exception from the window is ignored.
 */
package com.almelio.saxophonesongmaster;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class FullscreenActivity extends AppCompatActivity {
    private void hideSystemUi() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch(Exception e) { }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideSystemUi();

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Reacts only when the fullscreen bit has been cleared, so re-hiding does not
                // trigger another change.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    hideSystemUi();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            hideSystemUi();
    }
}

// Stand-in for the YouTube Android Player API (not served by any registry): why a player could not
// be initialised.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    ;

    /**
     * Always true here, unlike the real per-reason answer.
     */
    public boolean isUserRecoverableError() {
        return true;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(name()).create();
    }
}

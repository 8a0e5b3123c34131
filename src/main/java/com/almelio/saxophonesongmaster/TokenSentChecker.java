/*
 * Reads the "sentTokenToServer" flag from the default shared preferences and reports false when it
 * has never been stored.
 */
package com.almelio.saxophonesongmaster;

import android.content.Context;
import android.content.SharedPreferences;

public class TokenSentChecker {
    static boolean isTokenSent(Context context) {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("sentTokenToServer", false);
    }
}

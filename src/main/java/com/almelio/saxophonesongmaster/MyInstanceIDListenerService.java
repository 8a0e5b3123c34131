/*
 * Each time the Firebase token is refreshed, this fetches the current token, saves it under
 * registrationToken in the default shared preferences, subscribes to every entry in topics, and
 * then passes it to sendTokenToServer. Because sendTokenToServer is static and takes a Context, it
 * can also be called from outside this service.
 */
package com.almelio.saxophonesongmaster;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    /**
     * Topics subscribed on every token refresh.
     */
    private static final String[] topics = {"global"};

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("SongMaster", "Refreshed token: " + refreshedToken);

        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("registrationToken", refreshedToken).apply();

        subscribeToTopics();

        sendTokenToServer(refreshedToken, this);
    }

    public static void sendTokenToServer(String token, Context context) {

        Log.e("SongMaster", "Sending FCM");
        boolean success = false;
        try {
            success = new AppServerClient(null).registerFcmId(token)=="";

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This runs whether or not registration throws, so sentTokenToServer is always
            // written, and it stays false when an exception occurs.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("sentTokenToServer", success).apply();
            Log.e("SongMaster", success ? "Sending OK" : "Sending Failed");
        }

    }

    private void subscribeToTopics() {
        for (String topic : topics) {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }
}

package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Config(shadows = { PushMessageTest.ShadowFirebaseMessaging.class, PushMessageTest.ShadowFirebaseInstanceId.class },
        instrumentedPackages = { "com.google.firebase.messaging", "com.google.firebase.iid" })
public class PushMessageTest extends AppTestCase {
    private MyGcmListenerService service;

    @Before
    public void startTheService() {
        ShadowFirebaseMessaging.topics.clear();
        setOffline();
        Robolectric.buildActivity(MainActivity.class).setup();
        service = Robolectric.setupService(MyGcmListenerService.class);
    }

    /** Firebase's services are Google's: the test stands in for them here, with no network. */
    @Implements(FirebaseMessaging.class)
    public static class ShadowFirebaseMessaging {
        static final List<String> topics = new ArrayList<>();

        @Implementation
        public static FirebaseMessaging getInstance() {
            return Shadow.newInstanceOf(FirebaseMessaging.class);
        }

        @Implementation
        public Task<Void> subscribeToTopic(String topic) {
            topics.add(topic);
            return Tasks.forResult(null);
        }
    }

    @Implements(FirebaseInstanceId.class)
    public static class ShadowFirebaseInstanceId {
        @Implementation
        public static FirebaseInstanceId getInstance() {
            return Shadow.newInstanceOf(FirebaseInstanceId.class);
        }

        @Implementation
        public String getToken() {
            return "refreshed-token";
        }
    }

    private void receive(String collapseKey, String xml) {
        Bundle bundle = new Bundle();
        bundle.putString("collapse_key", collapseKey);
        bundle.putString("msg", xml);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private static String message(String type, String extra) {
        return "<msg><subject>New song</subject><plain_text>Misty is here</plain_text><markup_text>&lt;b&gt;Misty&lt;/b&gt;</markup_text>"
                + "<beep>1</beep><type>" + type + "</type>" + extra + "</msg>";
    }

    private int notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    private int xmlUpdateFlag() {
        return context.getSharedPreferences(MyApplication.SHARED_PREFS_NAME, 0).getInt(MyApplication.KEY_FLAGREGXMLUPDATE, 0);
    }

    @Test
    public void catalogueMessagesFlagAnUpdateAndANewSongIsShown() {
        context.getSharedPreferences(MyApplication.SHARED_PREFS_NAME, 0).edit().putInt(MyApplication.KEY_FLAGREGXMLUPDATE, 0).commit();
        receive("2_new_xml", message("new_xml", ""));
        assertEquals(1, xmlUpdateFlag());
        assertEquals(0, notifications());
        receive("1_new_song", message("new_song", ""));
        assertEquals(1, notifications());
    }

    @Test
    public void aMessageOutsideItsVersionRangeIsDropped() {
        receive("1_new_song", message("new_song", "") + "(1-12)");
        assertEquals(0, notifications());
        receive("1_new_song", message("new_song", "") + "(13)");
        assertEquals(1, notifications());
    }

    @Test
    public void aTrialEventStartsTheOfferAndIsShown() {
        receive("3_event", message("trial_event", "<period>7</period><threshold>30</threshold>"));
        assertEquals(1, NotificationFilter.getEventState(context));
        assertTrue(NotificationFilter.isActiveAndNotExpired(context));
        assertEquals(1, notifications());
    }

    @Test
    public void aDeleteDirectoryMessageDeletesTheFolderAtTheNextStart() throws Exception {
        File folder = new File(context.getFilesDir(), "song001");
        folder.mkdirs();
        new File(folder, "lecture.mp4").createNewFile();
        receive("2_new_xml", message("delete_dir", "<dir>song001</dir>"));
        assertEquals(0, notifications());
        assertTrue(folder.exists());
        Robolectric.buildActivity(SplashScreen.class).create();
        assertFalse(folder.exists());
    }

    @Test
    public void aNewTokenIsSavedSubscribedAndSentToTheAppServer() {
        setWifi();
        service.onNewToken("token-42");
        assertEquals("token-42", MyApplication.getRegistrationToken(context));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false));
        assertTrue(server.posts.get(0).startsWith("gcm/fcm-reg-registration-id.php?"));
        assertTrue(server.posts.get(0).contains("i=token-42"));
        assertEquals(List.of("global"), ShadowFirebaseMessaging.topics);
    }

    @Test
    public void aRefreshedInstanceIdTokenIsSavedAndReported() {
        setWifi();
        MyInstanceIDListenerService idService = Robolectric.setupService(MyInstanceIDListenerService.class);
        idService.onTokenRefresh();
        assertEquals("refreshed-token", MyApplication.getRegistrationToken(context));
        assertTrue(server.posts.get(0).contains("i=refreshed-token"));
        assertEquals(List.of("global"), ShadowFirebaseMessaging.topics);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false));
    }

    @Test
    public void aFailedTrialReportIsKeptAndSentAgain() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("registrationToken", "token-7").commit();
        server.stop();
        NotificationFilter.startEvent(context, "song101");
        idleFor(500);
        assertEquals(2, NotificationFilter.getReportDelayed(context));
        restartServer();
        NotificationFilter.tryStartEvent(context);
        for (int i = 0; i < 50 && NotificationFilter.getReportDelayed(context) != 0; i++)
            idleFor(100);
        assertEquals(0, NotificationFilter.getReportDelayed(context));
        assertTrue(server.posts.get(0).startsWith("event/event_history.php?"));
        assertTrue(server.posts.get(0).contains("s=song101"));
    }
}

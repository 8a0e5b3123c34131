/*
 * Feeds push messages straight into MyGcmListenerService and checks what each message type leaves
 * behind: notifications, a catalogue update flag, trial-event state, a folder deleted at the next
 * start, and for a new token the saved token, a registration post and a Firebase topic
 * subscription. Messages are XML built by message() and carried in a RemoteMessage bundle under
 * msg, next to a collapse key. Each test builds the main screen offline and then sets up the
 * service. A static block installs a content handler so that image URLs resolve to raw streams, as
 * the service expects.
 */
package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushMessageTest extends AppTestCase {
    private MyGcmListenerService service;

    static {
        // Android's URLConnection.getContent() hands an image back as the response's stream, as the
        // service reads it; the JVM under Robolectric would make an AWT image source of it.
        try {
            URLConnection.setContentHandlerFactory(new ContentHandlerFactory() {
                @Override
                public ContentHandler createContentHandler(String type) {
                    // Only image types get the stream-returning handler; returning null for other
                    // types leaves the JVM's own handlers in use.
                    return !type.startsWith("image/") ? null : new ContentHandler() {
                        @Override
                        public Object getContent(URLConnection connection) throws IOException {
                            return connection.getInputStream();
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
        }
    }

    @Before
    public void startTheService() {
        setOffline();
        Robolectric.buildActivity(MainActivity.class).setup();
        // setupService runs the service's create, so onMessageReceived and onNewToken act on a
        // started service.
        service = Robolectric.setupService(MyGcmListenerService.class);
    }

    private void receive(String collapseKey, String xml) {
        // The bundle holds the two keys the service reads: collapse_key, whose leading digit
        // varies with the message kind, and msg with the XML.
        Bundle bundle = new Bundle();
        bundle.putString("collapse_key", collapseKey);
        bundle.putString("msg", xml);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private static String message(String type, String extra) {
        // Subject, plain and markup text and beep are fixed; the type is inserted and extra is
        // appended just before the closing tag.
        return "<msg><subject>New song</subject><plain_text>Misty is here</plain_text><markup_text>&lt;b&gt;Misty&lt;/b&gt;</markup_text>"
                + "<beep>1</beep><type>" + type + "</type>" + extra + "</msg>";
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private int notifications() {
        return shadowOf(notificationManager()).getAllNotifications().size();
    }

    private int xmlUpdateFlag() {
        return context.getSharedPreferences(MyApplication.SHARED_PREFS_NAME, 0).getInt(MyApplication.KEY_FLAGREGXMLUPDATE, 0);
    }

    @Test
    public void catalogueMessagesFlagAnUpdateAndANewSongIsShown() {
        // The flag is reset to 0 first, so the 1 read afterwards can only come from the new_xml
        // message. That message adds no notification, while new_song adds one.
        context.getSharedPreferences(MyApplication.SHARED_PREFS_NAME, 0).edit().putInt(MyApplication.KEY_FLAGREGXMLUPDATE, 0).commit();
        receive("2_new_xml", message("new_xml", ""));
        assertEquals(1, xmlUpdateFlag());
        assertEquals(0, notifications());
        receive("1_new_song", message("new_song", ""));
        assertEquals(1, notifications());
    }

    @Test
    public void eachNotificationsTapOpensTheApp() throws Exception {
        // Two identical new_song messages; every notification shown, however many, must start
        // SplashScreen when its content intent is sent.
        receive("1_new_song", message("new_song", ""));
        receive("1_new_song", message("new_song", ""));
        for (Notification shown : shadowOf(notificationManager()).getAllNotifications()) {
            shown.contentIntent.send();
            assertEquals(SplashScreen.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aPushedMessagesImagesAreReadFromTheServer() throws Exception {
        // The album and brand images are 7 and 3 pixels wide, so the widths read back show which
        // image went into which ImageView.
        serve("push/album.png", png(7, 7));
        serve("push/brand.png", png(3, 3));
        // Both image URLs point at the test server under ContentServer.ROOT, so the service
        // fetches them through the content handler installed above.
        String base = "http://" + server.host() + ContentServer.ROOT + "push/";
        receive("1_new_song", message("new_song", "<img_album>" + base + "album.png</img_album><img_brand>" + base + "brand.png</img_brand>"));
        // Applying the big RemoteViews inflates the expanded layout, so its image views can be
        // inspected.
        View shown = shadowOf(notificationManager()).getAllNotifications().get(0).bigContentView.apply(context, null);
        assertEquals(7, ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.notiImage)).getDrawable()).getBitmap().getWidth());
        assertEquals(3, ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.brandImage)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aMessageOutsideItsVersionRangeIsDropped() {
        // A bracketed range after the XML controls delivery: with (1-12) no notification is shown,
        // with (13) one is.
        receive("1_new_song", message("new_song", "") + "(1-12)");
        assertEquals(0, notifications());
        receive("1_new_song", message("new_song", "") + "(13)");
        assertEquals(1, notifications());
    }

    @Test
    public void aTrialEventStartsTheOfferAndIsShown() {
        // A trial_event with period 7 and threshold 30 must set event state 1, leave the event
        // active and unexpired, and show a notification.
        receive("3_event", message("trial_event", "<period>7</period><threshold>30</threshold>"));
        assertEquals(1, NotificationFilter.getEventState(context));
        assertTrue(NotificationFilter.isActiveAndNotExpired(context));
        assertEquals(1, notifications());
    }

    @Test
    public void aDeleteDirectoryMessageDeletesTheFolderAtTheNextStart() throws Exception {
        // The folder and a file in it exist before the message, so the later check shows that the
        // folder was actually removed.
        File folder = new File(context.getFilesDir(), "song001");
        folder.mkdirs();
        new File(folder, "lecture.mp4").createNewFile();
        // The message only records the directory: no notification is shown and the folder is still
        // there until a SplashScreen is created.
        receive("2_new_xml", message("delete_dir", "<dir>song001</dir>"));
        assertEquals(0, notifications());
        assertTrue(folder.exists());
        Robolectric.buildActivity(SplashScreen.class).create();
        assertFalse(folder.exists());
    }

    /** Whether Firebase queued the topic's subscription (its own store, which it syncs with the server). */
    private boolean subscribed(String topic) {
        // Polls Firebase's own preferences up to 50 times, 100 ms apart, for the topic prefixed by
        // S! in its operation queue, since Firebase queues the subscription later rather than
        // during the call.
        for (int i = 0; i < 50; i++) {
            String queue = context.getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", "");
            if (queue.contains("S!" + topic))
                return true;
            idleFor(100);
        }
        return false;
    }

    @Test
    public void aNewTokenIsSavedSubscribedAndSentToTheAppServer() throws Exception {
        // A phone starts the providers that the manifest declares with the app's process; Robolectric
        // starts none itself, and would keep Firebase's app of an earlier test.
        FirebaseApp.clearInstancesForTest();
        ProviderInfo declared = context.getPackageManager().resolveContentProvider("com.almelio.saxophonesongmaster.firebaseinitprovider", 0);
        // The provider's class and authority are taken from the manifest entry, so the test starts
        // the same provider the app declares.
        Robolectric.setupContentProvider(Class.forName(declared.name).asSubclass(ContentProvider.class), declared.authority);
        // Handling a token posts to the app server, so wifi replaces the offline state that setup
        // chose.
        setWifi();
        service.onNewToken("token-42");
        assertEquals("token-42", MyApplication.getRegistrationToken(context));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false));
        // The first post the server records must be the registration, with the token in its i
        // parameter.
        assertTrue(server.posts.get(0).startsWith("gcm/fcm-reg-registration-id.php?"));
        assertTrue(server.posts.get(0).contains("i=token-42"));
        assertTrue(subscribed("global"));
    }

    @Test
    public void aFailedTrialReportIsKeptAndSentAgain() {
        // A stored token comes first. With the server stopped, the report started by startEvent
        // fails and getReportDelayed reads 2 after 500 ms of idling.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("registrationToken", "token-7").commit();
        server.stop();
        NotificationFilter.startEvent(context, "song101");
        idleFor(500);
        assertEquals(2, NotificationFilter.getReportDelayed(context));
        startServer();
        // Once the server is running again, tryStartEvent resends the kept report. The loop waits
        // up to 50 steps of 100 ms for the delay flag to reach 0, and the recorded post must name
        // song101.
        NotificationFilter.tryStartEvent(context);
        for (int i = 0; i < 50 && NotificationFilter.getReportDelayed(context) != 0; i++)
            idleFor(100);
        assertEquals(0, NotificationFilter.getReportDelayed(context));
        assertTrue(server.posts.get(0).startsWith("event/event_history.php?"));
        assertTrue(server.posts.get(0).contains("s=song101"));
    }
}

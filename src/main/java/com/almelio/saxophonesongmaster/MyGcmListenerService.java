package com.almelio.saxophonesongmaster;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Receives push messages and refreshed tokens. Each message's "msg" text may end in a version
 * suffix, which is checked against the stored XML version and then stripped before parsing.
 */
public class MyGcmListenerService extends FirebaseMessagingService {

    /**
     * Topics subscribed to every time a new token arrives.
     */
    private static final String[] topics = {"global"};
    /**
     * Static and incremented per notification, so each post gets its own id and none replaces an
     * earlier one. It restarts at 0 with the process.
     */
    private static int notificationId = 0;
    private static boolean debugLogging = false;

    // set when the message ends with a version suffix in parentheses
    private boolean hasBuildSuffix = false;
    /**
     * Relies on isVersionInRange having run first for the same message, since that call sets
     * hasBuildSuffix. Example: "Hi (17-18)" becomes "Hi " (the trailing space is kept).
     */
    private String stripBuildSuffix(String messageData) {
        return (hasBuildSuffix ? messageData.substring(0, messageData.lastIndexOf('(')) : messageData);
    }

    // message version will match either:
    // range of versions : (17-18) - show this message only if XML version in that range
    // single version : (17) - show this message only if XML version matches
    // no version number found : show this message for any version
    private boolean isVersionInRange(String messageData) {
        // Without a suffix this default range accepts any stored version from 0 to 10000.
        float rangeFrom = 0F, rangeTo = 10000F;
        try {
            int j1 = messageData.lastIndexOf(')');
            int j2 = messageData.lastIndexOf('(');
            // Uses the last '(' and the last ')'. If ')' comes before '(', substring throws and
            // the catch below sets the range to 0..0.
            if (j1 != -1 && j2 != -1) {
                String userVersionStr = messageData.substring(j2 + 1, j1);
                // Either '-' or '~' separates a range. "17~18" gives ["17","18"], which is the
                // same as "17-18".
                String[] f = userVersionStr.trim().split("[-~]");
                if (f.length == 1) {
                    // single version: match, this version will be shown
                    rangeFrom = Float.parseFloat(f[0].trim());
                    rangeTo = rangeFrom;
                    hasBuildSuffix = true;
                }
                else if (f.length == 2) {
                    // range of versions: match
                    rangeFrom = Float.parseFloat(f[0].trim());
                    rangeTo = Float.parseFloat(f[1].trim());
                    hasBuildSuffix = true;
                }
                else {
                    // Three or more parts leave hasBuildSuffix false and narrow the range to 0..0.
                    // The message then shows only when the stored version is 0.
                    rangeFrom = rangeTo = 0F;
                }
            }
        } catch (Exception ex) { rangeFrom = rangeTo = 0F; }
        // A reversed range such as (18-17) never matches.
        if (rangeFrom <= rangeTo) {
            SharedPreferences pref = getSharedPreferences(MyApplication.SHARED_PREFS_NAME, MODE_PRIVATE);
            // Same prefs file that markXmlUpdateNeeded writes. 0 is used when no version has been
            // stored yet.
            float myXmlVersion = pref.getFloat("MyXmlVersion", 0F);
            if (rangeFrom <= myXmlVersion && myXmlVersion <= rangeTo)
                return true;
        }
        return false;
    }

    // Delete Directory on the receiving side
    private void deleteDirectory(ServerMessage payload) {
        if (debugLogging) Log.d("MyGcmListenerService", "@@processDelDirectory");
        String directoryName = payload.getDir();
        // Null or empty names are ignored, and no XML update is flagged for them.
        if (directoryName != null && !directoryName.equals("")) {
            PendingDeleteUtil.addDirectory(this, directoryName);
            markXmlUpdateNeeded();
        }
    }

    private void showNotification(ServerMessage payload, String collapseKey) {
        // Prepare an Intent that is called if the user click on the notification
        Intent intent = new Intent(this, SplashScreen.class);
        // The tap restarts the task at SplashScreen instead of stacking onto an existing one.
        intent = Intent.makeRestartActivityTask(intent.getComponent());

        // Small icon in the status bar
        int icon = R.drawable.notification;

        // Open the application when the user clicks the notification
        final Intent notificationIntent = intent;

        // Retrieve the default notification sound
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // From API 31 a PendingIntent must declare mutability, so FLAG_IMMUTABLE is added only
        // there. The notification's id is the request code, so each notification has its own.
        final PendingIntent pendingIntent =
                (Build.VERSION.SDK_INT >= 31) ?
                        PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        // set the image view for Expanded Notification
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);

        // app icon or media image
        try {
            // Downloads run on the message-handling thread. A failed or null URL lands in the
            // catch, and the layout's default image stays.
            URL appIconUrl = new URL(payload.getImgAlbum());
            InputStream albumStream = (InputStream) appIconUrl.getContent();
            Bitmap myIcon = BitmapFactory.decodeStream(albumStream);
            albumStream.close();
            if (myIcon != null) {
                contentView.setImageViewBitmap(R.id.notiImage, myIcon);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // brand image
        try {
            URL brandUrl = new URL(payload.getImgBrand());
            InputStream brandStream = (InputStream) brandUrl.getContent();
            Bitmap brandImage = BitmapFactory.decodeStream(brandStream);
            brandStream.close();
            if (brandImage != null) {
                contentView.setImageViewBitmap(R.id.brandImage, brandImage);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // set the notification text
        contentView.setTextViewText(R.id.notiTxt, Html.fromHtml(payload.getMarkupText()));

        // high channel only for a high priority new song or event
        final boolean isImportantType = collapseKey.equals("1_new_song") || collapseKey.equals("3_event");
        final boolean isHighPriority = payload.isBeep();
        final String channelId = (isHighPriority && isImportantType) ? "high_channel" : "med_channel";

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(icon)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setContentTitle(payload.getSubject())
                .setContentText(payload.getPlainText());

        // sound only for high priority messages
        if (isHighPriority)
            nb.setSound(soundUri);
        else
            nb.setSound(null);

        // The later setSound call, the one chosen by priority, is the one in effect when building. On
        // Android O and later the channel decides sound and importance anyway.
        Notification notification = nb.build();

        // set expanded contents view
        notification.bigContentView = contentView;

        // Post a notification to be shown in the status bar
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannels(notificationManager);

        notificationManager.notify(notificationId++, notification);
    }

    /**
     * Makes the network call on the calling thread.
     */
    public static void sendTokenToServer(final String refreshedToken, final Context context) {
        Log.e("SongMaster", "Sending FCM");
        boolean success = false;
        try {
            String r = new AppServerClient(null).registerFcmId(refreshedToken);
            if (r == "") success = true; // check if error
        } catch (Exception e) {
            // The finally block records the outcome even when registration throws, so a failure is
            // stored as false.
            e.printStackTrace();
        } finally {
            // save whether sending succeeded
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sentTokenToServer", success).apply();
            // and log the result
            Log.e("SongMaster", success?"Sending OK":"Sending Failed");
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.getFrom();
        String key = message.getCollapseKey();
        String messageData = message.getData().get("msg");
        // Reset for every message so a suffix seen in an earlier message can't cause this one to
        // be stripped.
        hasBuildSuffix = false;
        if (!isVersionInRange(messageData))
            return;

        messageData = stripBuildSuffix(messageData);
        ServerMessage payload = new ServerMessage(messageData);

        // case #2 : update xml only
        if (key.equals("2_new_xml")) {
            // if this 2_new_xml is in fact an embedded 3 notification
            if (payload.getType().equals("trial_event"))
                // modify key to Event
                key = "3_event";
                // if it specifies delete directory command
            else if (payload.getType().equals("delete_dir"))
                key = "3_del_dir";
            else {
                // otherwise, (typical case) : schedule the update
                markXmlUpdateNeeded();
                return;
            }
        }

        // A new song both flags an XML update and shows a notification.
        if (key.equals("1_new_song")) {
            markXmlUpdateNeeded();
        }
        // View event filter
        boolean showFlag = !key.equals("3_event") || NotificationFilter.processPurchase(this, payload);

        // View the notification
        if (showFlag) {
            // delete directory is handled without showing the message
            if (key.equals("3_del_dir"))
                deleteDirectory(payload);
            else
                showNotification(payload, key);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("SongMaster", "Refreshed token received");
        // save new token to settings
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("registrationToken", token).apply();
        // subscribe to topics
        subscribeToTopics();
        // send token to server every time
        sendTokenToServer(token, this);
    }

    /**
     * Create notification channels (Android O and later)
     */
    private void createNotificationChannels(NotificationManager notificationManager) {
        // The user-visible name of the channel.
        CharSequence name = getString(R.string.notifications_channel_newsong);
        // The user-visible description of the channel.
        String description = getString(R.string.notifications_channel_newsong_desc);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // The "high" channel uses IMPORTANCE_DEFAULT, and the other channel uses IMPORTANCE_LOW.
        NotificationChannel channel = new NotificationChannel("high_channel", name, importance);

        // Configure the notification channel.
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }


        // The user-visible name of the channel.
        name = getString(R.string.notifications_channel_etc);
        // The user-visible description of the channel.
        description = getString(R.string.notifications_channel_etc_desc);

        importance = NotificationManager.IMPORTANCE_LOW;
        channel = new NotificationChannel("med_channel", name, importance);

        // Configure the notification channel.
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void subscribeToTopics() {
        for(String topic : topics)
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    /**
     * setXmlUpdateNeeded commits synchronously, so the flag is on disk before this returns.
     */
    private void markXmlUpdateNeeded() {
        MyApplication.setXmlUpdateNeeded(this);
    }
}

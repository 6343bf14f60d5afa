/*
 * Turns each incoming push message into a system notification. onMessageReceived copies the
 * message's string fields into instance fields, and sendNotification and generateNotification then
 * read those fields, so they must run after that copy and within the same call. sendNotification
 * picks the screen to open from the type value and checks the user's on/off settings.
 * generateNotification builds the notification, optionally with a downloaded picture, and posts it
 * under an id parsed from the type.
 */
package com.callavik.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.callavik.R;
import com.callavik.activities.AnnouncementsActivity;
import com.callavik.activities.PostDetailActivity;
import com.callavik.activities.SplashActivity;
import com.callavik.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CpGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    /**
     * Set per message by onMessageReceived and overwritten by the next one; type must be a decimal
     * integer string, because generateNotification parses it into the request code and the
     * notification id.
     */
    String type;
    String message;
    String post_id;
    String author;
    String img_url;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Every key is read as a string, and a key absent from the bundle leaves its field null.
        message = data.getString("message");

        type = data.getString("type");   // 0 : new comment, 1 : up vote, 2 : up/down vote, 3 : nearby, 4 : announcement

        author = data.getString("author");
        post_id = data.getString("post_id");
        img_url = data.getString("img_url");

        sendNotification();
    }

    /**
     * Routes by type: "-1" opens the splash screen and "4" opens announcements with the message
     * text, both shown without checking settings. "3" (nearby) and every other value open the post
     * detail screen for post_id, but only when the matching setting is on. Example: type "0" with
     * cb_post false posts nothing.
     */
    private void sendNotification() {


        if (type.contentEquals("-1")) {
            Intent intent = new Intent(this, SplashActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings an already running instance of the target to the top
            // and finishes the activities above it, instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            generateNotification(intent);
        } else if (type.contentEquals(Constants.GCM_ANNOUNCEMENT)) {
            Intent intent = new Intent(this, AnnouncementsActivity.class);
            intent.putExtra(Constants.EXTRA_MESSAGE, message);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            generateNotification(intent);
        } else if (type.contentEquals(Constants.GCM_NEARBY)) {
            if (showNearbyNotifications()) {
                Intent intent = new Intent(this, PostDetailActivity.class);
                intent.putExtra(Constants.EXTRA_POSTID, post_id);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                generateNotification(intent);
            }
        } else {
            if (showPostNotifications()) {
                Intent intent = new Intent(this, PostDetailActivity.class);
                intent.putExtra(Constants.EXTRA_POSTID, post_id);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                generateNotification(intent);
            }
        }

    }

    /**
     * Reads the "cb_post" checkbox setting from the default shared preferences; a user who never
     * set it gets true, so post notifications are on by default.
     */
    private boolean showPostNotifications() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean showPost = sharedPreferences.getBoolean("cb_post", true);
        return showPost;
    }

    /**
     * Same as showPostNotifications but for the "cb_nearby" key, also defaulting to true.
     */
    private boolean showNearbyNotifications() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean showNearBy = sharedPreferences.getBoolean("cb_nearby", true);
        return showNearBy;
    }

    /**
     * Builds and posts the notification whose tap launches the given intent.
     */
    private void generateNotification(Intent intent) {
        // One tap intent per notification id (the type), carrying the extras of the latest message
        // of that type; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(type), intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new android.support.v7.app.NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Local Buzz")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH);

        // Long text style is set first as the fallback; a successful picture download below
        // replaces it with the picture style, and an IOException leaves the text style in place.
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        if (img_url != null) {
            // The picture is fetched synchronously from img_url on the calling thread, and
            // try-with-resources closes the stream whether decoding succeeds or not.
            try (InputStream stream = new URL(img_url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setBigContentTitle(message));
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The type doubles as the notification id, so a later message of the same type replaces
        // the earlier notification instead of adding one: two new-comment messages of type "0"
        // leave one notification showing the second text.
        int integerId = Integer.parseInt(type);
        notificationManager.notify(integerId, notificationBuilder.build());
    }

}

/*
 * Handles incoming push messages on the IntentService worker thread. For a regular message with
 * extras, it reads title, message, image and id. When this app's activity is on top, it
 * rebroadcasts them inside the app as pushNotificationEvent; otherwise it posts a system
 * notification that opens MainActivity. Every intent ends by calling
 * GcmBroadcastReceiver.completeWakefulIntent, which releases the wake lock on every path.
 */
package com.cyvotix.kkcardsinfo.Utils;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class GcmIntentService extends IntentService {

    /**
     * Fetched again on each sendNotification call.
     */
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                String title = extras.getString("title");
                String message = extras.getString("message");
                String image = extras.getString("image");
                String id = extras.getString("id");

                // Compares the top activity's package with this fixed package name.
                boolean isForeground = isForeground("com.cyvotix.kkcardsinfo");

                if (isForeground) {
                    Intent foregroundIntent = new Intent("pushNotificationEvent");
                    foregroundIntent.putExtra("title", title);
                    foregroundIntent.putExtra("message", message);
                    foregroundIntent.putExtra("image", image);
                    foregroundIntent.putExtra("id", id);
                    // LocalBroadcastManager delivers only to receivers in this process registered
                    // for the pushNotificationEvent action.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(foregroundIntent);

                } else {
                    sendNotification(title, message, image, id);
                }
            }
        }
        // Runs after every branch, including ignored message types, so the wake lock is always
        // released.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Performs a blocking download, so it must run off the main thread. Returns the decoded image,
     * or null on IOException or when the data cannot be decoded. The connection is disconnected in
     * the finally block even if decoding throws.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                return myBitmap;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void sendNotification(String title, String message, String image, String id) {

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.putExtra("LAUNCH_NOTIFICATION", true);
        // Every notification uses request code 0 and an identical intent, so each one opens
        // MainActivity with LAUNCH_NOTIFICATION set to true.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setColor(Color.GRAY)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setSound(alarmSound)
                .setPriority(Notification.PRIORITY_MAX);

        Notification notification = builder.build();
        notification.ledARGB = Color.GRAY;
        // Plain assignment replaces the flags the builder set, and auto-cancel is added
        // afterwards; the LED blinks 750 ms on and 2000 ms off.
        notification.flags = Notification.FLAG_SHOW_LIGHTS;
        notification.ledOnMS = 750;
        notification.ledOffMS = 2000;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;


        if (id == null) {
            id = "";
        }

        // The notification is keyed by id as tag and its hash code, so a new message with the same
        // id replaces the earlier one. Null and empty ids share tag "" and code 0.
        mNotificationManager.notify(id, id.hashCode(), notification);
    }

    /**
     * Looks only at the top activity of the most recent task. getRunningTasks(1) returns at most
     * one entry, and none when no task is running, which counts as not in front.
     */
    public boolean isForeground(String packageName) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks.isEmpty()) return false;
        ComponentName topActivity = tasks.get(0).topActivity;
        // Matches on package only, so any activity of this app on top counts as being in front.
        if (topActivity.getPackageName().equals(packageName)) return true;
        return false;
    }
}

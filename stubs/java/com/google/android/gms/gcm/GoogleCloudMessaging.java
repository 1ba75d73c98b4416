/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging, the push client of Google Play
 * services, which no registry here serves. Only the members the app calls are here. Push delivery
 * is a device service that can't be rebuilt: register() makes a token for this install on the
 * device itself, and messages reach the app only as broadcasts sent to it (e.g. by a test).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class GoogleCloudMessaging {

    /** Type of a message sent to the app. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    /** Type of a notice that the server deleted pending messages. */
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    /** Type of a notice that an upstream message could not be sent. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String PREFERENCES = "gcm_stand_in";
    private static final String KEY_INSTALL_ID = "install_id";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    /**
     * The client holds nothing but the application context, so each call may make a new one.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Blocking. The token is derived from the package name, the sender ids and an id made once
     * per install, so it stays the same for the same senders until the app's data is cleared.
     */
    public String register(String... senderIds) throws IOException {
        StringBuilder source = new StringBuilder(context.getPackageName());
        for (String senderId : senderIds) {
            source.append('|').append(senderId);
        }
        source.append('|').append(installId());
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes("UTF-8"));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * The type of a received push intent: its "message_type" extra, or MESSAGE_TYPE_MESSAGE when
     * it has none; null for an intent that is not a received push message.
     */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    private String installId() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_INSTALL_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_INSTALL_ID, id).commit();
        }
        return id;
    }
}

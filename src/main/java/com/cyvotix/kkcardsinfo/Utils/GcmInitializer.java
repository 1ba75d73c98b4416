package com.cyvotix.kkcardsinfo.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cyvotix.kkcardsinfo.R;

import java.io.IOException;

/**
 * Registers this install for push messages and hands the registration token to the caller.
 */
public class GcmInitializer {

    public interface GcmInitialiserCallBack {
        void onGcmInitialised(String token);
    }

    private final Context mContext;
    private final GcmInitialiserCallBack mCallBack;

    public GcmInitializer(Context context, GcmInitialiserCallBack callBack) {
        mContext = context;
        mCallBack = callBack;
    }

    /**
     * register() blocks, so it runs on its own thread; the token is handed to the callback on the
     * main thread. When registration fails the callback is not called.
     */
    public void registerCloudMessagingClient() {
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext.getApplicationContext());
        final String senderId = mContext.getString(R.string.gcm_sender_id);
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String token = gcm.register(senderId);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallBack.onGcmInitialised(token);
                        }
                    });
                } catch (IOException e) {
                    Log.e("KKAPP", "GCM registration failed " + e.getLocalizedMessage());
                }
            }
        }, "GcmInitializer").start();
    }
}

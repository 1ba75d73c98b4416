/*
 * Drives the push path: a receive intent goes to GcmBroadcastReceiver, which must start
 * GcmIntentService, and the test then runs that service and the main looper by hand. The top task
 * that the shadowed ActivityManager reports, set by push() before each message, decides whether a
 * dialog or a notification results. A separate test checks that SplashActivity registers and posts
 * its token over https.
 */
package com.cyvotix.kkcardsinfo.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvotix.kkcardsinfo.AppTestBase;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class GcmPushTest extends AppTestBase {

    /** A push message arriving while the given package's activity is on top of the device (null: no task runs). */
    private void push(String topPackage) {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (topPackage != null) {
            tasks.add(new ActivityManager.RunningTaskInfo());
            tasks.get(0).topActivity = new ComponentName(topPackage, topPackage + ".Home");
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
        // Earlier services are cleared so that getNextStartedService returns the one this message
        // started.
        shadowOf(app).clearStartedServices();
        new GcmBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Tournament").putExtra("message", "Starts at noon").putExtra("id", "7"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records started services, so the service is built from the recorded
        // intent and handleIntent is called directly.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        // Work the service posted to the main thread, such as a dialog or notification, runs only
        // once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void splashRegistersAndPostsToken() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Registration does not finish inside setup, so the server's request log is polled.
        waitFor("pushtoken", () -> !requests("pushtoken").isEmpty());
        String token = AppPreference.getString(app, "GSM_ID");
        assertNotNull(token);
        assertEquals(token, requests("pushtoken").get(0).get("push_token"));
        assertEquals("ANDROID", requests("pushtoken").get(0).get("push_device"));
        // The server's request log adds scheme, and https there means the token went over TLS.
        assertEquals("https", requests("pushtoken").get(0).get("scheme"));
    }

    @Test
    public void messageInFrontShowsOnMainActivity() {
        Robolectric.buildActivity(MainActivity.class).setup();
        push(app.getPackageName());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tournament", dialog.getTitleView().getText().toString());
        assertEquals("Starts at noon", dialog.getContentView().getText().toString());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void messageInBackgroundNotifiesAndOpensMainActivity() throws Exception {
        push("com.android.launcher");
        // The notification is looked up with the push's id "7" as tag and that string's hashCode
        // as id, so both come from the id extra.
        Notification n = shadowOf(notifications()).getNotification("7", "7".hashCode());
        assertEquals("Tournament", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts at noon", n.extras.getString(Notification.EXTRA_TEXT));
        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // Cleared first, so the lookup below can only find a notification from the next push.
        notifications().cancelAll();
        // With no running task at all, the message is expected to count as background and post a
        // notification again.
        push(null);
        assertNotNull(shadowOf(notifications()).getNotification("7", "7".hashCode()));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

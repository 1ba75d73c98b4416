package com.cyvotix.kkcardsinfo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Shared set-up: the stand-in server, granted permissions, fresh singletons, and waiting for loopj. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    private NetworkInfo network;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUpApp() throws Exception {
        StubServer.reset();
        app = RuntimeEnvironment.getApplication();
        FacebookSdk.setExecutor(r -> { });
        // The manifest's FacebookInitProvider does this on a device; Robolectric starts no providers.
        FacebookSdk.sdkInitialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        network = connectivity().getActiveNetworkInfo();
        // These singletons live in static fields, which outlive one test's application.
        if (SharedData.datasource != null) {
            SharedData.datasource.close();
        }
        clearStatic(SharedData.class, "singletonInstance");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        SharedData.getSingletonInstance(app);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    protected void setOnline(boolean online) {
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
    }

    protected void setLocation(String provider, double latitude, double longitude) {
        Location here = new Location(provider);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(provider, true);
        shadowOf(locations).setLastKnownLocation(provider, here);
    }

    /** Runs the main looper until the condition holds; loopj posts its callbacks there. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** The activity that the given one started last, or null. */
    protected static Intent startedBy(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the real SplashActivity until its sync of the stand-in's catalogue has opened the next screen. */
    protected static void syncCatalogue() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the sync", () -> shadowOf(splash).peekNextStartedActivity() != null);
    }

    /** The stand-in's API calls of that method since the reset, in order. */
    protected static List<Map<String, String>> requests(String method) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> request : StubServer.requests()) {
            if (method.equals(request.get("method"))) {
                found.add(request);
            }
        }
        return found;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The fragment that MainActivity shows in its container. */
    protected static Fragment shownFragment(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A tap on the item as a finger makes it: RecyclerItemClickListener reads DOWN and UP. */
    protected static void tapItem(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        waitFor("item " + position, () -> list.getLayoutManager().findViewByPosition(position) != null);
        View item = list.getLayoutManager().findViewByPosition(position);
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the stand-in has had that many calls of the method, without running the main looper. */
    protected static void awaitWithLooperHeld(String method, int requests) throws InterruptedException {
        for (int i = 0; i < 1000 && requests(method).size() < requests; i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Leaves the screen on top while the call that its progress dialog waits for is out: the main looper is held
     * until the stand-in has the request, so the answer comes after the screen is gone. The dialog must then close.
     */
    protected static void leaveBeforeTheAnswer(MainActivity main, String method, int requests) throws Exception {
        Dialog progress = ShadowDialog.getLatestDialog();
        awaitWithLooperHeld(method, requests);
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        waitFor("the answer", () -> !progress.isShowing());
    }

    /** The showing material dialog with that title, or null. */
    protected static MaterialDialog shownDialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && d.isShowing()
                    && title.equals(((MaterialDialog) d).getTitleView().getText().toString())) {
                return (MaterialDialog) d;
            }
        }
        return null;
    }

    /** Clicks an item of a material-dialogs list dialog once its row is laid out. */
    protected static void clickDialogItem(MaterialDialog dialog, int index) throws Exception {
        RecyclerView list = dialog.getRecyclerView();
        waitFor("item " + index + " of the dialog", () -> list.findViewHolderForAdapterPosition(index) != null);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

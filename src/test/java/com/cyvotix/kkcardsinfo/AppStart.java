/*
 * Walks the launch flow. It builds and sets up SplashActivity, then idles the main looper until
 * Splash has started another activity. SelectSectionActivity is then built from that very intent,
 * so Splash's extras reach it. A screenshot is saved after each screen's setup.
 */
package com.cyvotix.kkcardsinfo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, run by `mvn test -Dtest=AppStart` and not by the test run: SplashActivity syncs from the
 * stand-in server, then the section screen opens. A PNG of each screen goes to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        screenshot(splash, "1-splash");
        // peek leaves the intent queued, so getNextStartedActivity on the next line can still take
        // it.
        waitFor("the section screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // setup() runs create through resume, so the activity is laid out before its screenshot.
        Activity section = Robolectric.buildActivity(SelectSectionActivity.class, next).setup().get();
        screenshot(section, "2-sections");
        System.out.println("Reached " + section.getClass().getSimpleName() + "; screens in target/screens/");
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The decor view is sized by the configured qualifiers: w360dp-h640dp at mdpi (density 1)
        // gives about 360 by 640 pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

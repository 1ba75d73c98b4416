/*
 * Drives the calculator screen in Robolectric and checks two things: each player's score button,
 * changed either by a link from the bundled page or by an entry in the score dialog, and the dice
 * and coin animations. open() builds the activity and reads the whole asset page before each test.
 * link() rejects any URL that the page does not offer as an href, so the tests can only follow
 * links that really exist there. The three helpers link(), tap() and choose() are the only ways
 * the tests act on the screen.
 */
package com.cyvotix.kkcardsinfo.Calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvotix.kkcardsinfo.AppTestBase;
import com.cyvotix.kkcardsinfo.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Scanner;

public class CalculatorActivityTest extends AppTestBase {
    private CalculatorActivity activity;
    private String page;

    @Before
    public void open() throws Exception {
        activity = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        // The delimiter "\\A" matches only at the start of input, so next() returns the entire
        // asset as one token.
        page = new Scanner(app.getAssets().open("webview.html"), "UTF-8").useDelimiter("\\A").next();
    }

    /** Follows a link of the player's page, as the WebView would hand it to the activity. */
    private void link(int player, String url) {
        assertTrue(url + " on the page", page.contains("href=\"" + url + "\""));
        WebView web = (WebView) activity.findViewById(player == 1 ? R.id.webViewPlayer1 : R.id.webViewPlayer2);
        // The client must return true, meaning the activity consumes the link itself instead of
        // letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    private Button score(int player) {
        return (Button) activity.findViewById(player == 1 ? R.id.ivScorePlayer1 : R.id.ivScorePlayer2);
    }

    private static void tap(View view) {
        // Only an ACTION_DOWN is sent, with no ACTION_UP, so the tapped views must react to the
        // down event alone; idling the main looper then runs whatever the touch posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(int player, String item) {
        tap(score(player));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The entry is located by its text, so renaming a dialog entry breaks this lookup; indexOf
        // gives -1 when the text is absent.
        dialog.setSelectedIndex(dialog.getItems().indexOf(item));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void eachPlayerKeepsOwnScoreByPageAndDialog() {
        // Player 1 goes 0 + 50 - 20 = 30 while player 2 stays at 0; later, 10000 + 5 gives 10005
        // for player 2.
        link(1, "http://calculator-plus:50");
        link(1, "http://calculator-minus:20");
        assertEquals("30", score(1).getText().toString());
        assertEquals("0", score(2).getText().toString());
        choose(2, "+10000");
        link(2, "http://calculator-plus:5");
        assertEquals("10005", score(2).getText().toString());
        choose(1, "+100");
        assertEquals("130", score(1).getText().toString());
        link(1, "http://calculator-reset");
        assertEquals("0", score(1).getText().toString());
        assertEquals("10005", score(2).getText().toString());
        choose(2, "Reset");
        assertEquals("0", score(2).getText().toString());
    }

    @Test
    public void scoreNeverGoesBelowZero() {
        for (int player = 1; player <= 2; player++) {
            // Subtracting from 0 stays at 0, and 5 - 10 also clamps to 0 before +1 gives 1, so the
            // score is clamped on each step rather than kept as a running negative total.
            link(player, "http://calculator-minus:1");
            assertEquals("0", score(player).getText().toString());
            link(player, "http://calculator-plus:5");
            link(player, "http://calculator-minus:10");
            link(player, "http://calculator-plus:1");
            assertEquals("1", score(player).getText().toString());
        }
    }

    @Test
    public void diceAndCoinRollOneToThreeSecondsOrUntilTapped() {
        int[] ids = {R.id.tvDiePlayer1, R.id.tvDiePlayer2, R.id.tvCoin};
        for (int id : ids) {
            View view = activity.findViewById(id);
            AnimationDrawable anim = (AnimationDrawable) view.getBackground();
            tap(view);
            // 990 ms is under the one-second minimum, so the roll must still be running; adding
            // 2020 ms reaches 3010 ms, past the three-second maximum, so it must have stopped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(990));
            assertTrue(anim.isRunning());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2020));
            assertFalse(anim.isRunning());
            // A tap on a stopped view starts the roll and a tap on a running one stops it at once.
            tap(view);
            assertTrue(anim.isRunning());
            tap(view);
            assertFalse(anim.isRunning());
            // Letting a further 3010 ms pass drains any stop callback still queued from the
            // tap-started roll before the next view is tested.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3010));
        }
    }
}

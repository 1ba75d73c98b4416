/*
 * Score-keeping table for two players, with dice and a coin. Each player has a WebView that loads
 * a local HTML page. Links in that page are intercepted as commands that add to, subtract from or
 * reset that player's score. Each player also has a score button that opens a list dialog of fixed
 * increments. Scores live in two int fields and are written back to the button text after each
 * change. Tapping a die or the coin starts its frame animation and schedules a stop after one to
 * three seconds from randInt; tapping again while it runs stops it at once.
 */
package com.cyvotix.kkcardsinfo.Calculator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvotix.kkcardsinfo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CalculatorActivity extends AppCompatActivity {
    private Context mContext;
    private Toolbar toolbar;
    private ImageButton btnToolbarBack;
    private ImageView ivDiePlayer1;
    private ImageView ivDiePlayer2;
    private ImageView ivCoin;
    private Button btnScorePlayer1;
    private Button btnScorePlayer2;
    private WebView webViewPlayer1;
    private WebView webViewPlayer2;

    /**
     * Frame animations taken from the image backgrounds in onCreate; the touch listeners start and
     * stop them.
     */
    AnimationDrawable animDiePlayer1;
    AnimationDrawable animDiePlayer2;
    AnimationDrawable animCoin;
    /**
     * Running totals, one per player, shared by that player's WebView link handler and score
     * dialog.
     */
    int scorePlayer1=0;
    int scorePlayer2=0;
    /**
     * Dialog entries; every entry except "Reset" is a plus sign followed by digits, which the
     * dialog callbacks rely on when they strip the first character.
     */
    List<String> scoreOptions;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_calculator);
        mContext = this;
        ivDiePlayer1 = (ImageView) findViewById(R.id.tvDiePlayer1);
        ivDiePlayer2 = (ImageView) findViewById(R.id.tvDiePlayer2);

        webViewPlayer1 = (WebView) findViewById(R.id.webViewPlayer1);
        webViewPlayer1.setBackgroundColor(Color.TRANSPARENT);
        webViewPlayer1.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // JavaScript and DOM storage are enabled for the local asset page loaded further down.
        webViewPlayer1.getSettings().setJavaScriptEnabled(true);
        webViewPlayer1.getSettings().setDomStorageEnabled(true);

        // Hardware layers are used from KitKat on, software layers before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webViewPlayer1.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            webViewPlayer1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Links in the page are read as commands instead of being loaded. The host names the
        // action and the port carries the amount, so a link to host calculator-plus with port 20
        // adds 20 to player 1.
        webViewPlayer1.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("KKAPP",url);
                Uri uri = Uri.parse(url);
                Log.e("KKAPP",uri.getHost());
                // The three host checks are independent ifs, so an unknown host leaves the score
                // unchanged but still refreshes the button text.
                if(uri.getHost().equals("calculator-plus")) {
                    scorePlayer1 += uri.getPort();
                }
                if(uri.getHost().equals("calculator-minus")) {
                    scorePlayer1 -= uri.getPort();
                }
                if(uri.getHost().equals("calculator-reset")) {
                    scorePlayer1 = 0;
                }
                // Clamps at zero: with a score of 3, a minus link with port 10 gives -7, which is
                // reset to 0.
                if(scorePlayer1 < 0) {
                    scorePlayer1 = 0;
                }
                btnScorePlayer1.setText(""+scorePlayer1);
                // Returning true tells the WebView the URL was handled, so the page stays where it
                // is.
                return true;
            }
        });

        webViewPlayer2 = (WebView) findViewById(R.id.webViewPlayer2);
        webViewPlayer2.setBackgroundColor(Color.TRANSPARENT);
        webViewPlayer2.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webViewPlayer2.getSettings().setJavaScriptEnabled(true);
        webViewPlayer2.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webViewPlayer2.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            webViewPlayer2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Same command scheme as player 1's page, applied to scorePlayer2 and without the logging.
        webViewPlayer2.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if(uri.getHost().equals("calculator-plus")) {
                    scorePlayer2 += uri.getPort();
                }
                if(uri.getHost().equals("calculator-minus")) {
                    scorePlayer2 -= uri.getPort();
                }
                if(uri.getHost().equals("calculator-reset")) {
                    scorePlayer2 = 0;
                }
                if(scorePlayer2 < 0) {
                    scorePlayer2 = 0;
                }
                btnScorePlayer2.setText(""+scorePlayer2);
                return true;
            }
        });

        // Both players load the same asset page; which score changes depends only on which
        // WebView's client receives the link.
        webViewPlayer1.loadUrl("file:///android_asset/webview.html");
        webViewPlayer2.loadUrl("file:///android_asset/webview.html");
        btnScorePlayer1 = (Button) findViewById(R.id.ivScorePlayer1);
        btnScorePlayer2 = (Button) findViewById(R.id.ivScorePlayer2);


        ivCoin = (ImageView) findViewById(R.id.tvCoin);
        // The image is cleared and the animation set as the background, so getBackground returns
        // the drawable that is cast to AnimationDrawable below; the same pattern follows for both
        // dice.
        ivCoin.setImageResource(0);
        ivCoin.setBackgroundResource(R.drawable.animation_coin);
        animCoin = (AnimationDrawable) ivCoin.getBackground();

        ivDiePlayer1.setImageResource(0);
        ivDiePlayer1.setBackgroundResource(R.drawable.animation_dice);
        animDiePlayer1 = (AnimationDrawable) ivDiePlayer1.getBackground();

        ivDiePlayer2.setImageResource(0);
        ivDiePlayer2.setBackgroundResource(R.drawable.animation_dice);
        animDiePlayer2 = (AnimationDrawable) ivDiePlayer2.getBackground();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        btnToolbarBack = (ImageButton) findViewById(R.id.btnToolbarBack);
        btnToolbarBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    finish();
                }
                return true;
            }
        });

        // Built once per activity instance; the dialogs display these strings and also look them
        // up by index.
        if(scoreOptions == null) {
            scoreOptions = new ArrayList<>();
            scoreOptions.add("+1");
            scoreOptions.add("+5");
            scoreOptions.add("+10");
            scoreOptions.add("+20");
            scoreOptions.add("+50");
            scoreOptions.add("+100");
            scoreOptions.add("+500");
            scoreOptions.add("+1000");
            scoreOptions.add("+5000");
            scoreOptions.add("+10000");
            scoreOptions.add("Reset");
        }

        btnScorePlayer1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A single-choice list opened with -1, so nothing is preselected; positiveText
                    // adds the OK button.
                    new MaterialDialog.Builder(CalculatorActivity.this)
                            .title("Score")
                            .items(scoreOptions)
                            .itemsCallbackSingleChoice(
                                    -1,
                                    new MaterialDialog.ListCallbackSingleChoice() {
                                        @Override
                                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                            if (text != null) {
                                                // Compares the item text with "Reset", which zeroes
                                                // the score; any other item is parsed as an
                                                // increment.
                                                if(text.equals("Reset"))
                                                    scorePlayer1 = 0;
                                                else {

                                                    try {
                                                        // Drops the leading plus sign, so "+500" becomes
                                                        // "500" and 500 is added. A parse failure is
                                                        // swallowed and leaves the score unchanged.
                                                        String number = scoreOptions.get(which).substring(1);
                                                        scorePlayer1 += Integer.parseInt(number);
                                                    } catch (Exception ex) {

                                                    }
                                                }
                                            }
                                            // This path has no zero clamp; it only resets or adds
                                            // the listed increments.
                                            btnScorePlayer1.setText(""+scorePlayer1);
                                            return true;
                                        }
                                    })
                            .positiveText(R.string.msg_ok)
                            .show();
                }
                return true;
            }
        });
        btnScorePlayer2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    new MaterialDialog.Builder(CalculatorActivity.this)
                            .title("Score")
                            .items(scoreOptions)
                            .itemsCallbackSingleChoice(
                                    -1,
                                    new MaterialDialog.ListCallbackSingleChoice() {
                                        @Override
                                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                            // Here the try wraps the whole selection, so any
                                            // exception, including one from a null text, skips the
                                            // change and still refreshes the button.
                                            try {
                                                if(text.equals("Reset"))
                                                    scorePlayer2 = 0;
                                                else {
                                                    String number = scoreOptions.get(which).substring(1);
                                                    scorePlayer2 += Integer.parseInt(number);
                                                }
                                            } catch(Exception ex) {

                                            }
                                            btnScorePlayer2.setText(""+scorePlayer2);
                                            return true;
                                        }
                                    })
                            .positiveText(R.string.msg_ok)
                            .show();
                }
                return true;
            }
        });
        ivDiePlayer1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Tapping while idle starts the roll and posts a stop after randInt
                    // milliseconds. Tapping while it runs stops it immediately, leaving whichever
                    // frame is showing.
                    if(!animDiePlayer1.isRunning()) {
                        animDiePlayer1.start();
                        // A Handler created here binds to the looper of the thread running the
                        // touch listener, the UI thread, so the delayed stop also runs there.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animDiePlayer1.stop();
                            }
                        }, randInt());
                    } else {
                        animDiePlayer1.stop();
                    }
                }
                return true;
            }
        });
        ivDiePlayer2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Same start, delayed stop and tap-to-stop behaviour as the first die, using
                    // the second die's animation.
                    if(!animDiePlayer2.isRunning()) {
                        animDiePlayer2.start();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animDiePlayer2.stop();
                            }
                        }, randInt());
                    } else {
                        animDiePlayer2.stop();
                    }
                }
                return true;
            }
        });
        ivCoin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The coin follows the same scheme as the dice with its own animation.
                    if(!animCoin.isRunning()) {
                        animCoin.start();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animCoin.stop();
                            }
                        }, randInt());
                    } else {
                        animCoin.stop();
                    }
                }
                return true;
            }
        });
    }
    /**
     * Returns a delay in milliseconds between 1000 and 3000 inclusive, used for every die and coin
     * animation.
     */
    public static int randInt() {

        // A fresh Random per call. nextInt(2001) yields 0 to 2000, and adding 1000 shifts that to
        // 1000 to 3000.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((3000 - 1000) + 1) + 1000;
    }
}

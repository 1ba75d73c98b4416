/*
 * Robolectric tests of login, registration, password reset and Facebook login, all started from
 * MainActivity's profile tab, with the Graph shadow capturing the app's profile callback.
 * ProfileListsTest uses its static helpers too: profile opens the tab, auth taps Login, picks a
 * dialog item and builds AuthActivity from the started intent, submit fills and sends the form,
 * and logIn waits for that screen to finish. shown and popup read only the latest dialog and only
 * while it is showing, so each answer is dismissed before the next submit on the same screen. The
 * tests check the server's answers through the requests StubServer recorded and through
 * SharedData's stored user.
 */
package com.cyvotix.kkcardsinfo.Tab02_ProfileData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvotix.kkcardsinfo.AppTestBase;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import stubserver.StubServer;

/**
 * Installs the Graph shadow for every test here, so the app's newMeRequest call only stores its
 * callback.
 */
@Config(shadows = ProfileLoginTest.Graph.class)
public class ProfileLoginTest extends AppTestBase {

    /** Facebook's Graph server is not here: the app's request for the user's profile hands its callback to the test. */
    @Implements(GraphRequest.class)
    public static class Graph {
        /**
         * Static and overwritten on each newMeRequest call, so facebookAnswers can invoke the
         * latest callback after the app has asked for the profile.
         */
        static GraphRequest.GraphJSONObjectCallback me;

        @Implementation
        protected static GraphRequest newMeRequest(AccessToken token, GraphRequest.GraphJSONObjectCallback callback) {
            me = callback;
            // An empty request is returned; the profile answer reaches the app only when a test
            // calls me.
            return new GraphRequest();
        }
    }

    /** MainActivity on its profile tab. */
    static ActivityController<MainActivity> profile() {
        // setup brings the activity to resumed; idling the main looper after the tab click lets
        // the profile's posted work run before the caller reads views.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tab_profile).performClick();
        shadowOf(main.get().getMainLooper()).idle();
        return main;
    }

    static MaterialDialog shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one is dismissed; the cast assumes
        // every dialog here is a MaterialDialog.
        return d != null && d.isShowing() ? (MaterialDialog) d : null;
    }

    static String popup() {
        // Reads the content text of that same latest dialog, or null while none is showing.
        return shown() == null ? null : shown().getContentView().getText().toString();
    }

    /** Picks login (0) or register (1) in the logged-out profile's dialog and opens the AuthActivity it starts. */
    static AuthActivity auth(MainActivity main, int item) throws Exception {
        main.findViewById(R.id.btnLogin).performClick();
        clickDialogItem(shown(), item);
        Intent intent = startedBy(main);
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        // The intent must target AuthActivity and carry extra i as the item plus one, so login
        // sends 1 and register sends 2.
        assertEquals(item + 1, intent.getIntExtra("i", 0));
        // Building the activity from that intent gives it the same extra the app set.
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }

    static void submit(AuthActivity a, String email, String password) {
        ((TextView) a.findViewById(R.id.input_email)).setText(email);
        ((TextView) a.findViewById(R.id.input_password)).setText(password);
        // The same button sends login, register and forgot-password forms; the screen's mode
        // decides which request goes out.
        a.findViewById(R.id.btn_login).performClick();
    }

    static void logIn(MainActivity main, String email, String password) throws Exception {
        final AuthActivity a = auth(main, 0);
        submit(a, email, password);
        // Success is judged only by the auth screen finishing; callers check the stored user
        // themselves.
        waitFor("the login", a::isFinishing);
    }

    /** Submits the form; its answer is a popup "title: message", the screen stays and nobody is logged in. */
    private void assertAnswer(AuthActivity a, String email, String password, String answer) throws Exception {
        submit(a, email, password);
        waitFor(answer, () -> popup() != null);
        // Title and message are joined with a colon, so a refused login reads "Error: Incorrect
        // password.".
        assertEquals(answer, shown().getTitleView().getText() + ": " + popup());
        // Dismissing makes popup null again, so the next wait on this screen sees only the new
        // answer.
        shown().dismiss();
        assertFalse(a.isFinishing());
        assertFalse(SharedData.getSingletonInstance(app).isLoggedIn());
    }

    private void assertRefused(AuthActivity a, String email, String password, String message) throws Exception {
        // Refusals are answers whose title is Error.
        assertAnswer(a, email, password, "Error: " + message);
    }

    @Test
    public void logInFromProfileStoresUserAndProfileShowsIt() throws Exception {
        ActivityController<MainActivity> main = profile();
        logIn(main.get(), "alice@player.example", "secret1");
        // The password reaches the server as a plain request parameter named password.
        assertEquals("secret1", requests("login").get(0).get("password"));
        // The server's login answer gives this account user id 1.
        assertEquals(1, SharedData.getSingletonInstance(app).getUserId());
        // The profile reads the new login only after MainActivity resumes.
        main.pause().resume();
        waitFor("the profile", () -> text(main.get(), R.id.tvUsername).equals("Alice Tester"));
        assertEquals("Logout", text(main.get(), R.id.btnLogin));
    }

    @Test
    public void registerFromProfileStoresNewUser() throws Exception {
        final AuthActivity a = auth(profile().get(), 1);
        // The register screen's button reads Register, compared in upper case so its letter case
        // does not matter.
        assertEquals("REGISTER", text(a, R.id.btn_login).toUpperCase());
        submit(a, "erin@player.example", "pw5");
        waitFor("the registration", a::isFinishing);
        assertEquals("erin@player.example", requests("register").get(0).get("user_email"));
        // The register answer gives the new account id 5 and the entered e-mail.
        assertEquals(5, SharedData.getSingletonInstance(app).getUserId());
        assertEquals("erin@player.example", SharedData.getSingletonInstance(app).getUser().user_email);
    }

    @Test
    public void refusalsShowServerMessage() throws Exception {
        MainActivity main = profile().get();
        AuthActivity login = auth(main, 0);
        assertRefused(login, "alice@player.example", "wrong", "Incorrect password.");
        // A second auth call from the same MainActivity opens a fresh register screen, and both
        // refused submits go from it.
        AuthActivity register = auth(main, 1);
        // An empty password gets the server's own message, so the form sends it to the server.
        assertRefused(register, "erin@player.example", "", "Please enter a password.");
        assertRefused(register, "alice@player.example", "pw", "The e-mail address alice@player.example is already registered.");
    }

    @Test
    public void forgotPasswordShowsServerAnswerAndSwitchesBack() throws Exception {
        AuthActivity a = auth(profile().get(), 0);
        a.findViewById(R.id.tv_forgotPassword).performClick();
        // Forgot mode hides the password field.
        assertEquals(View.GONE, a.findViewById(R.id.input_password_layout).getVisibility());
        assertAnswer(a, "alice@player.example", "", "Success: A new password has been sent to alice@player.example.");
        assertRefused(a, "zed@player.example", "", "No account exists for zed@player.example.");
        assertEquals("alice@player.example", requests("forgot_password").get(0).get("email"));
        // While forgot mode is on, both submits go as forgot_password and none goes as login.
        assertTrue(requests("login").isEmpty());
        // A second tap leaves forgot mode, and the same button sends a login again.
        a.findViewById(R.id.tv_forgotPassword).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.input_password_layout).getVisibility());
        assertRefused(a, "alice@player.example", "wrong", "Incorrect password.");
    }

    @Test
    public void facebookButtonGoesThroughSdk() throws Exception {
        AuthActivity a = auth(profile().get(), 0);
        LoginButton fb = (LoginButton) a.findViewById(R.id.btnFacebookLogin);
        fb.performClick();
        Intent intent = startedBy(a);
        assertEquals(FacebookActivity.class.getName(), intent.getComponent().getClassName());
        // A cancelled result from FacebookActivity must bring the fb_login_cancelled popup and no
        // login.
        shadowOf(a).receiveResult(intent, Activity.RESULT_CANCELED, null);
        waitFor("the cancel popup", () -> a.getString(R.string.fb_login_cancelled).equals(popup()));
        assertFalse(SharedData.getSingletonInstance(app).isLoggedIn());
    }

    /** A Facebook login that the SDK reports as done, then the Graph's answer for the user's profile. */
    @SuppressWarnings("unchecked")
    private static void facebookAnswers(AuthActivity a, String profile) throws Exception {
        // A token for Facebook user 77 under the SDK's configured app id, set as current before
        // the callback runs.
        AccessToken token = new AccessToken("token", FacebookSdk.getApplicationId(), "77", null, null, null, null, null, null);
        AccessToken.setCurrentAccessToken(token);
        Field callback = AuthActivity.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((FacebookCallback<LoginResult>) callback.get(a)).onSuccess(new LoginResult(token, null, null));
        // The profile JSON goes to the captured callback with no error response.
        Graph.me.onCompleted(new JSONObject(profile), null);
    }

    @Test
    public void facebookProfileWithoutEmailOrAFailedLoginShowsAnErrorAndLogsOut() throws Exception {
        AuthActivity a = auth(profile().get(), 0);
        facebookAnswers(a, "{id:'77',name:'Fay'}");
        // A profile without email gets the email_trouble popup and the current token cleared.
        assertEquals(a.getString(R.string.email_trouble), popup());
        assertNull(AccessToken.getCurrentAccessToken());
        shown().dismiss();

        // The next login request is answered with status 500, so the Facebook login sent after a
        // complete profile fails with could_not_connect.
        StubServer.answerNext("login", 500, "down");
        facebookAnswers(a, "{id:'77',name:'Fay',email:'fay@player.example'}");
        waitFor("the failure", () -> a.getString(R.string.could_not_connect).equals(popup()));
        Map<String, String> login = StubServer.requests().get(0); // its "method" parameter, facebook, names it in the log
        // The Facebook login sends the Graph id and email from the profile.
        assertEquals("facebook 77 fay@player.example", login.get("method") + " " + login.get("fb_id") + " " + login.get("email"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(SharedData.getSingletonInstance(app).isLoggedIn());
    }
}

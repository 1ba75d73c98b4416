/*
 * Signs a user in, registers them, or asks for a password reset, either from an email and password
 * form or through Facebook login. The actionState field drives the screen: it picks the labels and
 * password visibility in updateViewsForAction and the server endpoint in both request methods. The
 * form button calls processPostRequest directly. The Facebook button goes through the SDK
 * callback, then a Graph "me" request for id, name and email, then loginWithRequestParams. A
 * successful login on either path passes the server JSON and user id to SharedData.setLoggedin and
 * finishes the activity, and failures end in a popup through SharedData.
 */
package com.cyvotix.kkcardsinfo.Tab02_ProfileData;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.AppConstants;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomButton;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextView;
import com.cyvotix.kkcardsinfo.Utils.SharedData;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends AppCompatActivity {

    MyCustomButton btnLoginRegister;
    EditText input_email;
    EditText input_password;
    TextInputLayout input_password_layout;
    MyCustomTextView tv_forgotPassword;
    LoginButton btnFacebookLogin;
    CallbackManager callbackManager;
    /**
     * Starts as LOGIN. onCreate switches it to REGISTER when the launching intent carries extra
     * "i" equal to 2, and the text link toggles it after that. processPostRequest reads it again
     * when the reply arrives, so a toggle between request and reply changes how the reply is
     * handled.
     */
    AppConstants.ActionState actionState = AppConstants.ActionState.LOGIN;


    /**
     * Receives the Facebook login outcome. It only runs because the button registers it with
     * callbackManager in onCreate and onActivityResult forwards results into that manager.
     */
    private FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            loginResult.getAccessToken();
            Profile.getCurrentProfile();
            // Trades the access token for the user's profile asynchronously. The fields set below
            // must include email, or the reply lacks it and onCompleted refuses the login.
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    try {
                        // A reply with no id throws here and lands in the JSONException branch,
                        // which only prints the trace and shows nothing to the user.
                        String fb_id = object.getString("id");
                        // Without the e-mail permission the profile has no "email"; "name" may be missing too.
                        String email_profile = object.optString("email", null);
                        String name_profile = object.optString("name", null);

                        // The server call needs an email. With none, the Facebook session is
                        // logged out and an email_trouble popup is shown, and no request is sent.
                        if (email_profile == null) {
                            cleanupAfterBadLogin(getResources().getString(R.string.email_trouble));
                        } else {
                            RequestParams params = new RequestParams();
                            // These params carry the method "facebook", the Facebook id and the
                            // email, with no password. A name is added only when the profile has
                            // one.
                            params.put("method", "facebook");
                            params.put("fb_id", fb_id);
                            params.put("email", email_profile);
                            if (name_profile != null) {
                                params.put("name", name_profile);
                            }
                            loginWithRequestParams(params);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        // A failed Graph request gives no object.
                        e.printStackTrace();
                        cleanupAfterBadLogin(getResources().getString(R.string.could_not_complete));
                    }
                }
            });
            Bundle parameters = new Bundle();
            // Graph returns only the fields asked for, so this list must name every key that
            // onCompleted reads.
            parameters.putString("fields", "id, name, email");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @Override
        public void onCancel() {
            // Clears the Facebook session so the next tap starts a fresh login.
            // cleanupAfterBadLogin then makes the same logOut call again.
            LoginManager.getInstance().logOut();
            cleanupAfterBadLogin(getResources().getString(R.string.fb_login_cancelled));
        }

        @Override
        public void onError(FacebookException e) {
            // The SDK's localized message becomes the popup body unchanged.
            cleanupAfterBadLogin(e.getLocalizedMessage());
        }
    };

    /**
     * Forwarding to callbackManager is what delivers the Facebook login screen's result to
     * callback. Without it, nothing would happen after the user signs in there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Shared failure path for the Facebook route. It ends the Facebook session so the button
     * returns to its logged-out state, then shows an error popup with the given text.
     */
    private void cleanupAfterBadLogin(String errorMessage) {
        LoginManager.getInstance().logOut();
        SharedData.getSingletonInstance(this).displayPopupMessage(getResources().getString(R.string.error), errorMessage);
    }


    /**
     * Posts the Facebook params to the register endpoint when actionState is REGISTER, and to the
     * login endpoint in any other state, including FORGOTPASSWORD. A progress dialog covers the
     * request. A reply with error 0 stores the user and finishes the activity; any other reply
     * turns the dialog into an error message.
     */
    private void loginWithRequestParams(RequestParams requestParams) {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.loading)
                .content(R.string.please_wait)
                .progress(true, 0)
                .build();
        // The dialog is shown only while the window has focus. This is why the dismiss on success
        // checks isShowing first.
        if (hasWindowFocus()) {
            dialog.show();
        }
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String url = AppConstants.ActionState.REGISTER == actionState
                ? "https://www.appserver.example/index.php/api/register"
                : "https://www.appserver.example/index.php/api/login";
        httpClient.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                    try {
                        final JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getInt("error") == 0) {
                            int user_id = jsonObject.getInt("user_id");
                            // Passes the full response text along with the id, so SharedData
                            // receives everything the server returned and not just the id.
                            SharedData.getSingletonInstance(AuthActivity.this).setLoggedin(true, response, user_id);
                            try {
                                // Any failure to dismiss is swallowed, so finish() still runs and
                                // the stored login is not lost to a dialog error.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (final IllegalArgumentException e) {
                                // Do nothing.
                            } catch (final Exception e) {
                                // Do nothing.
                            }

                            finish();
                        } else {
                            // A nonzero error keeps the dialog with could_not_connect, not the
                            // server's own message.
                            dialog.setTitle(R.string.error);
                            dialog.setContent(R.string.could_not_connect);
                        }
                    } catch (JSONException e) {
                        dialog.setTitle(R.string.error);
                        dialog.setContent(e.getLocalizedMessage());
                    }
                } catch (UnsupportedEncodingException e) {
                    dialog.setTitle(R.string.error);
                    dialog.setContent(e.getLocalizedMessage());
                    Log.e("KKAPP", e.getLocalizedMessage());
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("KKAPP", "login failed");
                // Failure, unlike the success path, dismisses the dialog and goes through
                // cleanupAfterBadLogin, so the Facebook session is logged out too.
                dialog.dismiss();
                cleanupAfterBadLogin(getResources().getString(R.string.could_not_connect));
            }
        });
    }

    /**
     * Only one of the three checks matches at a time. FORGOTPASSWORD hides the password field and
     * REGISTER and LOGIN show it again, so each state must set visibility itself rather than rely
     * on the previous one.
     */
    private void updateViewsForAction() {
        if (actionState == AppConstants.ActionState.FORGOTPASSWORD) {
            input_password_layout.setVisibility(View.GONE);
            btnLoginRegister.setText(R.string.RESET);
            tv_forgotPassword.setText(R.string.remember_back_login);
        }
        if (actionState == AppConstants.ActionState.REGISTER) {
            input_password_layout.setVisibility(View.VISIBLE);
            btnLoginRegister.setText(R.string.REGISTER);
            tv_forgotPassword.setText(R.string.have_account_login);
        }
        if (actionState == AppConstants.ActionState.LOGIN) {
            input_password_layout.setVisibility(View.VISIBLE);
            btnLoginRegister.setText(R.string.LOGIN);
            tv_forgotPassword.setText(R.string.forgotPassword);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab02_fragment_02login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The title is always LOGIN, whatever state the screen opens in.
            getSupportActionBar().setTitle("LOGIN");
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.nav_btn_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }


        // The SDK is initialised before the callback manager is created and before the login
        // button is looked up and configured.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        btnFacebookLogin = (LoginButton) findViewById(R.id.btnFacebookLogin);
        // The email permission lets the Graph request in callback return an email. Without it,
        // onCompleted takes the email_trouble path.
        btnFacebookLogin.setReadPermissions(Arrays.asList("public_profile", "email"));
        btnFacebookLogin.registerCallback(callbackManager, callback);

        input_password_layout = (TextInputLayout) findViewById(R.id.input_password_layout);
        input_email = (EditText) findViewById(R.id.input_email);
        input_password = (EditText) findViewById(R.id.input_password);
        input_email.setTextColor(Color.DKGRAY);
        input_password.setTextColor(Color.DKGRAY);

        btnLoginRegister = (MyCustomButton) findViewById(R.id.btn_login);
        btnLoginRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("KKAPP", "btnLoginRegister");
                String email_string = input_email.getText().toString();
                String password_string = input_password.getText().toString();
                // The field contents go to the request as typed, so empty strings are sent as they
                // are.
                processPostRequest(email_string, password_string);
            }
        });

        tv_forgotPassword = (MyCustomTextView) findViewById(R.id.tv_forgotPassword);
        tv_forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FORGOTPASSWORD and REGISTER both go back to LOGIN, and LOGIN goes to
                // FORGOTPASSWORD. After leaving REGISTER, the only way back to it is to reopen the
                // activity with extra "i" set to 2.
                if (actionState == AppConstants.ActionState.FORGOTPASSWORD) {
                    actionState = AppConstants.ActionState.LOGIN;
                } else if (actionState == AppConstants.ActionState.REGISTER) {
                    actionState = AppConstants.ActionState.LOGIN;
                } else if (actionState == AppConstants.ActionState.LOGIN) {
                    actionState = AppConstants.ActionState.FORGOTPASSWORD;
                }
                updateViewsForAction();
            }
        });
        // The default of 1 keeps LOGIN. A caller passing i=2 opens in REGISTER, and any other
        // value, such as 3, stays in LOGIN. updateViewsForAction then runs so the labels match the
        // starting state.
        int viewIndex = getIntent().getIntExtra("i", 1);
        if (viewIndex == 2) {
            actionState = AppConstants.ActionState.REGISTER;
        }
        updateViewsForAction();
    }

    /**
     * Handles the form button in all three states, sending the email under both "email" and
     * "user_email" next to the password. The URL ends in forgot_password for FORGOTPASSWORD,
     * register for REGISTER and login otherwise. For example, in REGISTER apiMethod stays "login"
     * and the whole URL is then replaced.
     */
    public void processPostRequest(String emailString, String passwordString) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        requestParams.put("password", passwordString);
        requestParams.put("email", emailString);
        requestParams.put("user_email", emailString);
        String apiMethod = "login";
        if (actionState == AppConstants.ActionState.FORGOTPASSWORD) {
            apiMethod = "forgot_password";
        }
        String url = "https://www.appserver.example/index.php/api/" + apiMethod;
        if (AppConstants.ActionState.REGISTER == actionState) {
            url = "https://www.appserver.example/index.php/api/register";
        }

        httpClient.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                    try {
                        final JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getInt("error") == 0) {
                            // A password reset answers with a message, not a user to log in.
                            if (actionState == AppConstants.ActionState.FORGOTPASSWORD) {
                                // Uses the server's errorMessage text as the success message when
                                // it is present, and action_successful otherwise. The activity
                                // stays open.
                                SharedData.getSingletonInstance(AuthActivity.this).displayPopupMessage(getResources().getString(R.string.Success), jsonObject.optString("errorMessage", getResources().getString(R.string.action_successful)));
                                return;
                            }
                            int user_id = jsonObject.getInt("user_id");
                            SharedData.getSingletonInstance(AuthActivity.this).setLoggedin(true, response, user_id);
                            finish();
                        } else {
                            // A nonzero error must come with errorMessage. If it is missing,
                            // getString throws and the JSONException branch shows
                            // could_not_complete instead.
                            String errorMessage = jsonObject.getString("errorMessage");
                            SharedData.getSingletonInstance(AuthActivity.this).displayPopupMessage(getResources().getString(R.string.error), errorMessage);
                        }
                    } catch (JSONException e) {
                        SharedData.getSingletonInstance(AuthActivity.this).displayPopupMessage(getResources().getString(R.string.error), getResources().getString(R.string.could_not_complete));
                    }
                } catch (UnsupportedEncodingException e) {
                    SharedData.getSingletonInstance(AuthActivity.this).displayPopupMessage(getResources().getString(R.string.error), e.getLocalizedMessage());
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every network or HTTP error becomes could_not_complete. Unlike the Facebook
                // path, there is no logout here and no dialog to dismiss.
                SharedData.getSingletonInstance(AuthActivity.this).displayPopupMessage(getResources().getString(R.string.error), getResources().getString(R.string.could_not_complete));
            }
        });
    }
}

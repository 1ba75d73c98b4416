/*
 * Splash screen that checks permissions, registers for push messaging, and then opens the section
 * screen, either from cached categories when offline or after downloading categories and paging
 * through cards. Control runs from onCreate to redoPermissionCheck, then to start, either directly
 * or through onRequestPermissionsResult. When online, start calls getOverView, which calls
 * fetch_cards, which calls itself once per page until the server reports no more and then calls
 * openApp. The page position (offset), the card HTTP client and the progress dialog are fields
 * shared across those recursive calls. The sync marker is kept in preferences. Every failure goes
 * to showError, whose Retry runs start again.
 */
package com.cyvotix.kkcardsinfo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyvotix.kkcardsinfo.Utils.AppPreference;
import com.cyvotix.kkcardsinfo.Utils.Database.CategoryObject;
import com.cyvotix.kkcardsinfo.Utils.GcmInitializer;
import com.cyvotix.kkcardsinfo.Utils.SharedData;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements GcmInitializer.GcmInitialiserCallBack {
    /**
     * Card-download client, created lazily in fetch_cards and reused for every page; the progress
     * dialog's cancel and dismiss listeners cancel all of its requests.
     */
    AsyncHttpClient client;
    /**
     * Progress dialog built on the first fetch_cards call; the field stays set after dismissal, so
     * later calls reuse it rather than building a new one.
     */
    MaterialDialog dialog;
    private Context mContext;
    private ProgressBar progressBar;
    /**
     * Index of the next card page to request. It grows by perPage after each page that reports
     * more, and is reset to 0 only after the last page, so a Retry after an error resumes at the
     * page that failed.
     */
    int offset = 0;
    /**
     * Page size sent in the card URL; with 250, successive pages start at offsets 0, 250, 500 and
     * so on.
     */
    int perPage = 250;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Clearing the translucent flag and asking the window to draw bar backgrounds is what lets
        // setStatusBarColor below take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Styling errors are swallowed so that a failure here never stops the splash from loading.
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Stable, fullscreen layout lets the content extend under the status bar.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            }
        }
        catch (Exception e){

        }

        setContentView(R.layout.activity_splash);

        mContext = this;
        // Loading can begin synchronously here, before progressBar is looked up below; offline
        // with cached categories, openApp runs while progressBar is still null, which is why
        // openApp checks it.
        redoPermissionCheck();

        // The token arrives later through onGcmInitialised, independent of the data loading
        // started above.
        new GcmInitializer(this, this).registerCloudMessagingClient();

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

    }

    /**
     * Hides the spinner and launches SelectSectionActivity; the splash itself is not finished
     * here.
     */
    private void openApp() {

        if(this.progressBar != null){
            this.progressBar.setVisibility(View.GONE);
        }

        Intent intent = new Intent(this,SelectSectionActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onGcmInitialised(String gcmRegistrationToken) {
        // Token is stored under the "GSM_ID" key before being submitted through SharedData.
        AppPreference.saveString(mContext, gcmRegistrationToken, "GSM_ID");
        SharedData.getSingletonInstance(mContext).submitPushNotificationKey(gcmRegistrationToken);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the options menu is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);

    }
    /**
     * Chooses the loading path. Offline with no cached categories shows a dialog whose Retry calls
     * start again. Offline with cached categories opens the app straight away. Online always
     * refreshes from the server.
     */
    private void start() {
        if (!SharedData.getSingletonInstance(getApplicationContext()).isNetworkAvailable()) {
            List<CategoryObject> categories =SharedData.getSingletonInstance(getApplicationContext()).datasource.getAllCategories();
            // A null list and an empty list are both treated as a first run that needs the
            // network.
            if (categories == null || categories.size() == 0) {
                try {
                    new MaterialDialog.Builder(this)
                            .title("No Connection")
                            .content("You need to have a working internet connection the first time you use this application.")
                            .positiveText("Retry").negativeText("Cancel")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    start();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                }
                            })
                            .show();
                }
                catch (Exception e){}
            }
            else{
                openApp();
            }
        }
        else{
            getOverView();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Fetches the category list. If the reply contains "categories", the categories are stored
     * along with the "category_ids" string as their sync value, and the card download follows. A
     * reply without that key ends the flow silently, with no dialog and no navigation.
     */
    private void getOverView(){
        Log.e("KKAPP", "getting overview");
        // This local client is separate from the field, so the dialog listeners in fetch_cards
        // cannot cancel this request.
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("http://www.appserver.example/index.php/api/fetch_offline_categories/", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String str = new String(responseBody, "UTF-8");
                    try{
                        JSONObject obj = new JSONObject(str);

                        if(obj.has("categories")){
                            try {
                                JSONArray categories = obj.getJSONArray("categories");
                                String lastSync = obj.getString("category_ids");

                                // Categories are saved before any cards are requested, so the card
                                // pages are stored after their categories.
                                SharedData.getSingletonInstance(getApplicationContext()).datasource.insertOrUpdateCategories(categories, lastSync);

                                fetch_cards();
                            } catch (JSONException e) {
                                showError("Error",e.getLocalizedMessage());
                            }
                        }
                    }catch (JSONException e){
                        showError("Error",e.getLocalizedMessage());
                    }

                }
                catch (UnsupportedEncodingException e){
                    showError("Error",e.getLocalizedMessage());
                }
            }

            @Override
            public void onRetry(int retryNumber){

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showError("Error",error.getLocalizedMessage());
            }
        });
    }

    /**
     * Requests one page of cards per call. A page reporting hasMore advances offset and calls this
     * method again from the success callback, so pages arrive strictly one after another. The
     * final page saves the new sync marker and opens the app.
     */
    protected void fetch_cards(){

        // Only the first page builds the dialog; later pages just update its text.
        if(dialog == null) {
            try {
                dialog = new MaterialDialog.Builder(this)
                        .title("Downloading Cards")
                        .content("Please wait...")
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                //Cancel the request here
                                if(client != null) {
                                    client.cancelAllRequests(true);
                                }
                            }
                        })
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if(client != null) {
                                    client.cancelAllRequests(true);
                                }

                            }
                        })
                        .show();
            } catch (Exception e) {}
        }

        int lastSync = AppPreference.getInt(this, "lastSync");
        // A stored -1 is sent as 0 in the URL.
        if(lastSync == -1){
            lastSync = 0;
        }

        Log.e("KKAPP","http://www.appserver.example/index.php/api/fetch_offline_cards/" + this.offset +"/"+perPage+"/"+lastSync);

        if(client == null) {
            client = new AsyncHttpClient();
        }
        // Path segments are offset/perPage/lastSync, e.g. the second page of a sync from 0 is
        // .../fetch_offline_cards/250/250/0; the POST carries no body.
        client.post("http://www.appserver.example/index.php/api/fetch_offline_cards/" + this.offset +"/"+perPage+"/"+lastSync, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    // "cards" is optional; a page without it still goes on to read the paging
                    // fields below.
                    if(response.has("cards")){

                        JSONArray cards = response.getJSONArray("cards");

                        Log.e("KKAPP", "Got the cards!");
                        SharedData.getSingletonInstance(getApplication()).datasource.insertOrUpdateCards(cards);
                    }


                    // getInt throws if any of these three keys is missing, which ends the sync in
                    // showError.
                    int hasMore = response.getInt("hasMore");
                    int total = response.getInt("total");
                    final int newLastSync = response.getInt("lastSync");
                    if (hasMore > 0) {

                        if (dialog != null) {
                            if (dialog.isShowing()) {

                                // The label shows the offset of the page just stored, capped at
                                // total. For example, offset 250 with total 300 reads "250 / 300",
                                // and offset 500 with total 300 reads "300 / 300".
                                if (offset > total) {
                                    dialog.setContent("Please wait... (" + total + " / " + total + ")");
                                } else {
                                    dialog.setContent("Please wait... (" + offset + " / " + total + ")");
                                }
                            }
                        }

                        Log.e("KKAPP", "hasmore = more than 1");
                        offset = offset + perPage;
                        fetch_cards();
                    } else {
                        // Resetting here means the next full sync begins again from the first
                        // page.
                        offset = 0;

                        if (dialog != null) {
                            // Dismissing fires the dismiss listener, which cancels every request
                            // on client; the response being handled has already arrived.
                            dialog.dismiss();
                        }

                        // The marker is saved only after the last page, so an interrupted sync
                        // sends the previous marker again on the next run.
                        AppPreference.saveInt(getApplication(), newLastSync, "lastSync");

                        openApp();
                    }
                } catch (JSONException e) {
                    showError("Error", e.getLocalizedMessage());
                }
                catch (Exception e) {
                    showError("Error",e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
                // Both failure overloads (JSON error body and plain string body) lead to the same
                // Retry/Cancel dialog.
                showError("Error",throwable.getLocalizedMessage());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
                showError("Error",throwable.getLocalizedMessage());
            }
        });
    }

    /**
     * Retry restarts from start, so categories are fetched again and card paging continues from
     * the current offset; Cancel does nothing and leaves the splash on screen.
     */
    private void showError(String title, String message){
        try {
            new MaterialDialog.Builder(this)
                    .title(title)
                    .content(message)
                    .positiveText("Retry").negativeText("Cancel")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction
                                which) {
                            start();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                        }
                    })
                    .show();
        }
        catch (Exception e){}
    }

    /**
     * If any of the six permissions is missing, all six are requested under code 101. Loading starts
     * once only the first result (coarse location) is granted, or at once if the request throws.
     */
    private void redoPermissionCheck() {

        // Each of the six permissions is checked separately; a single one missing triggers the
        // request for all six.
        int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int internetPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED
                || internetPermission != PackageManager.PERMISSION_GRANTED
                || writePermission != PackageManager.PERMISSION_GRANTED
                || readPermission != PackageManager.PERMISSION_GRANTED
                || fineLocationPermission != PackageManager.PERMISSION_GRANTED
                || cameraPermission != PackageManager.PERMISSION_GRANTED) {

            try {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA
                }, 101);
            }
            catch (Exception e){
                // If the request itself throws, loading proceeds without any permission result.
                start();
            }
        } else {
            // The "finish" preference works as a one-shot signal: it is cleared and the splash
            // closes instead of loading.
            if(AppPreference.getBoolean(mContext, "finish")){
                AppPreference.saveBoolean(mContext, false, "finish");
                finish();
            }
            else{
                start();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        // A null or empty result array, as delivered when the request is interrupted, is ignored,
        // and neither loading nor a dialog follows.
        if (grantResults == null) {
            return;
        }
        if (grantResults.length == 0) {
            return;
        }
        if (requestCode == 101) {
            // Only the first entry, coarse location, decides the outcome; the other five may be
            // denied and loading still starts.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if(AppPreference.getBoolean(mContext, "finish")){
                    AppPreference.saveBoolean(mContext, false, "finish");
                    finish();
                }
                else{
                    start();
                }
            }
            else {
                try {
                    new AlertDialog.Builder(this)
                            .setTitle("Permission")
                            .setMessage("This application needs access to certain settings. Please Press Allow to continue.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Yes repeats the check, which requests the permissions again
                                    // while any of them is still missing.
                                    redoPermissionCheck();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // No closes the splash without loading anything.
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                catch (Exception e){}
            }
        }

    }

}

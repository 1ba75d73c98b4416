/*
 * Holds app-wide helpers behind a lazily created singleton: a shared context, a database source
 * opened once, login state kept in AppPreference, grid column counts, popup dialogs and a set of
 * form POST calls to the deck server. Every server call first checks connectivity through
 * isNetworkAvailable, then posts parameters with AsyncHttpClient and reads a JSON reply whose
 * integer "error" field is 0 on success. Most deck and card actions show a success or error popup
 * through displayPopupMessage and, on success, call touch. touch stores the whole reply as the
 * cached user object and user id, then broadcasts "touchNotificationEvent". getUser, getDeckArray
 * and getDeckStringsArray read decks back from that cached object, and getSingletonInstance must
 * run before any other method because all of them use the static context it sets.
 */
package com.cyvotix.kkcardsinfo.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.Database.DatabaseDataSource;
import com.cyvotix.kkcardsinfo.Utils.objects.DeckInfo;
import com.cyvotix.kkcardsinfo.Utils.objects.UserObject;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedData {
	
	/**
	 * Static context replaced on each getSingletonInstance call, so dialogs, toasts, preferences,
	 * Picasso and the connectivity check use whichever context asked last; it stays null until the
	 * first call.
	 */
	private static Context mContext;
	/**
	 * Created and opened once, with the context given to the first getSingletonInstance call;
	 * later calls reuse it without reopening, even when they pass a different context.
	 */
	public static DatabaseDataSource datasource;
	private static SharedData singletonInstance;

    /**
     * Private so that instances come only from getSingletonInstance.
     */
    private SharedData(){}
    /**
     * Builds the instance and opens the database only on the first call, but reassigns mContext on
     * every call; the internal getSingletonInstance(mContext) calls below just store the same
     * context again.
     */
    public static SharedData getSingletonInstance(Context context) {
        if (singletonInstance == null) {
            singletonInstance = new SharedData();
            datasource = new DatabaseDataSource(context);
            datasource.open();
        }
        // Set outside the null check, so a later caller's context replaces the first one while the
        // instance and datasource stay the same.
        mContext = context;
        return singletonInstance;
    }
    
    /**
     * Fetches an advertisement for the given section and, when the reply has error 0, shows a
     * dialog with the image and Open and Close buttons. Returns silently when offline; request
     * failures, nonzero error values and bad JSON are only logged, so the user sees nothing in
     * those cases.
     */
    public void getAdvertisement(String section) {
    	
    	if (!getSingletonInstance(mContext).isNetworkAvailable()) {
			return;
		}
    	
    	// A new client per call; the post is asynchronous, so this method returns before any
    	// callback runs.
    	AsyncHttpClient client = new AsyncHttpClient();
    	RequestParams params = new RequestParams();
		params.put("section", section);
		
		String url = "https://www.deckapp.example/index.php/api/fetch_ad";
		
		client.post(url, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.e("KKAPP", "failed " +  error.getLocalizedMessage());
			}

			@Override
			public void onRetry(int retryNo) {
				
			}

			@Override
			public void onStart() {
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				
				try {
					 
    				String str = new String(responseBody, "UTF-8");
    				
    				try {
    					 
		    			JSONObject json = new JSONObject(str);
		    			// getInt throws JSONException when "error" is absent or not numeric, which
		    			// lands in the catch below and is only logged.
		    			int errorid = json.getInt("error");
    			    			
						if (errorid==0) {
							
							// All three fields are read before the dialog is built, so a reply
							// missing any of them shows no dialog at all.
							final String img = json.getString("img");
							final String img_xl = json.getString("img_xl");
							final String link = json.getString("link");
							
							 View customView ;
				    		 // Any exception while building the dialog or loading the image,
				    		 // including a ClassCastException if iv_ad is not an ImageView, is
				    		 // caught here and dropped.
				    		 try{
				    			 customView = new MaterialDialog.Builder(mContext)
				                 .customView(R.layout.popup_advertisement, false)
				                 .positiveText(R.string.msg_open)
				                 .negativeText(R.string.msg_close)
				                 .onPositive(new MaterialDialog.SingleButtonCallback() {
				                     @Override
				                     public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
				                    	 // The link is parsed with java.net.URL first, so a
				                    	 // malformed value shows an error popup instead of
				                    	 // starting the browser intent; the URL object itself is
				                    	 // discarded.
				                    	 try{
				                    		 Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				                    		 // validates the link before opening it
				                    		 new URL(link);
			                    		     browserIntent.setData(Uri.parse(link));
			                    		     mContext.startActivity(browserIntent);
				                    	 }catch(MalformedURLException e) {
					                		 displayPopupMessage("Error", e.getLocalizedMessage());
					       	           } 
				                     }
				                 })
				                 .onNegative(new MaterialDialog.SingleButtonCallback() {
				                     @Override
				                     public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
				                    	 
				                     }
				                 })
				                 .show()
				                 .getCustomView();
				    			 
				    			 // show() returns the dialog, and getCustomView gives the inflated
				    			 // popup_advertisement layout, whose iv_ad view is cast to
				    			 // ImageView for Picasso.
				    			 View view = customView.findViewById(R.id.iv_ad);
				    			 
				    			 // The isTab boolean resource picks the larger img_xl on tablets
				    			 // and img otherwise; fit() scales the download to the ImageView's
				    			 // measured size.
				    			 if (mContext.getResources().getBoolean(R.bool.isTab)){
				    				 
				    				 if (mContext!=null) {
				    					 
				    					 Picasso.with(mContext).load(img_xl)
													.fit()
													.into((ImageView) view);

				    				 }
				    				 
				    			 }else{
				    				 
				    				 if (mContext!=null) {
				    					 
				    					 Picasso.with(mContext).load(img)
													.fit()
													.into((ImageView) view);

				    				 }
				    				 
				    			 }
				    			 
				    		 }catch(Exception e){

				    		 }
			                
						}else{
							
							Log.e("KKAPP", "From server");
						}
    			    	
						
		    		} catch (JSONException e) {
		    			
		    			Log.e("KKAPP", "Error parsing data " + e.toString());
		    		}
    				
    				
    		    } catch (UnsupportedEncodingException e) {
    		    	Log.e("KKAPP", e.getLocalizedMessage());
    		    }
				
			}
    	 
         });
    	
    }
    
    /**
     * Reports a view of the given ebook to the server; success is ignored and failure only logged,
     * and nothing is sent when offline.
     */
    public void ebook_viewed(int ebook_id) {
    	
    	if (!getSingletonInstance(mContext).isNetworkAvailable()) {
			return;
		}
    	
    	AsyncHttpClient client = new AsyncHttpClient();
    	RequestParams params = new RequestParams();
		params.put("ebook_id", ebook_id);
		
		String url = "https://www.deckapp.example/index.php/api/ebook_view";
		
		client.post(url, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.e("KKAPP", "failed " +  error.getLocalizedMessage());
			}

			@Override
			public void onRetry(int retryNo) {
				
			}

			@Override
			public void onStart() {
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				

				
			}
     	 
	         });
    	
    }
    
    /**
     * Blanks the stored filter preferences attr_0 through attr_50, 51 keys in all, by saving an
     * empty string under each rather than removing them.
     */
    public void clearCardFilters(){
    	
    	for(int i =0; i<=50; i++){
    		
    		AppPreference.saveString(mContext, "", "attr_"+i);
    	}
    	
    }

	/**
	 * Returns the grid column count for the single-item layout: portrait gives 2 on tablets and 1
	 * on phones, landscape gives 3 on tablets and 2 on phones, and any other orientation value,
	 * such as ORIENTATION_UNDEFINED, gives 2 through the default case.
	 */
	public int get_columns(int orientation, Resources res){
		
		// Starting value kept only by the portrait phone case, which never changes it.
		int columns = 1;

		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			Log.e("KKAPP", "Portrait - onChange");
			if (res.getBoolean(R.bool.isTab)) columns = 2;	      
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			Log.e("KKAPP", "Landscape - onChange");
			
			if (res.getBoolean(R.bool.isTab)) {
				
				columns = 3;
				
			}else{
				
				columns = 2;
			}
				
		    break;
		default:
			columns=2;
			break;
		}
		
		Log.e("KKAPP", " - onChange"+ columns);
		return columns;
	
	}
	
	/**
	 * Returns the denser column count for multi-item grids: portrait gives 4 on tablets and 3 on
	 * phones, and landscape gives 6 on tablets. Landscape on a phone has no else branch and there
	 * is no default case, so both keep the starting value 5; for example a phone rotated to
	 * landscape yields 5, one more than a tablet in portrait.
	 */
	public int get_columns_multiple(int orientation, Resources res){
				
		int columns = 5;

		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			Log.e("KKAPP", "Portrait - onChange");
			
			if (res.getBoolean(R.bool.isTab)) {
				
				columns = 4;
				
			}else{
				
				columns = 3;
			}
				      
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			Log.e("KKAPP", "Landscape - onChange");
			
			if (res.getBoolean(R.bool.isTab)) {
				
				columns = 6;
				
			}
				
		    break;		
		}
		
		Log.e("KKAPP", " - onChange "+ columns);
		return columns;
	
	}
	
	/**
	 * Shows a short toast naming the density bucket for LOW, MEDIUM, HIGH and XHIGH; any other
	 * densityDpi value, such as DENSITY_XXHIGH, shows nothing.
	 */
	public void displayResourceSize(int densityDpi){
		
		switch(densityDpi){
        
		case DisplayMetrics.DENSITY_LOW:
			Toast.makeText(mContext, "LDPI", Toast.LENGTH_SHORT).show(); break;
			
		case DisplayMetrics.DENSITY_MEDIUM:
			Toast.makeText(mContext, "MDPI", Toast.LENGTH_SHORT).show(); break;
			
		case DisplayMetrics.DENSITY_HIGH:
			Toast.makeText(mContext, "HDPI", Toast.LENGTH_SHORT).show(); break;
			
		case DisplayMetrics.DENSITY_XHIGH:
			Toast.makeText(mContext, "XHDPI", Toast.LENGTH_SHORT).show(); break;
        
          
        }

	}
	
	/**
	 * Last popup built by displayPopupMessage, kept so that a new popup is not stacked over one
	 * still on screen.
	 */
	MaterialDialog dialog;
	/**
	 * Shows a light-themed popup with the launcher icon and an OK button. A new dialog is built
	 * only when none exists yet or the previous one is no longer showing; while one is visible,
	 * the new title and message are dropped rather than queued. Does nothing when mContext is
	 * null, and a NullPointerException while building is logged instead of thrown.
	 */
	public void displayPopupMessage(String title, String msg){
		
		if (mContext!=null) {
			
			try {
				
				if (dialog==null) {

					dialog = new MaterialDialog.Builder(mContext)
					.title(title)
					.theme(Theme.LIGHT)
					.content(msg)
					.icon(mContext.getResources().getDrawable(R.mipmap.ic_launcher))
	                .positiveText(R.string.msg_ok)
					.show();

				}else if (!dialog.isShowing()){

					dialog = new MaterialDialog.Builder(mContext)
					.title(title)
					.theme(Theme.LIGHT)
					.content(msg)
					.icon(mContext.getResources().getDrawable(R.mipmap.ic_launcher))
	                .positiveText(R.string.msg_ok)
					.show();

				}

			} catch (NullPointerException e) {
				
				Log.e("KKAPP", e.getLocalizedMessage());
								 
			}
			
		}
		
	}

	/**
	 * Reads the id that setLoggedin writes under USER_ID; after logout it holds 0.
	 */
	public int getUserId() {  return AppPreference.getInt(mContext, "USER_ID"); }
	/**
	 * Builds a UserObject from the JSON string saved under USER_OBJECT, which touch fills with the
	 * full server reply; returns null when the preference lookup gives null.
	 */
	public UserObject getUser() {  

		UserObject uo = null;
		String json = AppPreference.getString(mContext, "USER_OBJECT");
		
		if (json!=null){

			uo = new UserObject(json);

		}

		return uo;
	
	}
	
	public boolean isLoggedIn(){
		
		return AppPreference.getBoolean(mContext, "LOGGED_IN");
		
	}
	
	/**
	 * Stores the login flag, and on login also the user JSON and id. Logging out sets the flag to
	 * false and the id to 0 but leaves the stored USER_OBJECT string in place, so getUser can
	 * still build an object from it afterwards.
	 */
	public void setLoggedin(boolean loggedin, String userobject, int userid){
		
		AppPreference.saveBoolean(mContext, loggedin, "LOGGED_IN");
		
		if (loggedin) {
			
			AppPreference.saveString(mContext, userobject, "USER_OBJECT");
			AppPreference.saveInt(mContext, userid, "USER_ID");
			
		}else{
			
			AppPreference.saveInt(mContext, 0, "USER_ID");
		}
		
	}
	
	/**
	 * Refreshes the session: posts the user id and the stored push token, and on error 0 treats
	 * the whole reply as the user object, saving it with its user_id and marking the user logged
	 * in. It then broadcasts touchNotificationEvent through LocalBroadcastManager so in-app
	 * listeners can reload. The deck and card actions below call this after success to pull the
	 * updated decks.
	 */
	public void touch(){
		
		if (!getSingletonInstance(mContext).isNetworkAvailable()) {
			return;
		}
    	
    	AsyncHttpClient client = new AsyncHttpClient();
    	RequestParams params = new RequestParams();
		params.put("user_id", getUserId());
		params.put("push_token", getPushToken());
		params.put("push_device", "ANDROID");
		
		Log.e("KKAPP", "user_id " + getUserId());
		
		String url = "https://www.deckapp.example/index.php/api/touch";
		client.post(url, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				
				Log.e("KKAPP", "touch failed " +  error.getLocalizedMessage());
			}

			@Override
			public void onRetry(int retryNo) {
				
			}

			@Override
			public void onStart() {
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				
				try {
					 
    				String str = new String(responseBody, "UTF-8");
    				
    				try {
    					 
		    			JSONObject json = new JSONObject(str);
		    			int errorid = json.getInt("error");
		    			
						if (errorid==0) {
							
							int userid = json.getInt("user_id");
							// The raw reply string str is saved rather than the parsed object, so
							// getUser reparses it later; the server's user_id replaces whatever id
							// was sent.
							getSingletonInstance(mContext).setLoggedin(true, str, userid);
							Log.e("KKAPP", "touch was completed in request!!!");
							// Sent only after the preferences are written, so receivers that call
							// getUser or getDeckArray see the new data.
							Intent touchEvent = new Intent("touchNotificationEvent");
		    		        LocalBroadcastManager.getInstance(mContext).sendBroadcast(touchEvent); 
							
							
						}else{
							
							Log.e("KKAPP", "From server");
						}
    			    	
						
		    		} catch (JSONException e) {
		    			
		    			Log.e("KKAPP", "Error parsing data " + e.toString());
		    		}
    				
    				
    		    } catch (UnsupportedEncodingException e) {
    		    	Log.e("KKAPP", e.getLocalizedMessage());
    		    }
				
			}
     	 
     });
		
	}
	
	/**
	 * Push token stored under GSM_ID; touch sends this stored value, while
	 * submitPushNotificationKey sends the token passed to it.
	 */
	public String getPushToken(){  return  AppPreference.getString(mContext, "GSM_ID"); }
	
	/**
	 * Sends a push token with the current user id; returns silently when offline, and any
	 * exception while setting up the request is caught and dropped, so callers get no signal
	 * either way. The token is not written to GSM_ID here.
	 */
	public void submitPushNotificationKey(String token){
		
		if (!getSingletonInstance(mContext).isNetworkAvailable()) {
			return;
		}
		
		try {
			
			AsyncHttpClient client = new AsyncHttpClient();
	    	RequestParams params = new RequestParams();
			params.put("user_id", getUserId());
			params.put("push_token", token);
			params.put("push_device", "ANDROID");
			
			Log.e("KKAPP", "user_id " + getUserId());
						
			String url = "https://www.deckapp.example/index.php/api/pushtoken";
			client.post(url, params, new AsyncHttpResponseHandler(){

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					
					Log.e("KKAPP", "token failed " +  error.getLocalizedMessage());
				}

				@Override
				public void onRetry(int retryNo) {
					
				}

				@Override
				public void onStart() {
					
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					
					Log.e("KKAPP", "token saved");
					
				}
		
				});
			
		    } catch (Exception e) {
		       
		    }
		
	}
	
	/**
	 * Asks the server to create a deck with this name for the current user. Like the other user
	 * actions below, it shows a no-connection popup instead of posting when offline, shows a
	 * success popup and calls touch on error 0, and shows the generic could_not_complete popup on
	 * request failure, a nonzero error or unparseable JSON.
	 */
	public void createNewDeck(String name){
		
		if (!getSingletonInstance(mContext).isNetworkAvailable()) {			
			getSingletonInstance(mContext).displayPopupMessage("No Internet Connection" , "This section requires an active internet connection.");			
			return;
		}
		
    	AsyncHttpClient client = new AsyncHttpClient();
    	RequestParams params = new RequestParams();
		params.put("user_id", getUserId());
		params.put("deck_name", name);
		
		String url = "https://www.deckapp.example/index.php/api/create_deck";		
		client.post(url, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Connection errors and error status codes both end here and get the same generic
				// message, with no retry.
				displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
				
			}

			@Override
			public void onRetry(int retryNo) {
				
				
			}

			@Override
			public void onStart() {
				
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					 
    				String response = new String(responseBody, "UTF-8");
    				
    				try {
    					 
		    			JSONObject jsonObject = new JSONObject(response);
		    			int errorid = jsonObject.getInt("error");
		    			
						if (errorid==0) {
							
							// The success popup comes first; touch then runs its own request, and
							// its broadcast marks when the refreshed decks are stored.
							displayPopupMessage(mContext.getResources().getString(R.string.Success), mContext.getResources().getString(R.string.action_successful));
							touch();
						
						}else{
							
							displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
							
						}
    			    	
						
		    		} catch (JSONException e) {
		    			
		    			displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
		    		}
    				
    				
    		    } catch (UnsupportedEncodingException e) {
    		       // Only this branch shows the exception's own message instead of the generic
    		       // text.
    		       displayPopupMessage(mContext.getResources().getString(R.string.error), e.getLocalizedMessage());
    		    }
				
			}
     	 
     });
		
	}
	
	/**
	 * Adds a deck shared by someone else, identified by its share code, to the current user's
	 * decks; offline check, popups and touch refresh work as in createNewDeck.
	 */
	public void addDeckByID(String code){
		
		if (!getSingletonInstance(mContext).isNetworkAvailable()) {
			getSingletonInstance(mContext).displayPopupMessage("No Internet Connection" , "This section requires an active internet connection.");			
			return;
		}
		
    	AsyncHttpClient client = new AsyncHttpClient();
    	RequestParams params = new RequestParams();
		params.put("user_id", getUserId());
		params.put("share_code", code);
		
		String url = "https://www.deckapp.example/index.php/api/add_deck_from_share";
		client.post(url, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
				
			}

			@Override
			public void onRetry(int retryNo) {
				
				
			}

			@Override
			public void onStart() {
				
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					 
    				String response = new String(responseBody, "UTF-8");
    				
    				try {
    					 
		    			JSONObject jsonObject = new JSONObject(response);
		    			int errorid = jsonObject.getInt("error");
		    			
						if (errorid==0) {
							
							displayPopupMessage(mContext.getResources().getString(R.string.Success), mContext.getResources().getString(R.string.action_successful));
							touch();
						
						}else{
							
							displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
							
						}
    			    	
						
		    		} catch (JSONException e) {
		    			
		    			displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
		    		}
    				
    				
    		    } catch (UnsupportedEncodingException e) {
    		       displayPopupMessage(mContext.getResources().getString(R.string.error), e.getLocalizedMessage());
    		    }
				
			}
     	 
     });
		
	}
	
	/**
	 * Posts a card identifier string for the current user to add_card; the handling matches
	 * createNewDeck.
	 */
	public void addCard(String cardIdentifier){
		
		if (!getSingletonInstance(mContext).isNetworkAvailable()) {
			getSingletonInstance(mContext).displayPopupMessage("No Internet Connection" , "This section requires an active internet connection.");			
			return;
		}
		
    	AsyncHttpClient client = new AsyncHttpClient();
    	RequestParams params = new RequestParams();
		params.put("user_id", getUserId());
		params.put("card_identifier", cardIdentifier);
		
		String url = "https://www.deckapp.example/index.php/api/add_card";
		client.post(url, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
				
			}

			@Override
			public void onRetry(int retryNo) {
				
				
			}

			@Override
			public void onStart() {
				
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					 
    				String response = new String(responseBody, "UTF-8");
    				
    				try {
    					 
		    			JSONObject jsonObject = new JSONObject(response);
		    			int errorid = jsonObject.getInt("error");
		    			
						if (errorid==0) {
							
							displayPopupMessage(mContext.getResources().getString(R.string.Success), mContext.getResources().getString(R.string.action_successful));
							touch();
						
						}else{
							
							displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
							
						}
    			    	
						
		    		} catch (JSONException e) {
		    			
		    			displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
		    		}
    				
    				
    		    } catch (UnsupportedEncodingException e) {
    		       displayPopupMessage(mContext.getResources().getString(R.string.error), e.getLocalizedMessage());
    		    }
				
			}
     	 
     });
		
	}
	
	/**
	 * Deletes a deck by numeric id for the current user; on success touch refreshes the cached
	 * user object, so getDeckArray reflects the deletion once that refresh completes.
	 */
	public void delete_deck(int deckid){
		
		if (!getSingletonInstance(mContext).isNetworkAvailable()) {
			getSingletonInstance(mContext).displayPopupMessage("No Internet Connection" , "This section requires an active internet connection.");			
			return;
		}
		
    	AsyncHttpClient client = new AsyncHttpClient();
    	RequestParams params = new RequestParams();
		params.put("user_id", getUserId());
		params.put("deck_id", deckid);
		
		String url = "https://www.deckapp.example/index.php/api/delete_deck";
		client.post(url, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
				
			}

			@Override
			public void onRetry(int retryNo) {
				
				
			}

			@Override
			public void onStart() {
				
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					 
    				String response = new String(responseBody, "UTF-8");
    				
    				try {
    					 
		    			JSONObject jsonObject = new JSONObject(response);
		    			int errorid = jsonObject.getInt("error");
		    			
						if (errorid==0) {
							
							displayPopupMessage(mContext.getResources().getString(R.string.Success), mContext.getResources().getString(R.string.action_successful));
							touch();
						
						}else{
							
							displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
							
						}
    			    	
						
		    		} catch (JSONException e) {
		    			
		    			displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
		    		}
    				
    				
    		    } catch (UnsupportedEncodingException e) {
    		       displayPopupMessage(mContext.getResources().getString(R.string.error), e.getLocalizedMessage());
    		    }
				
			}
     	 
     });
		
	}
	
	/**
	 * Deletes a card by numeric id for the current user; the handling matches createNewDeck.
	 */
	public void deleteCard(int cardId){
		
		if (!getSingletonInstance(mContext).isNetworkAvailable()) {
			getSingletonInstance(mContext).displayPopupMessage("No Internet Connection" , "This section requires an active internet connection.");			
			return;
		}
		
    	AsyncHttpClient client = new AsyncHttpClient();
    	RequestParams params = new RequestParams();
		params.put("user_id", getUserId());
		params.put("card_id", cardId);
		
		String url = "https://www.deckapp.example/index.php/api/delete_card";
		client.post(url, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
				
			}

			@Override
			public void onRetry(int retryNo) {
				
				
			}

			@Override
			public void onStart() {
				
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					 
    				String response = new String(responseBody, "UTF-8");
    				
    				try {
    					 
		    			JSONObject jsonObject = new JSONObject(response);
		    			int errorid = jsonObject.getInt("error");
		    			
						if (errorid==0) {
							
							displayPopupMessage(mContext.getResources().getString(R.string.Success), mContext.getResources().getString(R.string.action_successful));
							touch();
						
						}else{
							
							displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
							
						}
    			    	
						
		    		} catch (JSONException e) {
		    			
		    			displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
		    		}
    				
    				
    		    } catch (UnsupportedEncodingException e) {
    		       displayPopupMessage(mContext.getResources().getString(R.string.error), e.getLocalizedMessage());
    		    }
				
			}
     	 
     });
		
	}
	
	/**
	 * Adds the given number of copies of a card to a deck addressed by its name rather than its
	 * id; getDeckStringsArray supplies names from the cached decks in the same form.
	 */
	public void addCardToDeckByDeckName(String deckName, int cardId, int copies){
		
		if (!getSingletonInstance(mContext).isNetworkAvailable()) {
			getSingletonInstance(mContext).displayPopupMessage("No Internet Connection" , "This section requires an active internet connection.");			
			return;
		}
		
    	AsyncHttpClient client = new AsyncHttpClient();
    	RequestParams params = new RequestParams();
		params.put("user_id", getUserId());
		params.put("deck_name", deckName);
		params.put("card_id", cardId);
		params.put("copies", copies);
		
		String url = "https://www.deckapp.example/index.php/api/add_card_to_deck_by_name";
		client.post(url, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
				
			}

			@Override
			public void onRetry(int retryNo) {
				
				
			}

			@Override
			public void onStart() {
				
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					 
    				String response = new String(responseBody, "UTF-8");
    				
    				try {
    					 
		    			JSONObject jsonObject = new JSONObject(response);
		    			int errorid = jsonObject.getInt("error");
		    			
						if (errorid==0) {
							
							displayPopupMessage(mContext.getResources().getString(R.string.Success), mContext.getResources().getString(R.string.action_successful));
							touch();
						
						}else{
							
							displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
							
						}
    			    	
						
		    		} catch (JSONException e) {
		    			
		    			displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
		    		}
    				
    				
    		    } catch (UnsupportedEncodingException e) {
    		       displayPopupMessage(mContext.getResources().getString(R.string.error), e.getLocalizedMessage());
    		    }
				
			}
     	 
     });
		
	}
	
	/**
	 * Shares the named deck with the user whose id is userto; the handling matches createNewDeck.
	 */
	public void share_deck_to_friend(String deckName, int userto){
		
		if (!getSingletonInstance(mContext).isNetworkAvailable()) {
			getSingletonInstance(mContext).displayPopupMessage("No Internet Connection" , "This section requires an active internet connection.");			
			return;
		}
		
    	AsyncHttpClient client = new AsyncHttpClient();
    	RequestParams params = new RequestParams();
		params.put("user_id", getUserId());
		params.put("deck_name", deckName);
		params.put("user_to", userto);
		
		String url = "https://www.deckapp.example/index.php/api/share_deck_to_friend";
		client.post(url, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
				
			}

			@Override
			public void onRetry(int retryNo) {
				
				
			}

			@Override
			public void onStart() {
				
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					 
    				String response = new String(responseBody, "UTF-8");
    				
    				try {
    					 
		    			JSONObject jsonObject = new JSONObject(response);
		    			int errorid = jsonObject.getInt("error");
		    			
						if (errorid==0) {
							
							displayPopupMessage(mContext.getResources().getString(R.string.Success), mContext.getResources().getString(R.string.action_successful));
							touch();
						
						}else{
							
							displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
							
						}
    			    	
						
		    		} catch (JSONException e) {
		    			
		    			displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
		    		}
    				
    				
    		    } catch (UnsupportedEncodingException e) {
    		       displayPopupMessage(mContext.getResources().getString(R.string.error), e.getLocalizedMessage());
    		    }
				
			}
     	 
     });
		
	}
	
	/**
	 * Invites a friend by email address; offline handling, success popup and touch refresh match
	 * createNewDeck.
	 */
	public void inviteFriendByEmail(String email){
			
		if (!getSingletonInstance(mContext).isNetworkAvailable()) {
			getSingletonInstance(mContext).displayPopupMessage("No Internet Connection" , "This section requires an active internet connection.");			
			return;
		}
		
    	AsyncHttpClient client = new AsyncHttpClient();
    	RequestParams params = new RequestParams();
		params.put("user_id", getUserId());
		params.put("email", email);
		
		String url = "https://www.deckapp.example/index.php/api/invite_friend_by_email";
		client.post(url, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
				
			}

			@Override
			public void onRetry(int retryNo) {
				
				
			}

			@Override
			public void onStart() {
				
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					 
    				String response = new String(responseBody, "UTF-8");
    				
    				try {
    					 
		    			JSONObject jsonObject = new JSONObject(response);
		    			int errorid = jsonObject.getInt("error");
		    			
						if (errorid==0) {
							
							displayPopupMessage(mContext.getResources().getString(R.string.Success), mContext.getResources().getString(R.string.action_successful));
							touch();
						
						}else{
							
							// Unlike the other actions, a nonzero error shows the server's
							// errorMessage text; if that field is missing, getString throws and
							// the catch below shows the generic message instead.
							String errorMessage = jsonObject.getString("errorMessage");
                            displayPopupMessage(mContext.getResources().getString(R.string.error), errorMessage);
							
						}
    			    	
						
		    		} catch (JSONException e) {
		    			
		    			displayPopupMessage(mContext.getResources().getString(R.string.error), mContext.getResources().getString(R.string.could_not_complete));
		    		}
    				
    				
    		    } catch (UnsupportedEncodingException e) {
    		       displayPopupMessage(mContext.getResources().getString(R.string.error), e.getLocalizedMessage());
    		    }
				
			}
     	 
     });
		
			
		
	}

	/**
	 * Turns the decks array of the cached user object into DeckInfo items in the stored order; an
	 * entry that fails to parse is logged and skipped, so the list can be shorter than the array.
	 * Requires a stored user object, because uo.decks is read directly.
	 */
	public List<DeckInfo> getDeckArray(){
		
		UserObject uo = getUser();
		List<DeckInfo> decksAL = new ArrayList<DeckInfo>();
	    
    	for(int i=0;i<uo.decks.length();i++){
	    	
    		try {
				
	    		JSONObject jObj = uo.decks.getJSONObject(i);
	    		DeckInfo di = new DeckInfo(jObj);
	    		decksAL.add(di);
	    		
	    	} catch (JSONException e) {
				
	    		Log.e("JSON Parser", "Error parsing data " + e.toString());
			}
	        
	    }
    	
    	return decksAL;
		
	}
	
	/**
	 * Returns deck names in the same order as getDeckArray, suited to list dialogs and name-based
	 * calls such as addCardToDeckByDeckName; an empty deck list gives an empty array.
	 */
	public String[] getDeckStringsArray(){
		
		List<DeckInfo> decks = getDeckArray();
		String[] str_array = new String[decks.size()];
		
		for(int i=0; i < decks.size(); i++){
			
			 str_array[i] = decks.get(i).deck_name;
		
		}
		
		return str_array;
		
	}
	
	/**
	 * True only when ConnectivityManager reports an active network that is connected; every server
	 * call above checks it first, and it reads mContext, so getSingletonInstance must have run.
	 */
	public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
	
}

/*
 * Shows one card's detail screen. newInstance packs a CardInfo into the arguments, and
 * onCreateView reads it back, binds the views, loads the card and series images with Picasso, then
 * calls fetch_card. fetch_card posts the card id to a web service and fills the title, subtitle,
 * description, attribute grid and ribbon from the JSON reply, behind a progress dialog. When the
 * user is logged in, the action_card menu item opens chained dialogs that add the card to the
 * user's cards, or to a chosen deck with a count of one to four, through SharedData. Tapping
 * either image hands the card to MainActivity.ProfileCardDetailClick.
 */
package com.cyvotix.kkcardsinfo.Tab02_ProfileData;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextView;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextViewBold;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.cyvotix.kkcardsinfo.Utils.adapters.CardDetailsAttributesAdapter;
import com.cyvotix.kkcardsinfo.Utils.objects.CardInfo;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tab02Fragment_03CardDetail extends Fragment {
	/**
	 * newInstance stores the card under this key and onCreateView reads it back under the same
	 * key, so the two must match.
	 */
	private static final String DESCRIBABLE_KEY = "cardInfoItem";
	
	MyCustomTextView textViewDescription;
	MyCustomTextView tv_subtitle;
	TextView tv_ribbon;
	MyCustomTextViewBold tv_title;
	ImageView mImageView;
	ImageView mImageView_wide;
	ImageView mImageViewBanned;
	
	/**
	 * Set in onCreateView from the arguments and read later by the image listeners, the menu
	 * dialogs and fetch_card, which needs card.card_id.
	 */
	private CardInfo card;
	/**
	 * attrNames and attrValues are parallel arrays built in the success callback, so index i pairs
	 * the name and value of the i-th "attr" entry.
	 */
	private String[] attrNames;
	private String[] attrValues;
	GridView gridView;
	
	//Setup
	public static Tab02Fragment_03CardDetail newInstance(CardInfo cardInfo) {
		Tab02Fragment_03CardDetail fragment = new Tab02Fragment_03CardDetail();
		Bundle args = new Bundle();
		args.putSerializable(DESCRIBABLE_KEY, cardInfo);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Without this call the host would not call onCreateOptionsMenu or onOptionsItemSelected
		// for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);	
    }
	
	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The cast assumes the host is MainActivity; any other host throws ClassCastException.
		MainActivity act = (MainActivity) this.getActivity();
		act.showSearch(false);
		act.getSupportActionBar().show();
		act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Of the three menu items, only action_card is visible on this screen.
		menu.findItem(R.id.action_filter).setVisible(false);
		menu.findItem(R.id.action_card).setVisible(true);
		menu.findItem(R.id.action_report).setVisible(false);
	}
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
        	case R.id.action_card:	     		
        		// Both add actions need a logged-in user; otherwise a popup explains why nothing
        		// happened.
        		if(SharedData.getSingletonInstance(getActivity()).isLoggedIn()) {
        			String[] titles = {
            				getActivity().getString(R.string.add_to_my_cards),
            				getActivity().getString(R.string.add_to_deck)
            		};
            		// Maps list positions to actions, with 1 for my cards and 2 for a deck;
            		// onSelection tests itemIds[which], so this array must stay in step with
            		// titles.
            		final int[] itemIds = {
            			1,
            			2
            		};
        			
        			new MaterialDialog.Builder(getActivity())
						.title(getActivity().getString(R.string.options))
                		.theme(Theme.LIGHT)
                		.itemsIds(itemIds)
                		.items(titles)
                		.itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            	// For example, picking the first row gives which 0, then id 1, and
                            	// adds the card by card_identifier; the deck path below uses
                            	// card_id instead.
                            	if(itemIds[which]==1) {
                            		SharedData.getSingletonInstance(getActivity()).addCard(card.card_identifier);
                            	}
                            	if(itemIds[which]==2) {
                            		// The deck dialog lists these names, and the chosen row's text
                            		// later serves as the deck name.
                            		final String[] deckNames = SharedData.getSingletonInstance(getActivity()).getDeckStringsArray();
                            		
                            		new MaterialDialog.Builder(getActivity())
    								.title(getActivity().getString(R.string.options))
    		                		.theme(Theme.LIGHT)
    		                		.items(deckNames)
    		                		.itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
    		                            @Override
    		                            public boolean onSelection(MaterialDialog dialog, View view, final int which, final CharSequence text) {  		                            	
    		                            	// When text is null, the count dialog is not opened
    		                            	// and nothing is added.
    		                            	if(text!=null) {		                            		
    		                            		String[] titles = {
    		                            				"1 Card",
    		                            				"2 Cards",
    		                            				"3 Cards",
    		                            				"4 Cards"
    		                            		};
    		                            		// Third dialog picks how many copies to add:
    		                            		// position countIndex becomes countIndex+1, so "3
    		                            		// Cards" at index 2 adds 3.
    		                            		new MaterialDialog.Builder(getActivity())
												.title(getActivity().getString(R.string.options))
	    		                         		.theme(Theme.LIGHT)
	    		                         		.items(titles)
	    		                         		.itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
	    			                                	@Override
	    			                                public boolean onSelection(MaterialDialog countDialog, View countView, int countIndex, CharSequence countText) {
	    			                                	if(countText!=null) {
	    			                                		SharedData.getSingletonInstance(getActivity())
	    			                                					.addCardToDeckByDeckName(text.toString(), card.card_id, countIndex+1);
	    			                                	}		                                		
	    			                                return true;
	    			                            	}
	    		                         		})
	    		                         		.positiveText(R.string.msg_ok)
	    		                         		.negativeText(R.string.msg_close)
	    		                         		.show();
    		                            	}
    		                                return true;
    		                            }
    		                        })
    		                		.positiveText(R.string.msg_ok)
    		                		.show();
                            	}                            	
                                return true;
                            }
                        })
                		.positiveText(R.string.msg_ok)
                		.show(); 
        		} else {
        			SharedData.getSingletonInstance(getActivity()).displayPopupMessage(
        					getActivity().getString(R.string.not_logged_in), 
        					getActivity().getString(R.string.must_be_loggedin));
        		}     		          
              	// Returns true for action_card whether or not the user is logged in; other ids go
              	// to the superclass.
              	return true;
	        default:
	            return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments holds the card only when the fragment was built with newInstance.
		card = (CardInfo) getArguments().getSerializable(DESCRIBABLE_KEY);
		
		/*Display*/
		View rootView = inflater.inflate(R.layout.tab01_fragment_03card_detail, container, false);
		
		mImageView = (ImageView) rootView.findViewById(R.id.imageView);
		mImageView_wide = (ImageView) rootView.findViewById(R.id.imageView_wide);	
		mImageViewBanned = (ImageView) rootView.findViewById(R.id.imageViewBanned);
		tv_ribbon = (TextView) rootView.findViewById(R.id.tv_ribbon);		
		tv_title = (MyCustomTextViewBold) rootView.findViewById(R.id.tv_title);
		tv_subtitle = (MyCustomTextView) rootView.findViewById(R.id.tv_subtitle);
		textViewDescription = (MyCustomTextView) rootView.findViewById(R.id.textViewDescription);
		// Lets a long description scroll inside its own TextView.
		textViewDescription.setMovementMethod(new ScrollingMovementMethod());
		gridView = (GridView) rootView.findViewById(R.id.gridView);	
		
		// Both images give the same result: the current card is passed to MainActivity.
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				((MainActivity)getActivity()).ProfileCardDetailClick(card);				
			}
		});
		
		mImageView_wide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				((MainActivity)getActivity()).ProfileCardDetailClick(card);	
			}
		});
		
		/*Load Images*/
		if(getActivity()!=null) {
			// Shows the images carried by the passed-in card at once; the success callback later
			// reloads the wide image with the server's series_image.
			Picasso.with(getActivity()).load(card.card_img).into(mImageView);
		}
		if(getActivity()!=null) {
			Picasso.with(getActivity()).load(card.series_image).into(mImageView_wide);
		}
		
		// Runs after the views are bound, because the response callback writes into them.
		fetch_card();		
		
		return rootView;
	}
	
	//Fetch data from webservice
	private void fetch_card() {
		// Indeterminate progress dialog; only the success branch dismisses it, and the error
		// branches leave it open with an error title and message.
		final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
			.title(R.string.loading)
			.content(R.string.please_wait)
			.progress(true, 0)
			.show();

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The server looks the card up by card_id, sent with a fixed "lang" value.
		params.put("card_id", card.card_id);
		params.put("lang", "th");
		client.post("http://www.tradingapp.example/index.php/api/fetch_card",params ,new AsyncHttpResponseHandler() {

		@Override
	    public void onStart() {
	        Log.e("KKAPP", "onstart");
	    }

	    @Override
	    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	    	String response;
			JSONObject jsonResponse;
			try {
				// The "UTF-8" name is given as a String, so the checked
				// UnsupportedEncodingException has to be caught below.
				response = new String(responseBody, "UTF-8");
				try {
					jsonResponse = new JSONObject(response);
					
					// A nonzero "error" field means the server refused the request; the views are
					// left unchanged.
					if(jsonResponse.getInt("error")!=0) {
						Log.e("KKAPP","From server");
						dialog.setTitle(R.string.error);
						dialog.setContent("Could not connect to server...");
					}
					else {									
	        			// Every field is read before any view is changed, so a missing key throws
	        			// JSONException here and the catch below shows the message without partly
	        			// updating the screen.
	        			String cardSeries = jsonResponse.getString("card_series");
	        			String cardCode = jsonResponse.getString("card_identifier");
	        			int cardBanned = jsonResponse.getInt("card_forbidden");
	        			String cardBannedDescription = jsonResponse.getString("card_label");
	        			String cardInfo = jsonResponse.getString("card_info");
	        			String seriesImage = jsonResponse.getString("series_image");
	        			
	        			// getActivity returns null once the fragment is detached; the reply can
	        			// arrive after that, so each image load is guarded.
	        			if(getActivity()!=null) {
	        				Picasso.with(getActivity()).load(seriesImage).into(mImageView_wide);
	        			}
	        			
	        			JSONArray attributes = jsonResponse.getJSONArray("attr");
	        			// The arrays are sized to the "attr" array, so an empty array yields an
	        			// empty grid.
	        			attrNames = new String[attributes.length()];
	        			attrValues = new String[attributes.length()];
	        			for (int i = 0; i < attributes.length(); i++) {
	        				JSONObject c = attributes.getJSONObject(i);
	        				Log.e("KKAPP",c.toString());
	        				attrNames[i]=c.getString("name");
	        				attrValues[i]=c.getString("value");
	            		}
	        			
	        			gridView.setAdapter(new CardDetailsAttributesAdapter(getActivity(), attrNames, attrValues));
	        			
	        			if(getActivity()!=null) {
	        				Picasso.with(getActivity()).load(card.card_img).into(mImageView);
	        			}
	        			if(getActivity()!=null) {
	        				Picasso.with(getActivity()).load(seriesImage).into(mImageView_wide);
	        			}		        			
	        			tv_title.setText(cardSeries);
	        			tv_subtitle.setText(cardCode);
	        			textViewDescription.setText(cardInfo);
	        			// Zero hides the ribbon. Any other value shows it with card_label as its
	        			// text, or with "BANNED" when card_label is null or empty.
	        			if(cardBanned==0) {
	        				mImageViewBanned.setVisibility(View.GONE);
	        				tv_ribbon.setVisibility(View.GONE);
	        			}else {
	        				mImageViewBanned.setVisibility(View.GONE);
	        				tv_ribbon.setVisibility(View.VISIBLE);
	        				if(cardBannedDescription==null) {
	        					tv_ribbon.setText("BANNED");
	        				}
	        				else {
	        					if(cardBannedDescription.equals("")) {
	        						tv_ribbon.setText("BANNED");
	        					}
	        					else {
	        						tv_ribbon.setText(cardBannedDescription);
	        					}		        					
	        				}
	        			}
	        			
	        			try {
							if((dialog != null) && dialog.isShowing()){
								dialog.dismiss();
							}
						} catch (Exception e) {
							// dismissing may fail once the window is gone
						}		                			   
					}  

				}
				catch (JSONException e) {						
					// A JSON error puts the parser's message into the still-open progress dialog.
					dialog.setTitle(R.string.error);
					dialog.setContent(e.getLocalizedMessage());
					Log.e("KKAPP", "Error parsing data " + e.toString());
				}
			} catch (UnsupportedEncodingException e) {
				dialog.setTitle(R.string.error);
				dialog.setContent(e.getLocalizedMessage());
				Log.e("KKAPP",e.getLocalizedMessage());
			}					
	    }

	    @Override
	    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// Any failed request shows its status code, for example a 404 shows "Code 404".
			Log.e("KKAPP", "onFailure "+statusCode);
			dialog.setTitle(R.string.error);
			dialog.setContent("Code "+statusCode);
	    }

	    @Override
	    public void onRetry(int retryNo) {
			Log.e("KKAPP", "onRetry");
			// Only the title changes on a retry; the content shown before stays.
			dialog.setTitle(R.string.retry);
	        // called when request is retried
	    }
	});
		
	}

}

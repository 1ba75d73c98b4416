/*
 * Shows one card from the banned-set listing. The card arrives as a Serializable CardInfo in the
 * arguments, and onCreateView binds the views and calls fetch_card. fetch_card reads the category
 * row and the card row from the static SharedData.datasource and fills the title, identifier,
 * text, ribbon and attribute grid. The options menu can report the card to the server, or, for a
 * logged-in user, add it to their cards or to a deck through chained single-choice dialogs.
 * fetch_card2 fills the same views from a server response instead. card is set in onCreateView,
 * and the menu handlers and network calls read their ids from it.
 */
package com.cyvotix.kkcardsinfo.Tab03_BannedSetData;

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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextView;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextViewBold;
import com.cyvotix.kkcardsinfo.Utils.Database.CardObject;
import com.cyvotix.kkcardsinfo.Utils.Database.CategoryObject;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.cyvotix.kkcardsinfo.Utils.adapters.CardDetailsAttributesAdapter;
import com.cyvotix.kkcardsinfo.Utils.objects.CardInfo;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tab03Fragment_03CardDetails extends Fragment {
	
	/**
	 * Bundle key under which newInstance stores the CardInfo and onCreateView reads it back, so
	 * both places must use this same string.
	 */
	private static final String DESCRIBABLE_KEY = "cardInfoItem";
	/**
	 * Set from the arguments in onCreateView. The menu handlers, fetch methods and report_card
	 * take ids and image URLs from it.
	 */
	private CardInfo card;
	
    ImageView mImageView;
    ImageView mImageView_wide;
    ImageView mImageViewBanned;
    TextView tv_ribbon;
    MyCustomTextViewBold tv_title;
    MyCustomTextView tv_subtitle;
    MyCustomTextView textViewDescription;
    /**
     * Parallel to attrValues: attrNames[i] is the label shown next to attrValues[i] in the grid.
     * fetch_card or fetch_card2 replaces both arrays on each run.
     */
    private String[] attrNames;
    private String[] attrValues;
    GridView gridView;

    /**
     * Use this factory instead of the constructor. The card goes into the arguments Bundle, which
     * the framework keeps when it recreates the fragment.
     */
    public static Tab03Fragment_03CardDetails newInstance(CardInfo cardInfo) {
    	Tab03Fragment_03CardDetails fragment = new Tab03Fragment_03CardDetails();
       
        Bundle args = new Bundle();
        args.putSerializable(DESCRIBABLE_KEY, cardInfo);
        fragment.setArguments(args);

        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Without this call the framework never calls onCreateOptionsMenu or onOptionsItemSelected
    	// on this fragment.
    	setHasOptionsMenu(true);
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	// The menu comes from the activity, so each screen sets the visibility it needs. Here the
    	// add and report actions are shown, and filter and search are hidden.
    	menu.findItem(R.id.action_filter).setVisible(false);
    	menu.findItem(R.id.action_card).setVisible(true);
    	menu.findItem(R.id.action_report).setVisible(true);
    	((MainActivity)getActivity()).showSearch(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The report branch doesn't return, so after opening its dialog it still falls through to
    	// super.onOptionsItemSelected. The card branch returns true to consume the click.
    	int id = item.getItemId();
        if (id == R.id.action_report) {
        	// Only the positive button calls report_card. The negative callback is empty, and the
        	// dialog closes itself.
        	new MaterialDialog.Builder(getActivity())
              .title(R.string.confirm)
              .content(R.string.confirm_report_incorrect_card)
              .positiveText(R.string.msg_ok)
              .negativeText(R.string.msg_cancel)
              .onPositive(new MaterialDialog.SingleButtonCallback() {
          		@Override
          		public void onClick(MaterialDialog dialog, DialogAction which) {
          			report_card();
          		}
              })
              .onNegative(new MaterialDialog.SingleButtonCallback() {
            	    @Override
            	    public void onClick(MaterialDialog dialog, DialogAction which) {
            	        
            	    }
              })
              .show();
        }
        if (id == R.id.action_card) {
        	// Both add options need a logged-in user. Otherwise a popup explains why and nothing
        	// is added.
        	if(SharedData.getSingletonInstance(getActivity()).isLoggedIn()) {
        		String[] titles = new String[] {
        				getActivity().getString(R.string.add_to_my_cards),  
        				getActivity().getString(R.string.add_to_deck)};
        		// These ids run parallel to titles. onSelection indexes this array by the row
        		// position, so both arrays must keep the same order.
        		final int[] itemIds = {1,2};
        		
        		new MaterialDialog.Builder(getActivity())
    		    .title(getActivity().getString(R.string.options))
    		    .theme(Theme.LIGHT)
    		    .itemsIds(itemIds)
    		    .items(titles) 
    		    .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
    		            @Override
    		            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
    		            	if (itemIds[which] == 1) {
    		            		// Option 1 adds the card by card_identifier; addCard calls touch()
    		            		// once the change succeeded.
    		            		SharedData.getSingletonInstance(getActivity()).addCard(card.card_identifier);
    		            	}
        		            	// The deck path chains three dialogs: pick a deck, pick a count,
        		            	// then add. deckName is final so the innermost callback can still
        		            	// read it after this one has returned.
        		            	if (itemIds[which] == 2) {
        		            		String[] decks = SharedData.getSingletonInstance(getActivity()).getDeckStringsArray();
        		            		new MaterialDialog.Builder(getActivity())
        		            		    .title(getActivity().getString(R.string.options))
        		            		    .theme(Theme.LIGHT)
        		            		    .items(decks)
        		            		    .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
       		            		            @Override
       		            		            public boolean onSelection(MaterialDialog dialog, View view, int which, final CharSequence deckName) {
    		    	            		            // The row index maps to a count: which+1 below turns
    		    	            		            // "3 Cards", at index 2, into 3.
    		    	            		            String[] itemsNumbers = {"1 Card", "2 Cards", "3 Cards", "4 Cards"};
    		    	            		            if(deckName != null) {
    		    	            		            	new MaterialDialog.Builder(getActivity())
    		    	            		            	    .title(getActivity().getString(R.string.options))
    		    	            		            	    .theme(Theme.LIGHT)
    		    	            		            	    .items(itemsNumbers)
    		    	            		            	    .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
    		    	                		            		 @Override
    		    	                		            	     public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
    		    	                		            			 if(text != null) {
    		    	                		            				 // Unlike addCard above, the deck add passes
    		    	                		            				 // card.card_id, not card_identifier.
    		    	                		            				 SharedData.getSingletonInstance(getActivity()).addCardToDeckByDeckName(deckName.toString(), card.card_id, which+1);
    		    	                		            			 }
    		    	                		            	     	// Returning true lets the radio selection change to
    		    	                		            	     	// the tapped row.
    		    	                		            	     	return true;
    		    	                		            	     }
    		    	                		            	})
    		    	                		            	.positiveText(R.string.msg_ok)
    		    	                		            	.negativeText(R.string.msg_close)
    		    	                		            	.show();
    		    	            		            }
       		            		                return true; // allow selection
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
        	}
        	else
        		SharedData.getSingletonInstance(getActivity()).displayPopupMessage(getActivity().getString(R.string.not_logged_in), getActivity().getString(R.string.must_be_loggedin));
    		
        	// Consumed whether or not the user is logged in.
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	
    	// Read before any view work, because fetch_card and the click listeners below dereference
    	// card.
    	card = (CardInfo) getArguments().getSerializable(DESCRIBABLE_KEY);
    	
        View view = inflater.inflate(R.layout.tab01_fragment_03card_detail, container, false);
        mImageView = (ImageView) view.findViewById(R.id.imageView);
        mImageView_wide = (ImageView) view.findViewById(R.id.imageView_wide);
        mImageViewBanned = (ImageView) view.findViewById(R.id.imageViewBanned);
        tv_ribbon = (TextView) view.findViewById(R.id.tv_ribbon);
        tv_title  = (MyCustomTextViewBold) view.findViewById(R.id.tv_title);
        tv_subtitle  = (MyCustomTextView) view.findViewById(R.id.tv_subtitle);
        textViewDescription = (MyCustomTextView) view.findViewById(R.id.textViewDescription);
        // Lets a long description scroll inside its own TextView instead of being cut off.
        textViewDescription.setMovementMethod(new ScrollingMovementMethod());
        gridView = (GridView) view.findViewById(R.id.gridView);
        
        // Both images hand the same card to MainActivity.BannedCardDetailClick.
        mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).BannedCardDetailClick(card);
			}
        });
        mImageView_wide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).BannedCardDetailClick(card);
			}
        });
        // The guard skips loading when no activity is attached. The wide view gets series_image
        // here, but fetch_card below loads the category image into the same view. Picasso cancels
        // the earlier request for that target, so the category image is the one that stays.
        if(getActivity() != null) Picasso.with(getActivity()).load(card.card_img).into(mImageView);
        if(getActivity() != null) Picasso.with(getActivity()).load(card.series_image).into(mImageView_wide);
        
        // This reads the local database synchronously, so the views are filled before the view is
        // returned.
        fetch_card();
            
        return view;
    }
    
    private void fetch_card() {
    	// The returned instance is unused; the next line reads only the static
    	// SharedData.datasource.
    	SharedData.getSingletonInstance(getActivity());
        // Both lookups must find a row. category and cardRow are dereferenced below without a null
        // check, and cardRow is looked up by card_id, not card_identifier.
        CategoryObject category = SharedData.datasource.getCategory(card.category_id);
        SharedData.getSingletonInstance(getActivity());
        CardObject cardRow = SharedData.datasource.getCard(card.card_id);
        
        if(getActivity() != null) Picasso.with(getActivity()).load(card.card_img).into(mImageView);
        if(getActivity() != null) Picasso.with(getActivity()).load(category.getImage()).into(mImageView_wide);
        
        tv_title.setText(category.category_name);
        tv_subtitle.setText(cardRow.card_identifier);
        textViewDescription.setText(cardRow.card_content_thai);
        
        // Ribbon rule: a card_forbidden of 0 hides the ribbon. Any other value shows it with
        // card_label, or with "BANNED" when the label is null or empty. The banned image view is
        // hidden in both cases.
        if (cardRow.card_forbidden == 0) {	
        	mImageViewBanned.setVisibility(View.GONE);
			tv_ribbon.setVisibility(View.GONE);
		} else {
			mImageViewBanned.setVisibility(View.GONE);
			tv_ribbon.setVisibility(View.VISIBLE);
			if(cardRow.card_label == null) {
				tv_ribbon.setText("BANNED");
			} else {
				if(cardRow.card_label.equals("")) tv_ribbon.setText("BANNED");
				else tv_ribbon.setText(cardRow.card_label);
			}
		}
    	
        // parse out stats
        try {
        	// category_attributes is a JSON array of {attr, name} entries, where attr picks one of
        	// card_attr_0 to card_attr_15. For example, [{"attr":"attr_2","name":"Power"}] gives
        	// attrNames[0] = "Power" and attrValues[0] = cardRow.card_attr_2. An attr outside that
        	// set leaves its value null. Both arrays are parallel and sized to the entry count.
        	JSONArray arr = new JSONArray(category.category_attributes);
        	attrNames = new String[arr.length()];
        	attrValues = new String[arr.length()];
        	for (int i = 0; i < arr.length(); i++) {
        		// getJSONObject and getString throw JSONException for a non-object entry or a
        		// missing key. That ends the loop and skips the grid.
        		JSONObject obj = arr.getJSONObject(i);
        		String attrKey = obj.getString("attr");
        		attrNames[i] = obj.getString("name");
        		// The match is exact and case-sensitive: "Attr_2" or "attr_02" matches none of
        		// these lines.
        		if (attrKey.equals("attr_0")) attrValues[i] = cardRow.card_attr_0;
        		if (attrKey.equals("attr_1")) attrValues[i] = cardRow.card_attr_1;
        		if (attrKey.equals("attr_2")) attrValues[i] = cardRow.card_attr_2;
        		if (attrKey.equals("attr_3")) attrValues[i] = cardRow.card_attr_3;
        		if (attrKey.equals("attr_4")) attrValues[i] = cardRow.card_attr_4;
        		if (attrKey.equals("attr_5")) attrValues[i] = cardRow.card_attr_5;
        		if (attrKey.equals("attr_6")) attrValues[i] = cardRow.card_attr_6;
        		if (attrKey.equals("attr_7")) attrValues[i] = cardRow.card_attr_7;
        		if (attrKey.equals("attr_8")) attrValues[i] = cardRow.card_attr_8;
        		if (attrKey.equals("attr_9")) attrValues[i] = cardRow.card_attr_9;
        		if (attrKey.equals("attr_10")) attrValues[i] = cardRow.card_attr_10;
        		if (attrKey.equals("attr_11")) attrValues[i] = cardRow.card_attr_11;
        		if (attrKey.equals("attr_12")) attrValues[i] = cardRow.card_attr_12;
        		if (attrKey.equals("attr_13")) attrValues[i] = cardRow.card_attr_13;
        		if (attrKey.equals("attr_14")) attrValues[i] = cardRow.card_attr_14;
        		if (attrKey.equals("attr_15")) attrValues[i] = cardRow.card_attr_15;
        	}
        	Log.e("KKAPP", attrValues.toString());
        	// The adapter takes both arrays by index. They come out equally long because both are
        	// sized from arr.length().
        	gridView.setAdapter(new CardDetailsAttributesAdapter(getActivity(), attrNames, attrValues));
        } catch (JSONException jex) {
        	// After a parse error the grid keeps its earlier adapter. The title, text and ribbon
        	// were already filled above.
        	Log.e("KKAPP", jex.getLocalizedMessage());
        }
    }
    
    /**
     * This fetches the card from the server: it posts card_id with lang "th" and shows an
     * indeterminate progress dialog. Success dismisses it; on a server error, bad JSON or a
     * failure it stays open with the error text.
     */
    private void fetch_card2() {
    	final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
    						.title(R.string.loading)
    						.content(R.string.please_wait)
    						.progress(true, 0)
    						.show();
    	// The post is asynchronous, and the callbacks run later. dialog is final so the anonymous
    	// handler can use it.
    	AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("card_id", card.card_id);
        params.put("lang", "th");
        String url = "http://www.service.example/index.php/api/fetch_card";
    	client.post(url, params,
    			new AsyncHttpResponseHandler() {
		    	@Override
		    	public void onStart() {
		    		Log.e("KKAPP", "onstart");
		    	}

		    	@Override
		    	public void onSuccess(int status, Header[] headers,
		    			byte[] response) {
		    		String result;
		    		try {
		    			// UTF-8 is always available. The catch exists only because this String
		    			// constructor declares UnsupportedEncodingException.
		    			result = new String(response, "UTF-8");
		    			try {
		    				JSONObject mainObj = new JSONObject(result);
		    				// Only an error value of exactly 0 counts as success. org.json's
		    				// getInt also accepts a numeric string such as "0".
		    				if(mainObj.getInt("error") == 0) {
		    					// getString throws JSONException when a key is absent, so a
		    					// response missing any of these fields skips every view update
		    					// below.
		    					String card_series = mainObj.getString("card_series");
		    					String card_identifier = mainObj.getString("card_identifier");
		    					int card_forbidden = mainObj.getInt("card_forbidden");
		    					String card_label = mainObj.getString("card_label");
		    					String card_info = mainObj.getString("card_info");
		    					String series_image = mainObj.getString("series_image");
		    					
		    					if(getActivity() != null) Picasso.with(getActivity()).load(series_image).into(mImageView_wide);
		    					
		    					JSONArray attrsArray = mainObj.getJSONArray("attr");
		    					
		    					// parse out stats
		    			        attrNames = new String[attrsArray.length()];
		    			        attrValues = new String[attrsArray.length()];
		    			        // Each server entry carries its value directly, unlike the attr_N
		    			        // lookup in fetch_card. An entry lacking name or value aborts the
		    			        // whole parse.
		    			        for (int i = 0; i < attrsArray.length(); i++) {
		    			        	JSONObject jObj = attrsArray.getJSONObject(i);
		    			        	Log.e("KKAPP", jObj.toString());
		    			        	attrNames[i] = jObj.getString("name");
		    			        	attrValues[i] = jObj.getString("value");
		    			        }
		    			        gridView.setAdapter(new CardDetailsAttributesAdapter(getActivity(), attrNames, attrValues));
		    			        
		    					// series_image goes into the wide view a second time, and this
		    					// request replaces the one started above for the same target.
		    					if(getActivity() != null) Picasso.with(getActivity()).load(card.card_img).into(mImageView);
		    			        if(getActivity() != null) Picasso.with(getActivity()).load(series_image).into(mImageView_wide);
		    			        
		    			        tv_title.setText(card_series);
		    			        tv_subtitle.setText(card_identifier);
		    			        textViewDescription.setText(card_info);
		    			        
		    			        // Same ribbon rule as in fetch_card: 0 hides it, and an empty or
		    			        // null label falls back to "BANNED".
		    			        if (card_forbidden == 0) {	
		    			        	mImageViewBanned.setVisibility(View.GONE);
		    						tv_ribbon.setVisibility(View.GONE);
		    					} else {
		    						mImageViewBanned.setVisibility(View.GONE);
		    						tv_ribbon.setVisibility(View.VISIBLE);
		    						if(card_label == null) {
		    							tv_ribbon.setText("BANNED");
		    						} else {
		    							if(card_label.equals("")) tv_ribbon.setText("BANNED");
		    							else tv_ribbon.setText(card_label);
		    						}
		    					}
		    					
		    					// Last thing: Dismiss the dialog
		    					try {
		    						// Reached only when every field parsed. A JSONException
		    						// earlier leaves the spinner up with its message instead.
		    						if(dialog != null && dialog.isShowing()) dialog.dismiss();
		    					} catch (Exception e) {
		    						// the dialog may already be gone
		    					}
		    					
		    				} else {
		    					Log.e("KKAPP", "From server");
		    					dialog.setTitle(R.string.error);
				    			dialog.setContent("Could not connect to server...");
		    				}
		    					    				
		    			} catch (JSONException jex) {
		    				dialog.setTitle(R.string.error);
			    			dialog.setContent(jex.getLocalizedMessage());
		    				Log.e("KKAPP", "Error parsing data " + jex.toString());
		    			}
		    		} catch (UnsupportedEncodingException ex) {
		    			dialog.setTitle(R.string.error);
		    			dialog.setContent(ex.getLocalizedMessage());
		    			Log.e("KKAPP", ex.getLocalizedMessage());
		    		}
		    	}

		    	@Override
		    	public void onFailure(int status, Header[] headers,
		    			byte[] errorResponse, Throwable e) {
		    		Log.e("KKAPP", "onFailure " + status);
		    		dialog.setTitle(R.string.error);
	    			// Shows the HTTP status to the user, for example "Code 404".
	    			dialog.setContent("Code " + status);
		    	}

		    	@Override
		    	public void onRetry(int retryNo) {
		    		Log.e("KKAPP", "onRetry");
		    		// Only the title changes here, and the spinner keeps running while the client
		    		// retries.
		    		dialog.setTitle(R.string.retry);
		    	}
		    });
    }
    
    /**
     * Posts the report behind a progress dialog. autoDismiss(false) has no effect here, as the
     * dialog has no action buttons or list. Every callback except onStart dismisses it, onRetry
     * included; the result popup is skipped once the fragment is detached.
     */
    private void report_card() {
    	final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
									.title(R.string.loading)
									.content(R.string.please_wait)
									.autoDismiss(false)
									.progress(true, 0)
									.show();
    	AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The report identifies the card by card_identifier plus category_id, not by card_id.
        params.put("card_identifier", card.card_identifier);
        params.put("category_id", card.category_id);
		String url = "http://www.service.example/index.php/api/report_card";
    	client.post(url, params,
    			new AsyncHttpResponseHandler() {
		    	@Override
		    	public void onStart() {
		    		Log.e("KKAPP", "onstart");
		    	}

		    	@Override
		    	public void onSuccess(int status, Header[] headers,
		    			byte[] response) {
		    		// Once the user has left this card, the screen is gone and there is nothing to show.
		    		if (!isAdded()) {
		    			// The dialog was built on the activity, so it is closed here even though
		    			// the fragment is gone.
		    			dialog.dismiss();
		    			return;
		    		}
		    		String result;
		    		try {
		    			result = new String(response, "UTF-8");
		    			try {
		    				JSONObject mainObj = new JSONObject(result);
		    				// Each branch dismisses the dialog before showing its popup, so the
		    				// spinner never stays open beneath the result message.
		    				if(mainObj.getInt("error") == 0) {
		    					dialog.dismiss();
		    					// getString needs the fragment attached to resolve resources,
		    					// which the isAdded check above ensures.
		    					SharedData.getSingletonInstance(getActivity()).displayPopupMessage(getString(R.string.action_successful), "Card has been reported.");
		    				} else {
		    					dialog.dismiss();
								SharedData.getSingletonInstance(getActivity()).displayPopupMessage(getString(R.string.error), "Could not connect to server...");
		    				}
		    			} catch (JSONException jex) {
		    				dialog.dismiss();
							SharedData.getSingletonInstance(getActivity()).displayPopupMessage(getString(R.string.error), "An Error Happened.");
		    			}
		    		} catch (UnsupportedEncodingException ex) {
		    			dialog.dismiss();
						SharedData.getSingletonInstance(getActivity()).displayPopupMessage(getString(R.string.error), ex.getLocalizedMessage());
		    		}
		    	}

		    	@Override
		    	public void onFailure(int status, Header[] headers,
		    			byte[] errorResponse, Throwable e) {
		    		// Dismissed before the isAdded check so the spinner closes even when the
		    		// fragment is gone. getString below would throw on a detached fragment.
		    		dialog.dismiss();
		    		if (!isAdded()) {
		    			return;
		    		}
		    		SharedData.getSingletonInstance(getActivity()).displayPopupMessage(getString(R.string.error), "Code " + status);
		    	}

		    	@Override
		    	public void onRetry(int retryNo) {
		    		dialog.setTitle(R.string.retry);
		    		dialog.dismiss();
		    	}
		    });
    }
    
}

/*
 * Shows the details of one card and lets the user report it or, when logged in, add it to their
 * cards or to a deck. A CardInfo given to newInstance is kept in the fragment arguments and read
 * back in onCreateView, which binds the views, starts the image loads and calls fetch_card to fill
 * the title, text, banned ribbon and attribute grid from the local database reached through
 * SharedData. fetch_card2 fills the same views from a server response instead. The options menu,
 * enabled in onCreate, opens chained MaterialDialogs for the card actions and an input dialog
 * whose text report_card posts to the server. The card field and the attrNames/attrValues pair are
 * shared by these paths, and card must be set by onCreateView before any of them read it.
 */
package com.cyvotix.kkcardsinfo.Tab01_SetData;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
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

public class Tab01Fragment_03CardDetail extends Fragment {
    /**
     * Filled from the arguments in onCreateView; the menu handlers, fetch_card, fetch_card2 and
     * report_card all read it, so they must run after the view is created.
     */
    private CardInfo card;
    /**
     * The same key is used to store the CardInfo in newInstance and to read it back in
     * onCreateView.
     */
    private static final String DESCRIBABLE_KEY = "cardInfoItem";
    ImageView mImageView;
    ImageView mImageView_wide;
    ImageView mImageViewBanned;
    TextView tv_ribbon;

    MyCustomTextViewBold tv_title;
    MyCustomTextView tv_subtitle;
    MyCustomTextView textViewDescription;

    GridView gridView;

    /**
     * attrNames and attrValues are parallel: entry i of one pairs with entry i of the other, both
     * are rebuilt with the same length on each fetch, and the grid adapter receives them together.
     */
    private String[] attrNames;
    private String[] attrValues;

    /**
     * Android recreates a fragment through its public no-argument constructor, so the card has to
     * travel in the arguments Bundle set by newInstance rather than through this constructor.
     */
    public Tab01Fragment_03CardDetail(){

    }

    /**
     * Serializes the CardInfo into a fresh arguments Bundle; the Bundle is kept when the fragment
     * is recreated, which lets onCreateView read the card again.
     */
    public static Tab01Fragment_03CardDetail newInstance(CardInfo cardInfo) {
        Tab01Fragment_03CardDetail f = new Tab01Fragment_03CardDetail();
        Bundle args = new Bundle();
        args.putSerializable(DESCRIBABLE_KEY, cardInfo);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // findItem returns null for an id missing from the menu, so the activity's menu must
        // define action_filter, action_card and action_report before this runs.
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_card).setVisible(true);
        menu.findItem(R.id.action_report).setVisible(true);
        ((MainActivity)getActivity()).showSearch(false);
    }

    /**
     * Only writes the reason to the log; nothing is sent from here.
     */
    private void logReportReason(String reason){
        Log.e("KKAPP", reason);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle button activities
        int id= item.getItemId();

        // This branch does not return, so after the dialog is shown control falls through to the
        // action_card check and then to the superclass result.
        if (id == R.id.action_report) {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.confirm)
                    .content(R.string.confirm_report_incorrect_card)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .positiveText(R.string.msg_ok)
                    .negativeText(R.string.msg_cancel)
                    .input(R.string.report_card_info, R.string.report_card_info_prefill, true, (MaterialDialog dialog, CharSequence input) -> {
                        // The input callback only logs the text; the third argument true allows an
                        // empty reason, and the report itself is sent from onPositive below.
                        logReportReason(input.toString());
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Reads the dialog's edit text directly, so an empty field reaches
                            // report_card as an empty string.
                            report_card(dialog.getInputEditText().getText().toString());
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                        }
                    }).show();

        }

        // Every card action needs a logged-in user; otherwise only a popup is shown and the event
        // is still consumed.
        if (id == R.id.action_card) {
            if(SharedData.getSingletonInstance(getActivity()).isLoggedIn()){
                String[] itemsArray = {
                        getActivity().getString(R.string.add_to_my_cards),
                        getActivity().getString(R.string.add_to_deck)
                };
                // Maps list position to action. itemsArray and optionIds must keep the same
                // length and order, because which indexes this array.
                int[] optionIds = {1,2};
                new MaterialDialog.Builder(getActivity())
                        .title(getActivity().getString(R.string.options))
                        .theme(Theme.LIGHT)
                        .itemsIds(optionIds)
                        .items(itemsArray)
                        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                if(optionIds[which]==1){
                                    // Adds by card_identifier, while the deck path below adds by
                                    // card_id. SharedData calls touch() after every change that
                                    // succeeded.
                                    SharedData.getSingletonInstance(getActivity()).addCard(card.card_identifier);
                                }

                                if(optionIds[which]==2){
                                    // The deck list shown in the next dialog comes from
                                    // SharedData, and the chosen deck name is passed on as text.
                                    String[] deckStringsArray = SharedData.getSingletonInstance(getActivity()).getDeckStringsArray();
                                    new MaterialDialog.Builder(getActivity())
                                    .title(getActivity().getString(R.string.options))
                                    .theme(Theme.LIGHT)
                                    .items(deckStringsArray)
                                    .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                                        @Override
                                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                            // text is the chosen deck name
                                            if(text!=null){
                                                // Fixed list of four counts; the position chosen
                                                // becomes the number of copies added.
                                                String[] itemsArray_cards_count = {
                                                        "1 Card",
                                                        "2 Cards",
                                                        "3 Cards",
                                                        "4 Cards"
                                                };

                                                new MaterialDialog.Builder(getActivity())
                                                        .title(getActivity().getString(R.string.options))
                                                        .theme(Theme.LIGHT)
                                                        .items(itemsArray_cards_count)
                                                        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                                                            // The parameter is named countText so that text
                                                            // still refers to the deck name from the enclosing
                                                            // callback.
                                                            @Override
                                                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence countText) {
                                                                if(countText!=null){
                                                                    // The count is the list position plus one, e.g.
                                                                    // picking "3 Cards" gives which = 2 and adds 3
                                                                    // copies, so counts range from 1 to 4.
                                                                    SharedData.getSingletonInstance(getActivity()).addCardToDeckByDeckName(text.toString(), card.card_id, which+1);
                                                                }
                                                                return true; // allow selection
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
                                return true; // allow selection
                            }
                        })
                        .positiveText(R.string.msg_ok)
                        .show();
            }else{
                // Shown instead of the options dialog when SharedData reports no logged-in user.
                SharedData.getSingletonInstance(getActivity()).displayPopupMessage(getActivity().getString(R.string.not_logged_in), getActivity().getString(R.string.must_be_loggedin));
            }

            // Returning true marks the card action as handled so it is not passed on.
            return true;
        }


        // Reached for unknown items and after the report branch; the superclass decides the return
        // value.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // getArguments is null unless the fragment was built through newInstance, so creating it
        // any other way fails here.
        card = (CardInfo)getArguments().getSerializable(DESCRIBABLE_KEY);

        View view = inflater.inflate(R.layout.tab01_fragment_03card_detail, container, false);

        mImageView = (ImageView)view.findViewById(R.id.imageView);
        mImageView_wide = (ImageView)view.findViewById(R.id.imageView_wide);
        mImageViewBanned = (ImageView)view.findViewById(R.id.imageViewBanned);
        tv_ribbon = (TextView)view.findViewById(R.id.tv_ribbon);

        tv_title =  (MyCustomTextViewBold)view.findViewById(R.id.tv_title);
        tv_subtitle =  (MyCustomTextView)view.findViewById(R.id.tv_subtitle);

        textViewDescription = (MyCustomTextView)view.findViewById(R.id.textViewDescription);
        // Lets a long description scroll inside the text view instead of being cut off.
        textViewDescription.setMovementMethod(new ScrollingMovementMethod());

        gridView = (GridView)view.findViewById(R.id.gridView);

        // Tapping either image hands the whole CardInfo to MainActivity, which decides what to
        // open next.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).CardDetailClick(card);
            }
        });

        mImageView_wide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).CardDetailClick(card);
            }
        });


        // Picasso needs a Context, hence the getActivity check; both images are requested here and
        // requested again in fetch_card.
        if(getActivity()!=null) {
            Picasso.with(getActivity())
                    .load(card.card_img)
                    .into(mImageView);
        }

        if(getActivity()!=null) {
            Picasso.with(getActivity())
                    .load(card.series_image)
                    .into(mImageView_wide);
        }

        // Runs synchronously before the view is returned, so the texts and grid are filled from
        // the database on first display.
        fetch_card();

        return view;
    }

    private void fetch_card(){
        // Both lookups must return a row for the card's category_id and card_id; the code below
        // dereferences category and card_data without a check.
        CategoryObject category = SharedData.getSingletonInstance(getActivity()).datasource.getCategory(card.category_id);
        CardObject card_data = SharedData.getSingletonInstance(getActivity()).datasource.getCard(card.card_id);

        if(getActivity()!=null) {
            Picasso.with(getActivity())
                    .load(card.card_img)
                    .into(mImageView);
        }
        // Picasso drops an earlier request on the same ImageView, so the category image takes the
        // place of the series_image requested in onCreateView.
        if(getActivity()!=null) {
            Picasso.with(getActivity())
                    .load(category.getImage())
                    .into(mImageView_wide);
        }

        // Title comes from the category name, subtitle from the stored identifier, and the
        // description from the card_content_thai column.
        tv_title.setText(category.category_name);
        tv_subtitle.setText(card_data.card_identifier);
        textViewDescription.setText(card_data.card_content_thai);

        // card_forbidden is treated as a flag: 0 hides the ribbon, any other value shows it.
        if(card_data.card_forbidden==0){
            mImageViewBanned.setVisibility(View.GONE);
            tv_ribbon.setVisibility(View.GONE);
        }else{
            // show banned ribbon
            mImageViewBanned.setVisibility(View.GONE);
            // The banned image stays hidden in both branches; only the text ribbon marks the card.
            tv_ribbon.setVisibility(View.VISIBLE);

            // A null or empty label falls back to the text BANNED, otherwise the stored label is
            // shown as is.
            if(card_data.card_label ==null){
                tv_ribbon.setText("BANNED");
            }else if(card_data.card_label.equals("")){
                tv_ribbon.setText("BANNED");
            }else{
                tv_ribbon.setText(card_data.card_label);
            }
        }

        // The try block covers the JSON parsing below; before it, the sixteen raw attribute
        // columns are written to the log.
        try {
            Log.e("KKAPP", card_data.card_attr_0);
            Log.e("KKAPP", card_data.card_attr_1);
            Log.e("KKAPP", card_data.card_attr_2);
            Log.e("KKAPP", card_data.card_attr_3);
            Log.e("KKAPP", card_data.card_attr_4);

            Log.e("KKAPP", card_data.card_attr_5);
            Log.e("KKAPP", card_data.card_attr_6);
            Log.e("KKAPP", card_data.card_attr_7);
            Log.e("KKAPP", card_data.card_attr_8);
            Log.e("KKAPP", card_data.card_attr_9);

            Log.e("KKAPP", card_data.card_attr_10);
            Log.e("KKAPP", card_data.card_attr_11);
            Log.e("KKAPP", card_data.card_attr_12);
            Log.e("KKAPP", card_data.card_attr_13);
            Log.e("KKAPP", card_data.card_attr_14);
            Log.e("KKAPP", card_data.card_attr_15);

            // category_attributes must be a JSON array of objects, each with an attr key naming a
            // card column and a name used as the label; its length fixes the grid size.
            JSONArray attributes = new JSONArray(category.category_attributes);
            attrNames = new String[attributes.length()];
            attrValues = new String[attributes.length()];
            Log.e("KKAPP", "attributes.length() = " + attributes.length());

            for(int i=0; i<attributes.length(); i++){
                JSONObject attribute = attributes.getJSONObject(i);

                // getString throws when attr or name is missing, which jumps to the catch and
                // leaves the grid without a new adapter.
                String attrKey = attribute.getString("attr");
                attrNames[i] = attribute.getString("name");

                // Maps the column key to the matching card field, e.g.
                // {"attr":"attr_3","name":"Power"} gives attrNames[i] = Power and attrValues[i] =
                // card_attr_3; a key outside attr_0 to attr_15 leaves attrValues[i] null.
                if(attrKey.equals("attr_0")) attrValues[i] = card_data.card_attr_0;
                if(attrKey.equals("attr_1")) attrValues[i] = card_data.card_attr_1;
                if(attrKey.equals("attr_2")) attrValues[i] = card_data.card_attr_2;
                if(attrKey.equals("attr_3")) attrValues[i] = card_data.card_attr_3;
                if(attrKey.equals("attr_4")) attrValues[i] = card_data.card_attr_4;
                if(attrKey.equals("attr_5")) attrValues[i] = card_data.card_attr_5;

                if(attrKey.equals("attr_6")) attrValues[i] = card_data.card_attr_6;
                if(attrKey.equals("attr_7")) attrValues[i] = card_data.card_attr_7;
                if(attrKey.equals("attr_8")) attrValues[i] = card_data.card_attr_8;
                if(attrKey.equals("attr_9")) attrValues[i] = card_data.card_attr_9;
                if(attrKey.equals("attr_10")) attrValues[i] = card_data.card_attr_10;

                if(attrKey.equals("attr_11")) attrValues[i] = card_data.card_attr_11;
                if(attrKey.equals("attr_12")) attrValues[i] = card_data.card_attr_12;
                if(attrKey.equals("attr_13")) attrValues[i] = card_data.card_attr_13;
                if(attrKey.equals("attr_14")) attrValues[i] = card_data.card_attr_14;
                if(attrKey.equals("attr_15")) attrValues[i] = card_data.card_attr_15;
            }

            Log.e("KKAPP", attrValues.toString());
            // The adapter receives both arrays together, so their lengths always match here.
            CardDetailsAttributesAdapter cardAttrAdapter = new CardDetailsAttributesAdapter(getActivity(), attrNames, attrValues);
            gridView.setAdapter(cardAttrAdapter);

        } catch (JSONException e) {
            // On a JSON error only the message is logged; the texts and images set above stay in
            // place.
            Log.e("KKAPP", e.getLocalizedMessage());
        }
    }

    /**
     * Fills the same views from the server instead of the database; it sends the card id with the
     * language th and expects a JSON object whose error field is 0 on success.
     */
    private void fetch_card2() {
        // progress(true, 0) shows an indeterminate spinner; only the success path dismisses this
        // dialog, and the error paths reuse it to show the message.
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.loading)
                .content(R.string.please_wait)
                .progress(true, 0)
                .show();

        AsyncHttpClient client = new AsyncHttpClient();
        final RequestParams params = new RequestParams();

        params.put("card_id", card.card_id);
        params.put("lang", "th");

        // The request runs asynchronously, and its callbacks update the views and the dialog
        // created above.
        client.post("http://www.tcg-catalog.example/index.php/api/fetch_card", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() { // Initiated the request
                Log.e("KKAPP", "onstart" );
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { // Successfully got a response
                String response = null;
                try {
                    // The body is decoded as UTF-8 before parsing; if decoding fails the dialog
                    // shows the error and nothing else changes.
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    dialog.setTitle(R.string.error);
                    dialog.setContent(e.getLocalizedMessage());
                    Log.e("KKAPP", e.getLocalizedMessage());
                    return;
                }

                // JSON Parsing
                JSONObject object;

                try {
                    object = new JSONObject(response);

                    // getInt throws if error is missing, which lands in the JSONException handler;
                    // a nonzero value goes to the else branch.
                    int error = object.getInt("error");
                    if(error==0){
                        String card_series = object.getString("card_series");
                        String card_identifier = object.getString("card_identifier");
                        int card_forbidden = object.getInt("card_forbidden");
                        String card_label = object.getString("card_label");

                        String card_info = object.getString("card_info");

                        String series_image = object.getString("series_image");

                        // Here the server already pairs each label with its value as name and
                        // value, unlike fetch_card, which resolves the attr keys itself.
                        JSONArray attrArray = object.getJSONArray("attr");
                        attrNames = new String[attrArray.length()];
                        attrValues = new String[attrArray.length()];

                        for (int i = 0; i < attrArray.length(); i++) {
                            JSONObject attribute = attrArray.getJSONObject(i);

                            Log.e("KKAPP", attribute.toString());
                            attrNames[i] = attribute.getString("name");
                            attrValues[i] = attribute.getString("value");
                        }

                        CardDetailsAttributesAdapter cardAttrAdapter = new CardDetailsAttributesAdapter(getActivity(), attrNames, attrValues);
                        gridView.setAdapter(cardAttrAdapter);

                        // The card image still comes from the CardInfo, while the wide image uses
                        // series_image from the response.
                        if(getActivity()!=null) {
                            Picasso.with(getActivity())
                                    .load(card.card_img)
                                    .into(mImageView);
                        }
                        if(getActivity()!=null) {
                            Picasso.with(getActivity())
                                    .load(series_image)
                                    .into(mImageView_wide);
                        }

                        tv_title.setText(card_series);
                        tv_subtitle.setText(card_identifier);
                        textViewDescription.setText(card_info);

                        if(card_forbidden==0){
                            mImageViewBanned.setVisibility(View.GONE);
                            tv_ribbon.setVisibility(View.GONE);
                        }else{
                            // show banned ribbon
                            mImageViewBanned.setVisibility(View.GONE);
                            tv_ribbon.setVisibility(View.VISIBLE);

                            if(card_label==null){
                                tv_ribbon.setText("BANNED");
                            }else if(card_label.equals("")){
                                tv_ribbon.setText("BANNED");
                            }else{
                                tv_ribbon.setText(card_label);
                            }
                        }


                            // Dismissing is wrapped so that an exception while closing the dialog
                            // cannot break the success path.
                            try {
                                if (dialog != null && dialog.isShowing())
                                    dialog.dismiss();
                            } catch (final Exception e) {
                            }


                    }else{
                        // The dialog stays open and turns into an error message when the server
                        // reports an error.
                        Log.e("KKAPP", "From server");
                        dialog.setTitle(R.string.error);
                        dialog.setContent("Could not connect to server...");
                    }


                } catch (JSONException e) {
                    // A malformed response also leaves the dialog open with the parser message.
                    dialog.setTitle(R.string.error);
                    dialog.setContent(e.getLocalizedMessage());
                    Log.e("KKAPP", "Error parsing data " + e.toString());
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { // Response failed :(
                // On a failed request the dialog stays open showing the HTTP status code.
                Log.e("KKAPP", "onFailure " + statusCode );
                dialog.setTitle(R.string.error);
                dialog.setContent("Code " + statusCode);
            }

            @Override
            public void onRetry(int retryNo) { // Request was retried
                Log.e("KKAPP", "onRetry" );
                // Only the title changes on a retry; the request keeps running.
                dialog.setTitle(R.string.retry);

            }
        });

    }

    /**
     * Posts the card identifier, its category and the user's reason to the report endpoint, then
     * tells the user the outcome in a popup.
     */
    private void report_card(String reason) {
        // autoDismiss(false) keeps the progress dialog up until one of the callbacks below
        // dismisses it explicitly.
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.loading)
                .content(R.string.please_wait)
                .autoDismiss(false)
                .progress(true, 0)
                .show();

        AsyncHttpClient client = new AsyncHttpClient();
        final RequestParams params = new RequestParams();

        params.put("card_identifier", card.card_identifier);
        params.put("category_id", card.category_id);
        // A null or empty reason is sent as an empty string, so the reason parameter is always
        // present.
        if(reason!=null && reason.length()>0){
            params.put("reason", reason);
        }else{
            params.put("reason", "");
        }

        // Each callback dismisses the progress dialog before showing its popup.
        client.post("http://www.tcg-catalog.example/index.php/api/report_card", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() { // Initiated the request
                Log.e("KKAPP", "onstart" );
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { // Successfully got a response
                // Once the user has left this card, the screen is gone and there is nothing to show.
                if (!isAdded()) {
                    // getString and getActivity throw or return null when the fragment is
                    // detached, so the dialog is closed and no popup is shown.
                    dialog.dismiss();
                    return;
                }
                String response = null;
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    dialog.dismiss();
                    SharedData.getSingletonInstance(getActivity()).displayPopupMessage(getString(R.string.error),e.getLocalizedMessage());
                    return;
                }

                // JSON Parsing
                JSONObject object;

                try {
                    object = new JSONObject(response);

                    // error 0 reports success; any other value shows the generic server error
                    // message.
                    int error = object.getInt("error");
                    if(error==0){
                        dialog.dismiss();
                        SharedData.getSingletonInstance(getActivity()).displayPopupMessage(getString(R.string.action_successful),"Card has been reported.");
                    }else{
                        dialog.dismiss();
                        SharedData.getSingletonInstance(getActivity()).displayPopupMessage(getString(R.string.error),"Could not connect to server...");
                    }


                } catch (JSONException e) {
                    // A response that is not valid JSON or lacks error ends here.
                    dialog.dismiss();
                    SharedData.getSingletonInstance(getActivity()).displayPopupMessage(getString(R.string.error),"An Error Happened.");
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { // Response failed :(
                // The dialog is dismissed before the isAdded check, so it closes even when the
                // fragment has been detached.
                dialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                SharedData.getSingletonInstance(getActivity()).displayPopupMessage(getString(R.string.error),"Code " + statusCode);
            }

            @Override
            public void onRetry(int retryNo) { // Request was retried
                Log.e("KKAPP", "onRetry" );
                // On a retry the progress dialog is retitled and closed at once; the final
                // onSuccess or onFailure still reports through a popup.
                dialog.setTitle(R.string.retry);
                dialog.dismiss();
            }
        });

    }




}

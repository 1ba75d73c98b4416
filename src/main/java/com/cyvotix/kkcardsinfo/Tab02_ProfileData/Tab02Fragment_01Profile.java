/*
 * Shows the user's profile screen: an avatar and a wide banner image, the user name, the device
 * language, a login/logout button, and a grid with three sections (friends, cards, decks) chosen
 * by segment buttons. The shared state is the user cached by SharedData, copied into userObject.
 * onCreateView, onResume and a local broadcast receiver reload that copy and call
 * updateViewAfterAuthChange, which redraws the header and then rebuilds the grid through
 * updateViewAfterSectionChange for the current profileView. Grid taps and the action button open
 * MaterialDialog menus that pass ids or typed text on to SharedData or MainActivity. Tapping an
 * image starts a picker with request code 99 or 98; onActivityResult turns the returned Uri into a
 * file path with getPath and uploads that file.
 */
package com.cyvotix.kkcardsinfo.Tab02_ProfileData;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.facebook.login.LoginManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.AppConstants;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomButton;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextView;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextViewBold;
import com.cyvotix.kkcardsinfo.Utils.RecyclerItemClickListener;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.cyvotix.kkcardsinfo.Utils.adapters.ProfileCardsAdapter;
import com.cyvotix.kkcardsinfo.Utils.adapters.ProfileDecksAdapter;
import com.cyvotix.kkcardsinfo.Utils.adapters.ProfileFriendsAdapter;
import com.cyvotix.kkcardsinfo.Utils.objects.CardInfo;
import com.cyvotix.kkcardsinfo.Utils.objects.DeckInfo;
import com.cyvotix.kkcardsinfo.Utils.objects.ProfileFriendsInfo;
import com.cyvotix.kkcardsinfo.Utils.objects.UserObject;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All view fields are assigned in onCreateView, and the listeners and update methods read them
 * from then on. updateViewAfterAuthChange catches every exception, so a redraw that runs with no
 * view, or while the fragment is detached, is swallowed instead of thrown.
 */
public class Tab02Fragment_01Profile extends Fragment {

    MyCustomButton btnLogin;
    MyCustomButton btnSegmentProfile;
    MyCustomButton btnSegmentCards;
    MyCustomButton btnSegmentDecks;
    MyCustomButton btnAction;
    MyCustomTextViewBold textViewActionTitle;

    RecyclerView mRecyclerView;
    /**
     * Only the adapter of the section being shown is current. The item touch listener indexes
     * whichever of these three matches profileView, and updateViewAfterSectionChange has just
     * installed that one in the RecyclerView.
     */
    private ProfileFriendsAdapter mAdapterFriends;
    private ProfileCardsAdapter mAdapterCards;
    private ProfileDecksAdapter mAdapterDecks;

    /**
     * Replaced as a whole, with a new column count, in onConfigurationChanged.
     */
    private GridLayoutManager mGridLayoutManager;
    MyCustomTextView tvLanguage;
    MyCustomTextViewBold tvUserName;
    ImageView imageView;
    ImageView imageView_wide;
    /**
     * Assigned only from a non-null SharedData user and never cleared here. Every logged-in check
     * pairs it with isLoggedIn(), so a left-over object alone never shows the logged-in state.
     */
    UserObject userObject;

    /**
     * Selects the section shown in the grid and what the action button and grid taps do. It starts
     * on FRIENDS, and each segment button changes it and redraws.
     */
    AppConstants.ProfileView profileView = AppConstants.ProfileView.FRIENDS;

    /**
     * The receiver is registered here and unregistered in onDestroy, so it lives as long as the
     * fragment object and not only as long as its view. It can therefore fire while no view
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Register to receive messages.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mTouchMessageReceiver, new IntentFilter("touchNotificationEvent"));

        super.onCreate(savedInstanceState);
    }

    /**
     * Reacts to the local "touchNotificationEvent" broadcast by taking the latest cached user and
     * redrawing the header and grid. The intent's extras are not read.
     */
    private BroadcastReceiver mTouchMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A null user from SharedData leaves the previous userObject in place instead of
            // clearing it.
            if(SharedData.getSingletonInstance(getActivity()).getUser() != null) {
                userObject = SharedData.getSingletonInstance(getActivity()).getUser();
            }

            updateViewAfterAuthChange();
        }
    };

    /**
     * Handles the picker results for the avatar (99) and the wide banner (98). It previews the
     * chosen image at once, then uploads the file as multipart form data with the user id and a
     * wide flag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Passes only for request codes 98 or 99 with result data. Any other code, or a null
        // intent, ends the method with nothing done.
        if( (requestCode == 99 && intent != null) || (requestCode == 98 && intent != null ) ) {

            Uri src = intent.getData();

            // getPath returns null when the Uri cannot be mapped to a file, for example an unknown
            // provider or a row without a _data column. In that case the failure popup in the else
            // branch is shown and no upload starts.
            final String path = getPath(getActivity(), src);

            if(path != null) {

                // The preview loads the local file path right away. It stays on screen even if the
                // upload later fails, until the next redraw loads the server's avatar URL.
                if(requestCode == 99 && getActivity() != null) {
                    Picasso.with(getActivity()).load(path).into(imageView);
                }

                if(requestCode == 98 && getActivity() != null) {
                    Picasso.with(getActivity()).load(path).into(imageView_wide);
                }

                // A new client is made for each upload, and the request runs asynchronously. Its
                // callbacks may therefore run after the user has left this screen.
                AsyncHttpClient client = new AsyncHttpClient();

                RequestParams params = new RequestParams();

                params.put("user_id", SharedData.getSingletonInstance(getActivity()).getUserId());

                // The wide flag tells the two uploads apart: 99 (avatar) sends 0 and 98 (banner)
                // sends 1. The code only gets here with one of those two values.
                if(requestCode == 99) {
                    params.put("wide", 0);
                }
                if(requestCode == 98) {
                    params.put("wide", 1);
                }

                File myFile = new File(path);

                try {
                    // Adding a File to RequestParams throws FileNotFoundException when the path
                    // does not exist. The method then shows the popup and returns before any
                    // request is sent.
                    params.put("userfile", myFile);
                } catch (FileNotFoundException e) {
                    SharedData.getSingletonInstance(getActivity()).displayPopupMessage("Failed", "Unable to upload image.");
                    return;
                }

                String url = "https://www.api-host.example/index.php/api/save_avatar";

                client.post(url, params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The body is decoded as UTF-8 and must be a JSON object with an integer
                        // "error" field, where 0 means success. A missing field or a body that is
                        // not JSON lands in the JSONException catch and is only logged.
                        String response = null;
                        try {
                            response = new String(responseBody, "UTF-8");
                            try {
                                JSONObject jsonObjectFromString = new JSONObject(response);
                                int error = jsonObjectFromString.getInt("error");
                                // On success userObject is refreshed, but no redraw is called from
                                // this callback. The header shows the new image URL the next time
                                // updateViewAfterAuthChange runs.
                                if(error == 0) {
                                    Log.e("KKAPP","UPLOADED TO server");

                                    // touch() runs first, then the cached user is read again. Both
                                    // are skipped only when no user object was ever stored; a
                                    // logout keeps the stored object.
                                    if(SharedData.getSingletonInstance(getActivity()).getUser() != null) {
                                        SharedData.getSingletonInstance(getActivity()).touch();
                                    }
                                    if(SharedData.getSingletonInstance(getActivity()).getUser() != null) {
                                        userObject = SharedData.getSingletonInstance(getActivity()).getUser();
                                    }


                                } else {
                                    // A non-zero error code is only logged. The user gets no
                                    // message, and the local preview stays.
                                    Log.e("KKAPP","From server");
                                }
                            } catch (JSONException e) {
                                Log.e("KKAPP", "Error parsing data " + e.toString());
                            }
                        } catch (UnsupportedEncodingException e) {
                            Log.e("KKAPP", e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A network or HTTP failure is only logged; nothing is retried or shown to
                        // the user.
                        Log.e("KKAPP","touch failed");
                    }

                    @Override
                    public void onRetry(int retryNo) {
                    }
                });

            } else {

                SharedData.getSingletonInstance(getActivity()).displayPopupMessage("Failed", "Unable to upload image.");

            }


        }
    }

    /**
     * Builds the view in a fixed order: load the cached user, find views, attach listeners, set up
     * the grid. Only then does it call updateViewAfterAuthChange, because that redraw needs every
     * view field and the layout manager in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View v = inflater.inflate(R.layout.tab02_fragment_01profile, container, false);
        // The user is read before touch(). Both steps are skipped only when no user object was
        // ever stored; a logout keeps the stored object.
        if(SharedData.getSingletonInstance(getActivity()).getUser() != null) {
            userObject = SharedData.getSingletonInstance(getActivity()).getUser();
        }

        if(SharedData.getSingletonInstance(getActivity()).getUser() != null) {
            SharedData.getSingletonInstance(getActivity()).touch();
        }

        imageView = (ImageView) v.findViewById(R.id.imageView);
        imageView_wide = (ImageView) v.findViewById(R.id.imageView_wide);
        tvUserName = (MyCustomTextViewBold) v.findViewById(R.id.tvUsername);
        tvLanguage = (MyCustomTextView) v.findViewById(R.id.tvLanguage);
        // Shows the device's default locale in its own display form, for example "English (United
        // States)" for en_US.
        tvLanguage.setText(Locale.getDefault().getDisplayName());

        textViewActionTitle = (MyCustomTextViewBold) v.findViewById(R.id.textViewActionTitle);
        btnAction = (MyCustomButton) v.findViewById(R.id.btnAction);

        // Opening the picker needs both isLoggedIn() and a cached user, since the upload sends
        // SharedData's user id. Otherwise a "must be logged in" popup is shown.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(SharedData.getSingletonInstance(getActivity()).isLoggedIn() && userObject != null) {

                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Calling startActivityForResult on the fragment sends the result back to this
                    // fragment's onActivityResult with code 99, which marks the pick as the square
                    // avatar.
                    startActivityForResult(intent, 99);

                } else {
                    SharedData.getSingletonInstance(getActivity()).displayPopupMessage(getActivity().getString(R.string.not_logged_in), getActivity().getString(R.string.must_be_loggedin));
                }
            }
        });

        // Same as the avatar tap, but with code 98, so the upload sends wide=1 and the preview
        // goes into the banner view.
        imageView_wide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(SharedData.getSingletonInstance(getActivity()).isLoggedIn() && userObject != null) {

                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, 98);

                } else {
                    SharedData.getSingletonInstance(getActivity()).displayPopupMessage(getActivity().getString(R.string.not_logged_in), getActivity().getString(R.string.must_be_loggedin));
                }
            }
        });

        btnLogin = (MyCustomButton) v.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The button toggles on login state. When logged in, it asks for confirmation
                // before logging out; when logged out, it offers login or register.
                if(SharedData.getSingletonInstance(getActivity()).isLoggedIn()) {
                    new MaterialDialog.Builder(getActivity())
                            .title(getActivity().getString(R.string.logout))
                            .content(R.string.sure_logout)
                            .positiveText(R.string.msg_ok)
                            .negativeText(R.string.md_cancel_label)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Ends the Facebook SDK session and clears SharedData's login
                                    // before redrawing. Because isLoggedIn() is already false, the
                                    // redraw takes the logged-out branch even though userObject
                                    // still holds the old user.
                                    LoginManager.getInstance().logOut();

                                    SharedData.getSingletonInstance(getActivity()).setLoggedin(false, null, 0);

                                    updateViewAfterAuthChange();

                                    dialog.dismiss();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    dialog.dismiss();

                                }
                            })
                            .show();
                } else {

                    // itemIds runs parallel to optionLabels, so a tap at index which maps to
                    // itemIds[which]. Index 0 gives id 1 (login), and index 1 gives id 2
                    // (register).
                    String[] optionLabels = new String[] {getActivity().getString(R.string.login), getActivity().getString(R.string.register)};
                    final int[] itemIds = new int[] {1,2};

                    new MaterialDialog.Builder(getActivity())
                            .title(getActivity().getString(R.string.options))
                            .theme(Theme.LIGHT)
                            .items(optionLabels)
                            .itemsIds(itemIds)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                    // The chosen id is passed straight to
                                    // MainActivity.ProfileBtnClick. The cast needs this fragment
                                    // to be hosted by MainActivity.
                                    int theSelectedID = itemIds[which];

                                    if(theSelectedID == 1) {
                                        ((MainActivity) getActivity()).ProfileBtnClick(1);
                                    }
                                    if(theSelectedID == 2) {
                                        ((MainActivity) getActivity()).ProfileBtnClick(2);
                                    }
                                }
                            }).show();
                }

            }
        });

        // The segment buttons change only profileView and redraw the grid section; the header and
        // login state are left alone.
        btnSegmentProfile = (MyCustomButton) v.findViewById(R.id.segmentButtonProfile);
        btnSegmentProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.e("KKAPP","profile");
                profileView = AppConstants.ProfileView.FRIENDS;
                updateViewAfterSectionChange();

            }
        });

        btnSegmentCards = (MyCustomButton) v.findViewById(R.id.segmentButtonCards);
        btnSegmentCards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.e("KKAPP","cards");
                profileView = AppConstants.ProfileView.CARDS;
                updateViewAfterSectionChange();

            }
        });

        btnSegmentDecks = (MyCustomButton) v.findViewById(R.id.segmentButtonDecks);
        btnSegmentDecks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.e("KKAPP","decks");
                profileView = AppConstants.ProfileView.DECKS;
                updateViewAfterSectionChange();

            }
        });

        // Every action needs login and a cached user. The current section then decides between an
        // add-friend email dialog, an add-card id dialog, or the create/add-deck menu.
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(SharedData.getSingletonInstance(getActivity()).isLoggedIn() && userObject != null) {

                    if(profileView == AppConstants.ProfileView.FRIENDS) {
                        Log.e("KKAPP", "ACTION ADD FRIENDS");
                        onFriendActionButtonClicked();
                    }
                    if(profileView == AppConstants.ProfileView.CARDS) {
                        Log.e("KKAPP", "ACTION ADD CARD");
                        onCardActionButtonClicked();
                    }
                    if(profileView == AppConstants.ProfileView.DECKS) {
                        Log.e("KKAPP", "ACTION ADD DECK");
                        onDeckActionButtonClicked();
                    }

                } else {
                    SharedData.getSingletonInstance(getActivity()).displayPopupMessage(getActivity().getString(R.string.not_logged_in), getActivity().getString(R.string.must_be_loggedin));
                }
            }
        });

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        // The column count comes from SharedData for the current orientation.
        // onConfigurationChanged repeats this with the new orientation.
        int columns = SharedData.getSingletonInstance(getActivity()).get_columns_multiple(this.getResources().getConfiguration().orientation, this.getResources());
        mGridLayoutManager = new GridLayoutManager(getContext(), columns);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        // The adapter is chosen by profileView, the same value that chose the adapter now in the
        // RecyclerView. So position indexes the list that was actually tapped.
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(inflater.getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                if(profileView == AppConstants.ProfileView.FRIENDS) {
                    Log.e("KKAPP", "ACTION ADD FRIENDS");

                    ProfileFriendsInfo friendInfo = mAdapterFriends.getObjectAtPosition(position);
                    onFriendGridItemSelected(friendInfo);
                }
                if(profileView == AppConstants.ProfileView.CARDS) {
                    Log.e("KKAPP", "ACTION ADD CARD");

                    CardInfo cardinfo = mAdapterCards.getObjectAtPosition(position);
                    onCardGridItemSelected(cardinfo);
                }
                if(profileView == AppConstants.ProfileView.DECKS) {
                    Log.e("KKAPP", "ACTION ADD DECK");

                    DeckInfo deckObject = mAdapterDecks.getObjectAtPosition(position);
                    onDeckGridItemSelected(deckObject);
                }
            }
        }));

        updateViewAfterAuthChange();


        return v;
    }

    /**
     * Runs when a configuration change reaches this fragment without it being recreated. It
     * installs a new GridLayoutManager with the column count for the new orientation on the
     * existing RecyclerView.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int columns = SharedData.getSingletonInstance(getActivity()).get_columns_multiple(newConfig.orientation, this.getResources());
        mGridLayoutManager = new GridLayoutManager(getContext(), columns);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
    }

    /**
     * Redraws only the section that profileView names. It sets the title and the action label
     * ("add" for friends and cards, "edit" for decks), bolds one segment button, and installs a
     * new adapter whose data depends on login state.
     */
    private void updateViewAfterSectionChange() {
        if(profileView == AppConstants.ProfileView.FRIENDS) {
            textViewActionTitle.setText(getResources().getString(R.string.friendlist));
            btnAction.setText(getResources().getString(R.string.add));
            // Each branch sets all three typefaces, so only the active segment stays bold,
            // whatever was bold before.
            btnSegmentProfile.setTypeface(null, Typeface.BOLD);
            btnSegmentCards.setTypeface(null, Typeface.NORMAL);
            btnSegmentDecks.setTypeface(null, Typeface.NORMAL);

            if(SharedData.getSingletonInstance(getActivity()).isLoggedIn() && userObject != null) {

                ProfileFriendsProvider dataProvider = new ProfileFriendsProvider();
                // When logged in, the list is parsed from the friends data held on the cached
                // user. It therefore reflects the user object as it was the last time userObject
                // was assigned.
                List<ProfileFriendsInfo> listData = dataProvider.getDataFromJson(userObject.friends);

                // A new adapter is made and installed on every redraw, and the previous one is
                // dropped. The friends field is updated at the same time, so the touch listener
                // indexes the list now on screen.
                mAdapterFriends = new ProfileFriendsAdapter(listData, getActivity());
                mRecyclerView.setAdapter(mAdapterFriends);
                mAdapterFriends.notifyDataSetChanged();

            } else {

                ProfileFriendsProvider dataProvider = new ProfileFriendsProvider();
                // When logged out, the list comes from the provider's getData() instead of the
                // user object.
                List<ProfileFriendsInfo> listData = dataProvider.getData();

                mAdapterFriends = new ProfileFriendsAdapter(listData, getActivity());
                mRecyclerView.setAdapter(mAdapterFriends);
                mAdapterFriends.notifyDataSetChanged();
            }

        }
        if(profileView == AppConstants.ProfileView.CARDS) {
            textViewActionTitle.setText(getResources().getString(R.string.cards));
            btnAction.setText(getResources().getString(R.string.add));
            btnSegmentProfile.setTypeface(null, Typeface.NORMAL);
            btnSegmentCards.setTypeface(null, Typeface.BOLD);
            btnSegmentDecks.setTypeface(null, Typeface.NORMAL);

            if(SharedData.getSingletonInstance(getActivity()).isLoggedIn() && userObject != null) {

                ProfileCardsProvider dataProvider = new ProfileCardsProvider();
                List<CardInfo> listData = dataProvider.getDataFromJson(userObject.cards);

                mAdapterCards = new ProfileCardsAdapter(listData, getActivity());
                mRecyclerView.setAdapter(mAdapterCards);
                mAdapterCards.notifyDataSetChanged();

            } else {

                ProfileCardsProvider dataProvider = new ProfileCardsProvider();
                List<CardInfo> listData = dataProvider.getData();

                mAdapterCards = new ProfileCardsAdapter(listData, getActivity());
                mRecyclerView.setAdapter(mAdapterCards);
                mAdapterCards.notifyDataSetChanged();
            }

        }
        if(profileView == AppConstants.ProfileView.DECKS) {
            textViewActionTitle.setText(getResources().getString(R.string.decks));
            btnAction.setText(getResources().getString(R.string.edit));
            btnSegmentProfile.setTypeface(null, Typeface.NORMAL);
            btnSegmentCards.setTypeface(null, Typeface.NORMAL);
            btnSegmentDecks.setTypeface(null, Typeface.BOLD);

            if(SharedData.getSingletonInstance(getActivity()).isLoggedIn() && userObject != null) {

                ProfileDecksProvider dataProvider = new ProfileDecksProvider();
                List<DeckInfo> listData = dataProvider.getDataFromJson(userObject.decks);

                mAdapterDecks = new ProfileDecksAdapter(listData, getActivity());
                mRecyclerView.setAdapter(mAdapterDecks);
                mAdapterDecks.notifyDataSetChanged();

            } else {

                ProfileDecksProvider dataProvider = new ProfileDecksProvider();
                List<DeckInfo> listData = dataProvider.getData();

                mAdapterDecks = new ProfileDecksAdapter(listData, getActivity());
                mRecyclerView.setAdapter(mAdapterDecks);
                mAdapterDecks.notifyDataSetChanged();
            }

        }
    }

    /**
     * Redraws the header for the current login state and then always rebuilds the grid section.
     * The outer try swallows every exception, including those from getResources() when the
     * fragment is not attached, so such a call just does nothing.
     */
    private void updateViewAfterAuthChange() {

        try {
            // Both conditions are needed. After a logout the cached user is still present, and
            // isLoggedIn() is what sends the view to the logged-out branch.
            if (SharedData.getSingletonInstance(getActivity()).isLoggedIn()  && userObject != null) {
                btnLogin.setText(getResources().getString(R.string.logout));
                tvUserName.setText(userObject.user_name);

                // Picasso needs the activity as its context, so each image load is skipped when
                // the fragment is detached.
                if(getActivity() != null) {
                    Picasso.with(getActivity()).load(userObject.avatar_wide).into(imageView_wide);
                }

                if(getActivity() != null) {
                    Picasso.with(getActivity()).load(userObject.avatar).into(imageView);
                }

            } else {

                // The logged-out state shows the bundled no_avatar drawable in both image views,
                // replacing any loaded or previewed user image.
                btnLogin.setText(getResources().getString(R.string.login));
                tvUserName.setText(getResources().getString(R.string.not_logged_in));

                if(getActivity() != null) {
                    Picasso.with(getActivity()).load(R.drawable.no_avatar).into(imageView);
                }

                if(getActivity() != null) {
                    Picasso.with(getActivity()).load(R.drawable.no_avatar).into(imageView_wide);
                }

            }

            // Run after the header so that a login or logout also switches the grid between the
            // user's JSON data and the provider's getData() list.
            updateViewAfterSectionChange();
        } catch (Exception e) {

        }

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister since the fragment is being destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTouchMessageReceiver);
    }

    /**
     * Each time the screen is shown again, the cached user is copied before touch() is called, so
     * the redraw at the end uses the user as cached before touch() ran.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(SharedData.getSingletonInstance(getActivity()).getUser() != null) {
            userObject = SharedData.getSingletonInstance(getActivity()).getUser();
        }

        if(SharedData.getSingletonInstance(getActivity()).getUser() != null) {
            SharedData.getSingletonInstance(getActivity()).touch();
        }

        updateViewAfterAuthChange();

    }


    /**
     * A friend tap offers to share one of the decks from SharedData's string list. With no decks,
     * a popup explains that and no list dialog opens.
     */
    private void onFriendGridItemSelected(final ProfileFriendsInfo friendinfo) {

        String[] arr = SharedData.getSingletonInstance(getActivity()).getDeckStringsArray();
        if(arr.length == 0) {
            SharedData.getSingletonInstance(getActivity()).displayPopupMessage(getActivity().getString(R.string.no_decks), getActivity().getString(R.string.no_decks_to_share));
        } else {

            // A single-choice list with index 0 preselected.
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.share_deck)
                    .theme(Theme.LIGHT)
                    .items(arr)
                    .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {


                            // The deck is passed by its displayed text, not by index, together
                            // with the tapped friend's user_id.
                            SharedData.getSingletonInstance(getActivity()).share_deck_to_friend(text.toString(), friendinfo.user_id);

                            return true; // allow selection
                        }
                    })
                    .positiveText(R.string.msg_ok)
                    .show();
        }

    }

    /**
     * A card tap offers View or Remove. View hands the card to MainActivity, and Remove asks for
     * confirmation before anything is sent.
     */
    private void onCardGridItemSelected(final CardInfo cardinfo) {

        final String[] optionLabels = new String[] {getActivity().getString(R.string.view), getActivity().getString(R.string.remove)};
        final int[] itemIds = new int[] {1,2};

        new MaterialDialog.Builder(getActivity())
                .title(getActivity().getString(R.string.options))
                .theme(Theme.LIGHT)
                .items(optionLabels)
                .itemsIds(itemIds)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        // The menu is dismissed before any follow-up dialog opens. A failure while
                        // dismissing is ignored so the selection is still handled.
                        try {
                            if(dialog != null && dialog.isShowing()){
                                dialog.dismiss();
                            }
                        } catch(final Exception e) {

                        }

                        // Maps the tapped index to an id: index 0 gives 1 (view) and index 1 gives
                        // 2 (remove).
                        int theSelectedID = itemIds[which];

                        // Calls ProfileCardsCardClick with 0 and the tapped card; this needs the
                        // host to be MainActivity.
                        if(theSelectedID == 1) {

                            ((MainActivity) getActivity()).ProfileCardsCardClick(0, cardinfo);

                        }
                        if(theSelectedID == 2) {

                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.remove)
                                    .content(R.string.sure_remove_card)
                                    .positiveText(R.string.msg_ok)
                                    .negativeText(R.string.md_cancel_label)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                            // The card is removed only after a second
                                            // confirmation. deleteCard calls touch() once the
                                            // removal succeeded, so the stored user reflects it.
                                            SharedData.getSingletonInstance(getActivity()).deleteCard(cardinfo.card_id);

                                            dialog.dismiss();
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                }).show();


    }

    /**
     * A deck tap offers View, Remove or Share. Only Remove asks for a second confirmation before
     * calling SharedData.
     */
    private void onDeckGridItemSelected(final DeckInfo deckinfo) {

        final String[] optionLabels = new String[] {getActivity().getString(R.string.view), getActivity().getString(R.string.remove), getActivity().getString(R.string.share)};
        final int[] itemIds = new int[] {1,2,3};

        new MaterialDialog.Builder(getActivity())
                .title(getActivity().getString(R.string.options))
                .theme(Theme.LIGHT)
                .items(optionLabels)
                .itemsIds(itemIds)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        dialog.dismiss();
                        // The index maps to an id, for example which = 2 gives id 3 (share).
                        int theSelectedID = itemIds[which];

                        if(theSelectedID == 1) {

                            ((MainActivity) getActivity()).ProfileDeckClick(deckinfo);

                        }
                        if(theSelectedID == 2) {

                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.remove)
                                    .content(R.string.sure_remove_deck)
                                    .positiveText(R.string.msg_ok)
                                    .negativeText(R.string.md_cancel_label)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                            // The deck is identified by its deck_id, and the call
                                            // is made only after the user confirms.
                                            SharedData.getSingletonInstance(getActivity()).delete_deck(deckinfo.deck_id);

                                            dialog.dismiss();
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                        if(theSelectedID == 3) {

                            // Share sends nothing over the network. It shows the deck's code as
                            // the popup title, with text asking the user to send that code to a
                            // friend.
                            SharedData.getSingletonInstance(getActivity()).displayPopupMessage(deckinfo.deck_code, getActivity().getString(R.string.send_code_to_friend));

                        }
                    }
                }).show();


    }

    /**
     * Asks for an email address and passes the raw text to inviteFriendByEmail. This dialog does
     * no format check.
     */
    private void onFriendActionButtonClicked() {

        // dialog for email input
        new MaterialDialog.Builder(getActivity())
                .title(R.string.enter_email)
                .content(R.string.enter_email_description)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getActivity().getString(R.string.enter_valid_email), null, new MaterialDialog.InputCallback() {
                    @Override public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                        SharedData.getSingletonInstance(getActivity()).inviteFriendByEmail(input.toString());

                    }
                }).show();

    }

    /**
     * Opens a free-text dialog for the card id. The dialog is a plain text field with no format
     * check of its own.
     */
    private void onCardActionButtonClicked() {

        // dialog for card ID input
        new MaterialDialog.Builder(getActivity())
                .title(R.string.enter_card_id)
                .content(R.string.enter_card_id_description)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getActivity().getString(R.string.eter_valid_card_id), null, new MaterialDialog.InputCallback() {
                    @Override public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                        // The typed card id is passed as entered; addCard calls touch() once it succeeded.
                        SharedData.getSingletonInstance(getActivity()).addCard(input.toString());

                    }
                }).show();

    }

    /**
     * A two-item menu: create a new deck by name, or add an existing deck by its share code. Each
     * leads to its own text-input dialog.
     */
    private void onDeckActionButtonClicked() {

        final String[] optionLabels = new String[] {getActivity().getString(R.string.create_deck), getActivity().getString(R.string.add_deck_share_code)};
        final int[] itemIds = new int[] {1,2};

        new MaterialDialog.Builder(getActivity())
                .title(getActivity().getString(R.string.options))
                .theme(Theme.LIGHT)
                .items(optionLabels)
                .itemsIds(itemIds)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        dialog.dismiss();

                        // Index 0 gives id 1 (create) and index 1 gives id 2 (add by code).
                        int theSelectedID = itemIds[which];

                        if(theSelectedID == 1) {

                            //create deck
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.enter_name)
                                    .content(R.string.enter_name_for_deck)
                                    .inputType(InputType.TYPE_CLASS_TEXT)
                                    .input(getActivity().getString(R.string.enter_valid_name), null, new MaterialDialog.InputCallback() {
                                        @Override public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                                            // The typed name is passed unchanged to createNewDeck.
                                            SharedData.getSingletonInstance(getActivity()).createNewDeck(input.toString());

                                        }
                                    }).show();

                        }

                        if(theSelectedID == 2) {

                            // add deck with the code
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.enter_deck_code)
                                    .content(R.string.enter_deck_code_description)
                                    .inputType(InputType.TYPE_CLASS_TEXT)
                                    .input(getActivity().getString(R.string.enter_valid_deck_code), null, new MaterialDialog.InputCallback() {
                                        @Override public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                                            // The typed share code is passed to addDeckByID, the
                                            // same code that the Share option in the deck menu
                                            // displays.
                                            SharedData.getSingletonInstance(getActivity()).addDeckByID(input.toString());

                                        }
                                    }).show();
                        }
                    }
                }).show();

    }

    /**
     * Turns a picker Uri into a file path, or returns null when no path can be found. Document
     * Uris are matched by provider authority: external storage, downloads and media. Other content
     * Uris go through a _data column query, and file Uris return their own path.
     */
    public static String getPath(Context context, Uri uri) {
        // The && in the next check reads this flag first, so DocumentsContract is never called on
        // versions before KITKAT.
        final boolean needToCheckUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        Uri contentUri = null;
        // From API 19 on, document URIs are resolved through their provider
        if (needToCheckUri && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // The document id has the form volume:relative path. For example,
                // "primary:Pictures/a.jpg" splits into "primary" and "Pictures/a.jpg".
                final String[] split = docId.split(":");
                // Only the primary volume is mapped. It joins the external storage directory with
                // the relative part, for example giving "/storage/emulated/0/Pictures/a.jpg".
                // Other volumes fall through to the final null.
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else {
                if (isDownloadsDocument(uri)) {
                    final String id = DocumentsContract.getDocumentId(uri);
                    // Newer providers give "raw:" plus the file's path, or other ids that are not
                    // row numbers, which find no path.
                    if (id.startsWith("raw:")) {
                        // Drops the four-character "raw:" prefix.
                        // "raw:/storage/emulated/0/Download/x.jpg" becomes
                        // "/storage/emulated/0/Download/x.jpg".
                        return id.substring(4);
                    }
                    try {
                        return getDataColumn(context, ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.valueOf(id)), null, null);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
                if (isMediaDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    // Media document ids have the form type:row id. For example, "image:42"
                    // selects the images table and queries _id=42.
                    final String[] split = docId.split(":");
                    final String type = split[0];
                    // Only image, video and audio pick a table. Any other type leaves contentUri
                    // null when the lookup runs.
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    return getDataColumn(context, contentUri, "_id=?", new String[]{
                            split[1]
                    });
                }
            }
        } else {
            // This branch also covers non-document Uris on KITKAT and later, not only older
            // versions. A content Uri is queried directly for its _data column.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                return getDataColumn(context, uri, null, null);
            }
            // A file Uri already holds the path, so it is returned without a query.
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }
        // Reached for unmatched authorities, non-primary storage volumes, and schemes other than
        // content or file.
        return null;
    }

    /**
     * Reads the _data column from the first row of a query on the Uri and returns it. It returns
     * null when the cursor is null, the result is empty, the column is missing, or the query
     * throws.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
                                       String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };
        // Both catch blocks swallow every exception, so callers only ever see a path or null. The
        // finally block closes the cursor on every path, including the early return from inside
        // the try.
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                // Throws IllegalArgumentException when the provider has no _data column; the
                // RuntimeException catch turns that into a null result.
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (RuntimeException e) {
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Calling equals on the constant makes a null authority give false instead of throwing; the
     * same holds for the two checks below.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * True only for Uris from the downloads document provider; getPath uses it to choose the
     * downloads lookup.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * True only for Uris from the media document provider, whose ids getPath splits into a type
     * and a row id.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}

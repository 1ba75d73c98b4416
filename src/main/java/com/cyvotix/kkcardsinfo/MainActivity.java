package com.cyvotix.kkcardsinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.cyvotix.kkcardsinfo.Tab01_SetData.Tab01Fragment_01Set;
import com.cyvotix.kkcardsinfo.Tab01_SetData.Tab01Fragment_02Card;
import com.cyvotix.kkcardsinfo.Tab01_SetData.Tab01Fragment_03CardDetail;
import com.cyvotix.kkcardsinfo.Tab01_SetData.Tab01Fragment_04CardImage;
import com.cyvotix.kkcardsinfo.Tab01_SetData.Tab01Fragment_05Filter;
import com.cyvotix.kkcardsinfo.Tab02_ProfileData.AuthActivity;
import com.cyvotix.kkcardsinfo.Tab02_ProfileData.Tab02Fragment_01Profile;
import com.cyvotix.kkcardsinfo.Tab02_ProfileData.Tab02Fragment_02DeckCards;
import com.cyvotix.kkcardsinfo.Tab02_ProfileData.Tab02Fragment_03CardDetail;
import com.cyvotix.kkcardsinfo.Tab02_ProfileData.Tab02Fragment_04CardImage;
import com.cyvotix.kkcardsinfo.Tab03_BannedSetData.Tab03Fragment_02Cards;
import com.cyvotix.kkcardsinfo.Tab03_BannedSetData.Tab03Fragment_03CardDetails;
import com.cyvotix.kkcardsinfo.Tab03_BannedSetData.Tab03Fragment_04CardImage;
import com.cyvotix.kkcardsinfo.Tab04_NewsData.Tab04Fragment_01News;
import com.cyvotix.kkcardsinfo.Tab04_NewsData.Tab04Fragment_02NewsDetail;
import com.cyvotix.kkcardsinfo.Tab05_CalendarData.Tab05Fragment_01Calendar;
import com.cyvotix.kkcardsinfo.Tab05_CalendarData.Tab05Fragment_02CalendarDetail;
import com.cyvotix.kkcardsinfo.Utils.GPSTracker;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.cyvotix.kkcardsinfo.Utils.objects.CalendarInfo;
import com.cyvotix.kkcardsinfo.Utils.objects.CardInfo;
import com.cyvotix.kkcardsinfo.Utils.objects.DeckInfo;
import com.cyvotix.kkcardsinfo.Utils.objects.NewsInfo;
import com.cyvotix.kkcardsinfo.Utils.objects.SeriesInfo;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;

/**
 * The cards app: five tabs (sets, profile, banned, news, calendar), each with its own stack of
 * screens. The fragments call the click routes below to open their next screen; up and back pop
 * the current tab's stack and leave the activity from a tab's first screen.
 */
public class MainActivity extends AppCompatActivity {

    private static final int TAB_SETS = 0;
    private static final int TAB_PROFILE = 1;
    private static final int TAB_BANNED = 2;
    private static final int TAB_NEWS = 3;
    private static final int TAB_CALENDAR = 4;

    /**
     * Read by the news and calendar lists for the device's location.
     */
    public GPSTracker gps;
    /**
     * Used by the news detail to share a link on Facebook.
     */
    public ShareDialog shareDialog;

    private final List<Stack<Fragment>> mStacks = new ArrayList<>();
    private Button[] mTabButtons;
    private int mCurrentTab = -1;
    private MenuItem mSearchItem;

    /**
     * Shows a push message that GcmIntentService hands over while the app is in front.
     */
    private BroadcastReceiver mPushMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            SharedData.getSingletonInstance(MainActivity.this).displayPopupMessage(title, message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        gps = new GPSTracker(this);
        shareDialog = new ShareDialog(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LocalBroadcastManager.getInstance(this).registerReceiver(mPushMessageReceiver, new IntentFilter("pushNotificationEvent"));

        int[] buttonIds = {R.id.tab_sets, R.id.tab_profile, R.id.tab_banned, R.id.tab_news, R.id.tab_calendar};
        mTabButtons = new Button[buttonIds.length];
        for (int i = 0; i < buttonIds.length; i++) {
            mStacks.add(new Stack<Fragment>());
            final int tab = i;
            mTabButtons[i] = (Button) findViewById(buttonIds[i]);
            mTabButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(tab);
                }
            });
        }

        selectTab(TAB_SETS);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushMessageReceiver);
        super.onDestroy();
    }

    //region Tabs and stacks

    /**
     * Shows the top of the tab's stack; a tab chosen for the first time starts with its first
     * screen.
     */
    private void selectTab(int tab) {
        if (tab == mCurrentTab) {
            return;
        }
        mCurrentTab = tab;
        for (int i = 0; i < mTabButtons.length; i++) {
            mTabButtons[i].setSelected(i == tab);
        }

        Stack<Fragment> stack = mStacks.get(tab);
        if (stack.isEmpty()) {
            stack.push(firstScreen(tab));
        }
        showFragment(stack.peek());
    }

    private Fragment firstScreen(int tab) {
        switch (tab) {
            case TAB_PROFILE:
                return new Tab02Fragment_01Profile();
            case TAB_NEWS:
                return new Tab04Fragment_01News();
            case TAB_CALENDAR:
                return new Tab05Fragment_01Calendar();
            default:
                // The sets tab and the banned tab both start at the series grid; SetClick tells
                // them apart by the current tab.
                return new Tab01Fragment_01Set();
        }
    }

    private void pushFragment(Fragment fragment) {
        mStacks.get(mCurrentTab).push(fragment);
        showFragment(fragment);
    }

    /**
     * The screen below is created again when shown, so it reloads from the stored state.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        Stack<Fragment> stack = mStacks.get(mCurrentTab);
        if (stack.size() > 1) {
            stack.pop();
            showFragment(stack.peek());
        } else {
            super.onBackPressed();
        }
    }

    //endregion

    //region Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        mSearchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                sendSearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Emptying the field ends the search.
                if (newText.length() == 0) {
                    sendSearch("");
                }
                return false;
            }
        });

        // The profile screen adds no menu of its own, so it shows no filter.
        if (mCurrentTab == TAB_PROFILE) {
            menu.findItem(R.id.action_filter).setVisible(false);
        }
        return true;
    }

    private void sendSearch(String query) {
        Intent searchEvent = new Intent("searchNotificationEvent");
        searchEvent.putExtra("query", query);
        LocalBroadcastManager.getInstance(this).sendBroadcast(searchEvent);
    }

    public void showSearch(boolean show) {
        if (mSearchItem != null) {
            mSearchItem.setVisible(show);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //endregion

    //region Routes called by the fragments

    /**
     * A series from the grid: its cards in the sets tab, its banned cards in the banned tab.
     */
    public void SetClick(int position, SeriesInfo serie) {
        if (mCurrentTab == TAB_BANNED) {
            pushFragment(Tab03Fragment_02Cards.newInstance(serie));
        } else {
            pushFragment(Tab01Fragment_02Card.newInstance(serie));
        }
    }

    public void CardClick(int position, CardInfo card) {
        if (mCurrentTab == TAB_BANNED) {
            pushFragment(Tab03Fragment_03CardDetails.newInstance(card));
        } else {
            pushFragment(Tab01Fragment_03CardDetail.newInstance(card));
        }
    }

    public void CardDetailClick(CardInfo card) {
        pushFragment(Tab01Fragment_04CardImage.newInstance(card));
    }

    public void FilterBtnClick(int series_id, JSONArray attributes) {
        pushFragment(Tab01Fragment_05Filter.newInstance(attributes));
    }

    /**
     * 1 opens the login, 2 the registration.
     */
    public void ProfileBtnClick(int viewIndex) {
        Intent intent = new Intent(this, AuthActivity.class);
        intent.putExtra("i", viewIndex);
        startActivity(intent);
    }

    public void ProfileCardsCardClick(int position, CardInfo card) {
        pushFragment(Tab02Fragment_03CardDetail.newInstance(card));
    }

    public void ProfileDeckClick(DeckInfo deck) {
        pushFragment(Tab02Fragment_02DeckCards.newInstance(deck));
    }

    public void ProfileDeckCardClick(int position, CardInfo card) {
        pushFragment(Tab02Fragment_03CardDetail.newInstance(card));
    }

    public void ProfileCardDetailClick(CardInfo card) {
        pushFragment(Tab02Fragment_04CardImage.newInstance(card));
    }

    public void BannedCardDetailClick(CardInfo card) {
        pushFragment(Tab03Fragment_04CardImage.newInstance(card));
    }

    public void NewsClick(int position, NewsInfo news) {
        pushFragment(Tab04Fragment_02NewsDetail.newInstance(news));
    }

    public void CalendarClick(int position, CalendarInfo calendar) {
        pushFragment(Tab05Fragment_02CalendarDetail.newInstance(calendar));
    }

    //endregion
}

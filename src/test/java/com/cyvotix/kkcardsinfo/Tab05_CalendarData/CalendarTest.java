/*
 * Robolectric tests of the calendar tab covering the fetch_calendar parameters (distance,
 * category, language and location), the category and distance filters that fetch again, the detail
 * screen and its map marker. open builds MainActivity into main and waits for the given number of
 * events, and shown, list, filter and marker read that same activity, so open runs first. The
 * Places shadow answers address lookups from KNOWN, which a test fills before any event needs
 * geocoding. After each filter choice, asked checks only the newest recorded request.
 */
package com.cyvotix.kkcardsinfo.Tab05_CalendarData;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvotix.kkcardsinfo.AppTestBase;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.adapters.CalendarAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StubServer;

/**
 * Installs the Places shadow so the app's name lookups on Geocoder answer from KNOWN.
 */
@Config(shadows = CalendarTest.Places.class)
public class CalendarTest extends AppTestBase {
    private MainActivity main;

    /** Geocoder with a few known places (Robolectric's own shadow answers only the listener form). */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Maps a place name to its latitude and longitude, in that order.
         */
        static final Map<String, double[]> KNOWN = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            // An unknown name gives an empty list and max is never applied; a known name gives one
            // Address at its two coordinates.
            if (KNOWN.containsKey(name)) {
                found.add(new Address(Locale.ROOT));
                found.get(0).setLatitude(KNOWN.get(name)[0]);
                found.get(0).setLongitude(KNOWN.get(name)[1]);
            }
            return found;
        }
    }

    private void inBangkok() {
        // A network-provider fix, set before open so the first fetch carries it.
        setLocation(LocationManager.NETWORK_PROVIDER, 13.7563, 100.5018);
    }

    @Test
    public void calendarFetchedWithLocationThenDetailWithMarker() throws Exception {
        inBangkok();
        // Without filters the fetch sends distance 0, category 0, the default locale's country
        // code as language, and the fix.
        assertEquals(Arrays.asList("0", "0", Locale.getDefault().getCountry(), "13.7563", "100.5018"),
                open(6, "distance", "category_id", "lang", "lat", "lon"));
        tapItem(list(), 0);
        // The detail shows day and month abbreviation, title, place, date and description, in that
        // order.
        assertEquals(Arrays.asList("5", "JUL", "Sky Pirates Launch Party", "Silom Game Store, Bangkok", "2025-07-05",
                "Open boosters with the designers."), Arrays.asList(text(main, R.id.textView), text(main, R.id.textView2),
                text(main, R.id.tv_title1), text(main, R.id.tv_title2), text(main, R.id.tv_title3),
                text(main, R.id.txtViewDescription)));
        MarkerOptions marker = marker();
        assertEquals("Sky Pirates Launch Party", marker.getTitle());
        // This event's own coordinates place the marker, compared within 1e-9.
        assertEquals(13.7286, marker.getPosition().latitude, 1e-9);
        assertEquals(100.5340, marker.getPosition().longitude, 1e-9);
    }

    @Test
    public void filtersClearCategoryFromServerAndDistance() throws Exception {
        inBangkok();
        open(6);
        filter(R.string.filter_set);
        // The category choices come from the loaded events, in this order.
        assertEquals(Arrays.<CharSequence>asList("Tournament", "Release", "Meetup"), dialog().getItems());
        choose("Meetup");
        // Meetup is category 3: the fetch sends distance 0 and category 3, and events 3, 5 and 6
        // remain.
        assertEquals(Arrays.asList(3, 5, 6), shown(3));
        assertEquals(Arrays.asList("0", "3"), asked("distance", "category_id"));

        filter(R.string.filter_distance);
        choose(main.getString(R.string.distance_filter_25km));
        // 25 km keeps category 3 and narrows the list to event 3.
        assertEquals(Arrays.asList(3), shown(1));
        assertEquals(Arrays.asList("25", "3"), asked("distance", "category_id"));

        filter(R.string.filter_clear);
        shown(6);
        // Clearing fetches again with both filters at 0 and all 6 events back.
        assertEquals(Arrays.asList("0", "0"), asked("distance", "category_id"));
    }

    @Test
    public void categoryFilterBeforeAnyLoadHasNothingToOffer() throws Exception {
        inBangkok();
        // The first calendar fetch gets status 500, which the tab reports as "Code 500" in a
        // dialog.
        StubServer.answerNext("fetch_calendar", 500, "down");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_calendar).performClick();
        waitFor("the error", () -> "Code 500".equals(dialog().getContentView().getText().toString()));
        dialog().dismiss();
        filter(R.string.filter_set);
        // With no events ever loaded the category filter fetches nothing, so there is still 1
        // request.
        assertEquals(1, requests("fetch_calendar").size());
    }

    @Test
    public void eventWithoutUsableCoordinatesIsPlacedAtItsGeocodedAddress() throws Exception {
        Places.KNOWN.put("Siam Hall, Bangkok", new double[] {13.7460, 100.5340});
        Places.KNOWN.put("Central World, Bangkok", new double[] {13.7466, 100.5393});
        open(6);
        ((CalendarAdapter) list().getAdapter()).getObjectAtPosition(3).calendar_lat = "13.7563 N"; // event 1
        tapItem(list(), 3);
        assertEquals(100.5340, marker().getPosition().longitude, 1e-9);
        main.onBackPressed();
        // Back leaves the detail, and the wait for all 6 events makes sure the list is bound again
        // before the next tap.
        shown(6);
        tapItem(list(), 5); // event 6 has no coordinates
        assertEquals("Moon Festival Gathering", text(main, R.id.tv_title1));
        // The event without coordinates is placed at the latitude 13.7466 put in KNOWN.
        assertEquals(13.7466, marker().getPosition().latitude, 1e-9);
    }

    @Test
    public void withoutLocationCalendarAsksForZeroZeroAndOffersSettings() throws Exception {
        assertEquals(Arrays.asList("0.0", "0.0"), open(6, "lat", "lon"));
        // Without a fix an alert offers location settings; its positive button must start
        // ACTION_LOCATION_SOURCE_SETTINGS.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    private List<String> open(int events, String... keys) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_calendar).performClick();
        shown(events);
        return asked(keys);
    }

    private List<String> asked(String... keys) {
        List<Map<String, String>> requests = StubServer.requests();
        // Only the newest request is read, and it must be fetch_calendar.
        Map<String, String> last = requests.get(requests.size() - 1);
        assertEquals("fetch_calendar", last.get("method"));
        List<String> values = new ArrayList<>();
        for (String key : keys) {
            // A key the request lacks adds null.
            values.add(last.get(key));
        }
        return values;
    }

    /** Waits for a list of that many events and gives their ids. */
    private List<Integer> shown(int events) throws Exception {
        // The wait needs the list to exist and hold exactly that count, so filtered results are
        // read only once they are bound.
        waitFor(events + " events", () -> main.findViewById(R.id.rv_calendar) != null
                && list().getAdapter().getItemCount() == events);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < events; i++) {
            ids.add(((CalendarAdapter) list().getAdapter()).getObjectAtPosition(i).calendar_id);
        }
        return ids;
    }

    private RecyclerView list() {
        return (RecyclerView) main.findViewById(R.id.rv_calendar);
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void filter(int choice) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_filter);
        // The filter menu is a list dialog whose entry is picked by label.
        choose(main.getString(choice));
    }

    /** Taps the item in the open list dialog, then OK where the dialog has one. */
    private void choose(String item) throws Exception {
        MaterialDialog d = dialog();
        clickDialogItem(d, d.getItems().indexOf(item));
        // A dialog that closes on the tap needs no OK; one still showing is confirmed with its
        // positive button.
        if (d.isShowing()) {
            d.getActionButton(DialogAction.POSITIVE).performClick();
        }
        // Idling lets the choice's fetch and redraw start before the caller waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MarkerOptions marker() throws Exception {
        // getMapAsync hands the map to the lambda, so it is kept in a one-element array, which the
        // lambda may change.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) shownFragment(main).getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        // Exactly one marker is expected, the event's own.
        waitFor("a marker", () -> map[0] != null && map[0].getMarkers().size() == 1);
        return map[0].getMarkers().get(0);
    }
}

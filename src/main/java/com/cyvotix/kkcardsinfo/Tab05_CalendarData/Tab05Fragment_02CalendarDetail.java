/*
 * Shows one calendar entry in detail: its day, month, title, location, date and description, plus
 * a map marker at its position. newInstance puts the entry into the fragment arguments, and
 * onCreateView reads it back, fills the views, and asks the child map fragment for its map.
 * onMapReady places the camera and marker once the map is available. The position comes from the
 * entry's stored coordinates, or from geocoding its location text when the latitude is empty or
 * not a number.
 */
package com.cyvotix.kkcardsinfo.Tab05_CalendarData;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextView;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextViewBold;
import com.cyvotix.kkcardsinfo.Utils.objects.CalendarInfo;

import java.util.List;

public class Tab05Fragment_02CalendarDetail extends Fragment implements OnMapReadyCallback {
    /**
     * Key under which newInstance stores the entry and onCreateView reads it; both must use the
     * same key.
     */
    private static final String DESCRIBABLE_KEY = "calendarInfo";
    private MyCustomTextViewBold tv_day;
    private MyCustomTextView tv_month;
    private MyCustomTextViewBold tv_title1;
    private MyCustomTextView tv_title2;
    private MyCustomTextView tv_title3, txtViewDescription;
    private CalendarInfo calendarInfo;
    private View mView;

    /**
     * Passing the entry through the arguments bundle rather than a field lets the framework
     * restore it when it recreates the fragment. This requires CalendarInfo to be serializable.
     */
    public static Tab05Fragment_02CalendarDetail newInstance(CalendarInfo calendarInfo) {
        Tab05Fragment_02CalendarDetail f = new Tab05Fragment_02CalendarDetail();
        Bundle args = new Bundle();
        args.putSerializable(DESCRIBABLE_KEY, calendarInfo);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // All of these actions are hidden, so the detail screen offers none of the list screen's
        // menu actions.
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_card).setVisible(false);
        menu.findItem(R.id.action_report).setVisible(false);
        ((MainActivity) getActivity()).showSearch(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the geocoder for up to five matches and keeps only the first. Returns null when the
     * geocoder gives null. Any exception, including get(0) on an empty result list, is printed and
     * also yields null.
     */
    public LatLng getLocationFromAddress(Context context, String strAddress) {

        Geocoder coder = new Geocoder(context);
        List<Address> addresses;
        LatLng latLng = null;
        try {
            addresses = coder.getFromLocationName(strAddress, 5);
            if (addresses == null) {
                return null;
            }
            Address location = addresses.get(0);
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return latLng;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        LatLng latLng;
        // Stored coordinates win when the latitude text is present and parses; otherwise the
        // location text is geocoded.
        if (calendarInfo.calendar_lat != null && !calendarInfo.calendar_lat.isEmpty()) {
            try {
                latLng = new LatLng(Double.parseDouble(calendarInfo.calendar_lat), Double.parseDouble(calendarInfo.calendar_lon));
            } catch (NumberFormatException e) {
                latLng = getLocationFromAddress(getActivity(), calendarInfo.calendar_location);
            }

        } else {
            latLng = getLocationFromAddress(getActivity(), calendarInfo.calendar_location);
        }
        try {
            map.setMyLocationEnabled(true);
            // Centres the camera on the entry at zoom level 13; the marker shows the title with
            // the location as its snippet.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
            map.addMarker(new MarkerOptions().title(calendarInfo.calendar_title).snippet(calendarInfo.calendar_location).position(latLng));
        } catch (NullPointerException ignored) {

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.tab05_fragment_02calendar_detail, container, false);

        // The entry must be read here, before getMapAsync below, because onMapReady uses it.
        calendarInfo = (CalendarInfo) getArguments().getSerializable(DESCRIBABLE_KEY);
        tv_day = (MyCustomTextViewBold) mView.findViewById(R.id.textView);
        tv_month = (MyCustomTextView) mView.findViewById(R.id.textView2);
        tv_title1 = (MyCustomTextViewBold) mView.findViewById(R.id.tv_title1);
        tv_title2 = (MyCustomTextView) mView.findViewById(R.id.tv_title2);
        tv_title3 = (MyCustomTextView) mView.findViewById(R.id.tv_title3);
        txtViewDescription = (MyCustomTextView) mView.findViewById(R.id.txtViewDescription);
        // Makes links in the description text respond to taps.
        txtViewDescription.setMovementMethod(LinkMovementMethod.getInstance());
        tv_day.setText(calendarInfo.calendar_day);
        tv_month.setText(calendarInfo.calendar_month);
        tv_title1.setText(calendarInfo.calendar_title);
        tv_title2.setText(calendarInfo.calendar_location);
        tv_title3.setText(calendarInfo.calendar_date);
        txtViewDescription.setText(calendarInfo.calendar_content);

        // The map fragment must be declared in this layout under R.id.map; onMapReady runs once
        // its map is ready.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        return mView;
    }
}

/*
 * Stand-in for the Google Maps Android API (play-services-maps), which no registry here serves in a
 * form that fits android.support fragments. Only the members the app calls are here; the map is a
 * plain solid-colour view that keeps its markers instead of drawing tiles.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map behind a SupportMapFragment's view. It keeps the markers; getMarkers lets a test read
 * what the app placed.
 */
public class GoogleMap {

    private final View view;
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

    GoogleMap(View view) {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }

    /** The markers in the order they were added. */
    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(markers);
    }
}

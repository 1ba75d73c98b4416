/*
 * Stand-in for the Google Maps Android API (play-services-maps), which no registry here serves in a
 * form that fits android.support fragments. Only the members the app calls are here; the map is a
 * plain solid-colour view that keeps its markers instead of drawing tiles.
 */
package com.google.android.gms.maps;

/**
 * Receives the map from SupportMapFragment.getMapAsync once it can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

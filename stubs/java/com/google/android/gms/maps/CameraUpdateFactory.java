/*
 * Stand-in for the Google Maps Android API (play-services-maps), which no registry here serves in a
 * form that fits android.support fragments. Only the members the app calls are here; the map is a
 * plain solid-colour view that keeps its markers instead of drawing tiles.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Centres the camera on latLng at the given zoom level. The position is copied, so a null
     * latLng throws NullPointerException here.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new LatLng(latLng.latitude, latLng.longitude), zoom);
    }
}

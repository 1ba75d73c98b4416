/*
 * Stand-in for the Google Maps Android API (play-services-maps), which no registry here serves in a
 * form that fits android.support fragments. Only the members the app calls are here; the map is a
 * plain solid-colour view that keeps its markers instead of drawing tiles.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move for GoogleMap.moveCamera: a target and a zoom level. Made by CameraUpdateFactory.
 */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

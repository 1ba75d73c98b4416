package com.cyvotix.kkcardsinfo.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The device's position for requests that sort by distance: the last known location of the GPS
 * provider, or of the network provider when GPS has none. Nothing is requested or tracked; each
 * canGetLocation() reads the providers again.
 */
public class GPSTracker {

    private final Context mContext;
    private final LocationManager locationManager;
    private Location location;

    /**
     * The context must be an activity when showSettingsAlert() is used.
     */
    public GPSTracker(Context context) {
        mContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True when an enabled GPS or network provider has a last known location; that location is
     * the one getLatitude() and getLongitude() then give.
     */
    public boolean canGetLocation() {
        location = lastKnownLocation();
        return location != null;
    }

    /**
     * Latitude of the location read by canGetLocation(), or 0 when there is none.
     */
    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    /**
     * Longitude of the location read by canGetLocation(), or 0 when there is none.
     */
    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    /**
     * Offers to open the system's location settings, where the user can turn a provider on.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle("Location")
                .setMessage("Your location is not available. Do you want to open the location settings?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    private Location lastKnownLocation() {
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            if (locationManager.isProviderEnabled(provider)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    return last;
                }
            }
        }
        return null;
    }
}

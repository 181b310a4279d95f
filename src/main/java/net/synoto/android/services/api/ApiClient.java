package net.synoto.android.services.api;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import net.synoto.android.singletons.LocationHolder;
import net.synoto.android.singletons.PermissionsHolder;
import timber.log.Timber;

/**
 * The device's location, for requests and the map.
 */
public class ApiClient implements LocationListener {

    private static final long MIN_UPDATE_MS = 10 * 1000L;
    private static final float MIN_UPDATE_METRES = 10f;

    private Location lastLocation;
    private boolean tracking = false;

    /**
     * @return true when the user allowed location and a location provider is on.
     */
    public boolean isLocationAvailable() {
        LocationManager lm = LocationHolder.getLocationManager();
        return PermissionsHolder.getInstance().hasLocationPermission()
                && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * @return the last location received while tracking, else the best one the device knows, or null.
     */
    public Location getLastLocation() {
        return lastLocation != null ? lastLocation : getFallbackLocation();
    }

    /**
     * @return the most recent location any provider of the device last knew, or null.
     */
    public Location getFallbackLocation() {
        if (!PermissionsHolder.getInstance().hasLocationPermission()) {
            return null;
        }
        LocationManager lm = LocationHolder.getLocationManager();
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public void startTracking() {
        if (tracking || !PermissionsHolder.getInstance().hasLocationPermission()) {
            return;
        }
        LocationManager lm = LocationHolder.getLocationManager();
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (lm.isProviderEnabled(provider)) {
                lm.requestLocationUpdates(provider, MIN_UPDATE_MS, MIN_UPDATE_METRES, this, Looper.getMainLooper());
                tracking = true;
            }
        }
        Timber.d("Location tracking started: %s", tracking);
    }

    public void stopTracking() {
        LocationHolder.getLocationManager().removeUpdates(this);
        tracking = false;
    }

    public boolean isTracking() {
        return tracking;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

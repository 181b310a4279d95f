/*
 * Provides a lazily created ActivityTracker, which is registered for the application's activity
 * lifecycle callbacks when it is first built, and looks up the system LocationManager. Both rely
 * on AppContextHolder having its application set first. Registration happens only on creation, so
 * repeated calls never register the tracker twice.
 */
package net.synoto.android.singletons;

import android.content.Context;
import android.location.LocationManager;

import net.synoto.android.voucher.ActivityTracker;

public class LocationHolder {

    private static ActivityTracker callbacks = null;


    public static ActivityTracker getCallbacks() {
        if (callbacks == null) {
            synchronized (LocationHolder.class) {
                if (callbacks == null) {
                    callbacks = new ActivityTracker();
                    AppContextHolder.getApplication().registerActivityLifecycleCallbacks(callbacks);

                }
            }
        }
        return callbacks;
    }

    public static LocationManager getLocationManager() {

        return (LocationManager) AppContextHolder.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}

package net.synoto.android.voucher;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import net.synoto.android.singletons.PermissionsHolder;
import net.synoto.android.singletons.ProfileHolder;

/**
 * Tracks the device's location while one of the app's activities is resumed.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * @return true when location may be tracked: the user allowed it.
     */
    public boolean isEnabled() {
        return PermissionsHolder.getInstance().hasLocationPermission();
    }

    /**
     * @return true while location is being tracked.
     */
    public boolean isTracking() {
        return ProfileHolder.getInstance().isTracking();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isEnabled()) {
            ProfileHolder.getInstance().startTracking();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isTracking()) {
            ProfileHolder.getInstance().stopTracking();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

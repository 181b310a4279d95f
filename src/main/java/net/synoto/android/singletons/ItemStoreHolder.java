package net.synoto.android.singletons;

import net.synoto.android.analytics.AnalyticsTracker;

/**
 * Lazily creates a shared AnalyticsTracker on the first getInstance call, rechecking the field
 * inside a lock on this holder class before constructing it.
 */
public class ItemStoreHolder {

    private static AnalyticsTracker instance = null;


    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            synchronized (ItemStoreHolder.class) {
                if (instance == null) {
                    instance = new AnalyticsTracker();
                }
            }
        }
        return instance;
    }
}

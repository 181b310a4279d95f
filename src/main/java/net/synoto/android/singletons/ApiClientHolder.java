/*
 * Lazily creates one shared PreferenceStore, using double-checked locking on a volatile field so
 * that concurrent first calls build only one instance.
 */
package net.synoto.android.singletons;

import net.synoto.android.state.PreferenceStore;

public class ApiClientHolder {

    private static volatile PreferenceStore instance = null;


    public static PreferenceStore getInstance() {
        if (instance == null) {
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    instance = new PreferenceStore();
                }
            }
        }
        return instance;
    }

}

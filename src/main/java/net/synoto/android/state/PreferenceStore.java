package net.synoto.android.state;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.synoto.android.singletons.AppContextHolder;

/**
 * Wrapper around the default shared preferences.
 */
public class PreferenceStore {

    private SharedPreferences prefs;

    /**
     * Create a new instance of the store.
     */
    public PreferenceStore() {
        prefs = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
    }

    /**
     * Store a preference with an integer value.
     *
     * @param key   key name.
     * @param value value to store.
     */
    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * Put a preference value for a long value.
     *
     * @param key   key name.
     * @param value value to store.
     */
    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * Put a preference for a string value.
     *
     * @param key   key name.
     * @param value value to store.
     */
    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Store a boolean preference value.
     *
     * @param key   key name to store at.
     * @param value value to store.
     */
    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * @param key preference key name.
     * @return Value of the preference field if found else false.
     */
    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * @param key integer preference for given key.
     * @return Integer of the preference if found else -1;
     */
    public int getInt(String key) {
        return prefs.getInt(key, -1);
    }

    /**
     * @param key long preferences key value.
     * @return The long preference for given key or -1 if not found.
     */
    public long getLong(String key) {
        return prefs.getLong(key, -1L);
    }

    /**
     * @param key string preferences key value.
     * @return The string preference for given key or an empty string if not found.
     */
    public String getString(String key) {
        return key == null ? "" : prefs.getString(key, "");
    }

    /**
     * Remove a persisted preference reference by key.
     *
     * @param key the preference to be removed.
     */
    public void removePreference(String key) {
        if (key != null) prefs.edit().remove(key).apply();
    }

}

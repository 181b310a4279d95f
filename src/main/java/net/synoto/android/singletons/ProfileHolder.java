/*
 * Lazily creates a shared ApiClient on the first getInstance call, rechecking the field inside a
 * lock on this holder class.
 */
package net.synoto.android.singletons;

import net.synoto.android.services.api.ApiClient;

public class ProfileHolder {

    private static ApiClient instance = null;

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ProfileHolder.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }


}

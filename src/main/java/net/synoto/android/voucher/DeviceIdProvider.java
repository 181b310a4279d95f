package net.synoto.android.voucher;

import java.util.UUID;

import net.synoto.android.singletons.ApiClientHolder;

/**
 * A stable id for this install: made once and kept in the app's preferences.
 */
public class DeviceIdProvider {

    private static final String DEVICE_ID_KEY = "DeviceId";

    public static synchronized String getDeviceId() {
        String id = ApiClientHolder.getInstance().getString(DEVICE_ID_KEY);
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            ApiClientHolder.getInstance().putString(DEVICE_ID_KEY, id);
        }
        return id;
    }
}

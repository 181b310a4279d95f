package net.synoto.android.voucher;

import timber.log.Timber;

public class Logger {

    public static void log(String message, String tag, boolean enabled) {
        if (enabled) {
            Timber.tag(tag).d(message);
        }
    }
}

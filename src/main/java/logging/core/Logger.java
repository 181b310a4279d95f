package logging.core;

import timber.log.Timber;

/**
 * printf-style logging, handed on to Timber.
 */
public class Logger {

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void error(String message, Object... args) {
        Timber.e(message, args);
    }
}

/*
 * Declares refresh, which takes no arguments and returns a boolean outcome.
 */
package net.synoto.android.javascript.interfaces;

public interface JsRefreshInterface {
    @SuppressWarnings("unused")
    boolean refresh();
}

/*
 * Declares getStateValue, which returns a string value stored under a key.
 */
package net.synoto.android.javascript.interfaces;

public interface JsGetStateInterface {
    @SuppressWarnings("unused")
    String getStateValue(String key);
}

/*
 * Declares setStateValue, which stores a string under a key and returns nothing.
 */
package net.synoto.android.javascript.interfaces;

public interface JsSetStateInterface {
    @SuppressWarnings("unused")
    void setStateValue(String key, String data);
}

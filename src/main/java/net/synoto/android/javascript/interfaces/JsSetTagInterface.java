/*
 * Declares setTagValue, which stores a string value under a key and returns nothing.
 */
package net.synoto.android.javascript.interfaces;

public interface JsSetTagInterface {
    @SuppressWarnings("unused")
    void setTagValue(String key, String value);
}

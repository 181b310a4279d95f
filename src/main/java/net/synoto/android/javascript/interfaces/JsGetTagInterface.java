/*
 * Declares getTagValue, which returns a string value stored under a key.
 */
package net.synoto.android.javascript.interfaces;

public interface JsGetTagInterface {
    @SuppressWarnings("unused")
    String getTagValue(String key);
}

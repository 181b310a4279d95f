/*
 * Declares log, which takes one string argument and returns nothing.
 */
package net.synoto.android.javascript.interfaces;

public interface JsLogInterface {
    @SuppressWarnings("unused")
    void log(String args);
}

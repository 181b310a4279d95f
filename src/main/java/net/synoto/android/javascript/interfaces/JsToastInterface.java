/*
 * Declares toast, which takes the text to show and returns a boolean.
 */
package net.synoto.android.javascript.interfaces;

public interface JsToastInterface {
    @SuppressWarnings("unused")
    boolean toast(String text);
}

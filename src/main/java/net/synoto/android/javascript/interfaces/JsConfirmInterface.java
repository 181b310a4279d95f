/*
 * Declares confirm, which takes one string argument and returns a boolean answer.
 */
package net.synoto.android.javascript.interfaces;

public interface JsConfirmInterface {
    @SuppressWarnings("unused")
    boolean confirm(String args);
}
